package components.core.snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.enums.TonerColors;
import components.core.configuration.SnmpSetting;
import components.core.device.DeviceAlert;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.Tray;
import components.core.device.definition.CounterIndex;
import components.core.device.definition.DefinitionCache;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceAlertList;
import components.snmp.AuthenticationProtocolEnum;
import components.snmp.PrivacyProtocolEnum;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;
import components.snmp.SnmpVersionEnum;

/**
 * The SNMP engine of the agent: builds requests from a device's SnmpSetting and reads or writes the standard
 * MIB-II, Host-Resources and Printer-MIB objects of a device.
 */
public class SnmpCore
{
	/**
	 * Scalar OIDs end in .0. Prefixes ending in a dot take a column number plus ".1.<row>", e.g.
	 * PRT_SUPPLIES + "9" + ".1.2" is the level of supply 2 on hrDevice 1. IF_PHYS_ADDRESS,
	 * PRT_MARKER_LIFECOUNT, PRT_COLORANT_VALUE and PRT_CONSOLE_TEXT are column roots that get
	 * walked.
	 */
	static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0", SYS_OBJECT_ID = "1.3.6.1.2.1.1.2.0", SYS_CONTACT = "1.3.6.1.2.1.1.4.0",
			SYS_NAME = "1.3.6.1.2.1.1.5.0", SYS_LOCATION = "1.3.6.1.2.1.1.6.0", IF_PHYS_ADDRESS = "1.3.6.1.2.1.2.2.1.6",
			HR_DEVICE_DESCR = "1.3.6.1.2.1.25.3.2.1.3.1", ASSET_ID = "1.3.6.1.2.1.47.1.1.1.1.15.1",
			PRT_GENERAL = "1.3.6.1.2.1.43.5.1.1.", PRT_LOCALIZATION_CHARSET = "1.3.6.1.2.1.43.7.1.1.4.1.",
			PRT_INPUT = "1.3.6.1.2.1.43.8.2.1.", PRT_OUTPUT = "1.3.6.1.2.1.43.9.2.1.", PRT_MARKER_LIFECOUNT = "1.3.6.1.2.1.43.10.2.1.4",
			PRT_SUPPLIES = "1.3.6.1.2.1.43.11.1.1.", PRT_COLORANT_VALUE = "1.3.6.1.2.1.43.12.1.1.4",
			PRT_CONSOLE_TEXT = "1.3.6.1.2.1.43.16.5.1.2", PRT_ALERT = "1.3.6.1.2.1.43.18.1.1.";

	/** enterprise numbers of sysObjectID and their manufacturer names */
	private static final Map<Integer, String> ENTERPRISES = Map.ofEntries(Map.entry(11, "HP"), Map.entry(2435, "Brother"),
			Map.entry(1602, "Canon"), Map.entry(1347, "Kyocera"), Map.entry(253, "Xerox"), Map.entry(367, "Ricoh"), Map.entry(2385, "Sharp"),
			Map.entry(18334, "Konica Minolta"), Map.entry(1248, "Epson"), Map.entry(641, "Lexmark"), Map.entry(236, "Samsung"),
			Map.entry(1129, "Toshiba"), Map.entry(2001, "OKI"));

	/**
	 * Null until initInstance runs; getInstance never creates it.
	 */
	private static SnmpCore instance;

	private SnmpCore()
	{
		// SecurityProtocols is process-wide, so every construction, a restart included, registers
		// these on the same shared set. The AES-192/256 variants with 3DES key extension are added
		// besides those of maxCompatibility.
		SecurityProtocols protocols = SecurityProtocols.getInstance();
		protocols.addPredefinedProtocolSet(SecurityProtocols.SecurityProtocolSet.maxCompatibility);
		protocols.addPrivacyProtocol(new PrivAES192With3DESKeyExtension());
		protocols.addPrivacyProtocol(new PrivAES256With3DESKeyExtension());
	}

	/**
	 * Sets up the SNMP engine.
	 *
	 * @param restart true to replace a running engine, false to keep it when there is one
	 */
	public static synchronized void initInstance(boolean restart)
	{
		// Synchronized so that concurrent first calls create one engine. A restart replaces the
		// instance, but requests already handed out keep their own Snmp objects.
		if (restart || instance == null)
			instance = new SnmpCore();
	}

	public static SnmpCore getInstance()
	{
		return instance;
	}

	/** @return a session to address built from setting (community, version, port, timeout, v3 user), not yet used */
	public SnmpRequest getNewRequest(String address, SnmpSetting setting) throws IOException
	{
		// A missing setting means the defaults of a new SnmpSetting.
		if (setting == null)
			setting = new SnmpSetting();
		// Each request gets its own dispatcher and transport. The v1 and v2c models are always
		// present, v3 only for a V3 setting.
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv2c());
		Target<Address> target;
		if (setting.snmpVersion == SnmpVersionEnum.V3.getValue())
		{
			// A fresh USM with a new local engine ID per request, so devices never share a user
			// table.
			USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
			dispatcher.addMessageProcessingModel(new MPv3(usm));
			OID auth = AuthenticationProtocolEnum.get(setting.authProtocol).getOid();
			OID priv = PrivacyProtocolEnum.get(setting.privProtocol).getOid();
			OctetString user = new OctetString(setting.userName);
			// Passwords are passed only together with their protocol; a null OID leaves that
			// password out.
			usm.addUser(new UsmUser(user, auth, auth == null ? null : new OctetString(setting.getAuthPassword()), priv,
					priv == null ? null : new OctetString(setting.getPrivPassword())));
			// The level follows the protocols: privacy set gives AUTH_PRIV, only authentication
			// gives AUTH_NOPRIV, neither gives NOAUTH_NOPRIV.
			target = new UserTarget<>(null, user, new byte[0],
					priv != null ? SecurityLevel.AUTH_PRIV : auth != null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV);
		}
		else
			target = new CommunityTarget<>(null, new OctetString(setting.community));
		Snmp snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
		// getByName throws UnknownHostException, an IOException, for an unresolvable name. Like a
		// failing listen, it closes the Snmp before rethrowing, so no UDP socket stays open.
		try
		{
			target.setAddress(new UdpAddress(InetAddress.getByName(address), setting.snmpPort));
			target.setVersion(SnmpVersionEnum.get(setting.snmpVersion).getValue());
			target.setTimeout(setting.snmpTimeout);
			target.setRetries(setting.snmpRetries);
			snmp.listen();
		}
		catch (IOException ex)
		{
			snmp.close();
			throw ex;
		}
		// An empty write community or context name becomes null.
		return new SnmpRequest(snmp, target, address, StringUtils.isNullOrEmpty(setting.writeCommunity) ? null : new OctetString(setting.writeCommunity),
				StringUtils.isNullOrEmpty(setting.contextName) ? null : new OctetString(setting.contextName));
	}

	/**
	 * Opens a session to the device and checks that it answers and is still the device of that address (one of its
	 * MAC addresses is the known one). Sets isReachable and the DeviceValidate warning flag.
	 *
	 * @return the session, or null if the device does not answer or is another device
	 */
	public SnmpRequest getNewValidatedRequest(NetworkDevice device, SnmpSetting setting) throws IOException
	{
		// An IOException from opening the session propagates; only an SnmpException from the probe
		// counts as unreachable.
		SnmpRequest request = getNewRequest(device.ipAddress, setting);
		try
		{
			// sysObjectID serves as the liveness probe; its value is not used here.
			request.get(SYS_OBJECT_ID);
			device.isReachable = true;
			// A stored MAC may use '-' and any case. It is compared in the upper-case colon form
			// of getMacAddresses, e.g. aa-bb-cc-dd-ee-ff matches AA:BB:CC:DD:EE:FF. A device
			// reporting no MAC also counts as valid.
			List<String> macs = getMacAddresses(request);
			// a device without a MAC address yet (an imported one holds its host name instead) is not checked
			boolean valid = device.macAddress == null || !device.macAddress.matches("(?i)([0-9a-f]{2}[:-]){5}[0-9a-f]{2}") || macs.isEmpty()
					|| macs.contains(device.macAddress.toUpperCase().replace('-', ':'));
			if (valid)
				device.trackingWarningFlags &= ~TrackingWarningFlags.DeviceValidate.getValue();
			else
			{
				device.trackingWarningFlags |= TrackingWarningFlags.DeviceValidate.getValue();
				// A mismatch is treated as another device at this address: the flag is set, the
				// session closed, and nothing is read.
				request.closeSession();
				return null;
			}
			// The phase-2 timeout applies only after validation, so the probe above uses the
			// normal timeout.
			if (setting != null && setting.isUsePhase2Timeout() && setting.getSnmpPhase2Timeout() > 0)
				request.setTimeout(setting.getSnmpPhase2Timeout());
			return request;
		}
		catch (SnmpException ex)
		{
			// Unreachable: the session is closed here, so callers only close non-null results.
			device.isReachable = false;
			log().info("Device " + device.ipAddress + " not reachable: " + ex.getMessage());
			request.closeSession();
			return null;
		}
	}

	/** reads the character sets of the printer texts and of its console (Printer-MIB localization) */
	public void getPrintDeviceEncoding(NetworkDevice device, SnmpRequest request) throws SnmpException
	{
		// The localization index comes from prtGeneralCurrentLocalization (column 2) and
		// prtConsoleLocalization (column 10) of hrDevice 1, and is 1 when unset. Later text reads
		// and writes decode with these charsets, so this must run first.
		device.printDevice.encoding = charset(request, num(request.get(PRT_GENERAL + "2.1"), 1));
		device.printDevice.consoleEncoding = charset(request, num(request.get(PRT_GENERAL + "10.1"), 1));
	}

	private static String charset(SnmpRequest request, int localization) throws SnmpException
	{
		// Codes are IANA MIBenum values from prtLocalizationCharacterSet of that localization row.
		// An absent code or one not listed yields UTF-8.
		switch (num(request.get(PRT_LOCALIZATION_CHARSET + localization), 106))
		{
			case 3: return "US-ASCII";
			case 4: return "ISO-8859-1";
			case 17: return "Shift_JIS";
			case 18: return "EUC-JP";
			case 36: case 38: return "EUC-KR";
			case 2025: return "GB2312";
			case 2026: return "Big5";
			case 2252: return "windows-1252";
			default: return "UTF-8";
		}
	}

	/**
	 * Writes are encoded in the printer's text charset, or UTF-8 without a print device. A null
	 * value writes an empty string.
	 */
	public void setSNMPContact(NetworkDevice device, SnmpRequest request) throws SnmpException
	{
		request.set(SYS_CONTACT, octets(device.contact, device));
	}

	/**
	 * Same encoding and null rule as setSNMPContact.
	 */
	public void setSNMPLocation(NetworkDevice device, SnmpRequest request) throws SnmpException
	{
		request.set(SYS_LOCATION, octets(device.location, device));
	}

	public void setSNMPHostname(NetworkDevice device, SnmpRequest request) throws SnmpException
	{
		request.set(SYS_NAME, octets(device.name, device));
	}

	/** writes the inventory number to the asset id of the device (ENTITY-MIB entPhysicalAssetID) */
	public void setSNMPInventory(NetworkDevice device, SnmpRequest request) throws SnmpException
	{
		request.set(ASSET_ID, octets(device.printDevice.inventoryNo, device));
	}

	/** writes the operator to prtGeneralCurrentOperator */
	public void setSNMPOperator(NetworkDevice device, SnmpRequest request) throws SnmpException
	{
		request.set(PRT_GENERAL + "4.1", octets(device.printDevice.operator, device));
	}

	/** reads sysDescr, sysName, location, contact, MAC, manufacturer, model, printer name and serial number */
	public void getDeviceIdentity(NetworkDevice device, SnmpRequest request) throws SnmpException
	{
		// Name, location and contact are taken from the device only when empty, so values already
		// held are kept. sysName is read either way.
		device.sysDescription = text(request.get(SYS_DESCR), device);
		String sysName = text(request.get(SYS_NAME), device);
		if (StringUtils.isNullOrEmpty(device.name))
			device.name = sysName;
		if (StringUtils.isNullOrEmpty(device.location))
			device.location = text(request.get(SYS_LOCATION), device);
		if (StringUtils.isNullOrEmpty(device.contact))
			device.contact = text(request.get(SYS_CONTACT), device);
		// The first reported MAC replaces the known one. The Mac warning is raised only when
		// neither the device nor the record has one.
		List<String> macs = getMacAddresses(request);
		if (!macs.isEmpty())
		{
			device.macAddress = macs.get(0);
			device.trackingWarningFlags &= ~TrackingWarningFlags.Mac.getValue();
		}
		else if (StringUtils.isNullOrEmpty(device.macAddress))
			device.trackingWarningFlags |= TrackingWarningFlags.Mac.getValue();
		Variable objectId = request.get(SYS_OBJECT_ID);
		String descr = text(request.get(HR_DEVICE_DESCR), device);
		String manufacturer = null;
		// Under enterprises (1.3.6.1.4.1), sub-identifier 6 is the enterprise number, e.g.
		// 1.3.6.1.4.1.11.2.3 gives 11 and thus HP. An unlisted number falls back to the first word
		// of hrDeviceDescr.
		if (objectId instanceof OID && ((OID) objectId).size() > 6 && ((OID) objectId).startsWith(new OID("1.3.6.1.4.1")))
			manufacturer = ENTERPRISES.get(((OID) objectId).get(6));
		if (manufacturer == null && !descr.isEmpty())
			manufacturer = descr.split(" ")[0];
		if (manufacturer != null)
		{
			device.manufacturer = manufacturer;
			// The manufacturer prefix is cut from the model, e.g. "HP LaserJet 400" gives
			// "LaserJet 400"; otherwise the whole description is used. When no manufacturer is
			// found, both fields stay unchanged.
			device.model = descr.toUpperCase().startsWith(manufacturer.toUpperCase()) ? descr.substring(manufacturer.length()).trim() : descr;
		}
		// The type follows whether a print device exists, not isPrinter.
		device.deviceType = (device.printDevice != null ? DeviceTypes.NetworkPrinter : DeviceTypes.NetworkDevice).getValue();
		if (device.printDevice != null)
		{
			device.printDevice.printerName = text(request.get(PRT_GENERAL + "16.1"), device);
			device.printDevice.serialNo = text(request.get(PRT_GENERAL + "17.1"), device);
		}
	}

	/** @return true when the first device of the Host-Resources device table is a printer */
	public boolean isPrinter(SnmpRequest request) throws SnmpException
	{
		// Only row 1 of hrDeviceTable is checked against hrDevicePrinter.
		return new OID("1.3.6.1.2.1.25.3.1.5").equals(request.get("1.3.6.1.2.1.25.3.2.1.2.1"));
	}

	/** @return the non-empty interface MAC addresses of the device, as XX:XX:XX:XX:XX:XX */
	public List<String> getMacAddresses(SnmpRequest request) throws SnmpException
	{
		List<String> macs = new ArrayList<>();
		// Only 6-byte ifPhysAddress values count. All-zero and repeated addresses are skipped, and
		// walk order is kept, so index 0 is the first interface in OID order.
		for (VariableBinding vb : request.walk(new OID(IF_PHYS_ADDRESS)))
			if (vb.getVariable() instanceof OctetString && ((OctetString) vb.getVariable()).length() == 6)
			{
				String mac = ((OctetString) vb.getVariable()).toHexString(':').toUpperCase();
				if (!mac.equals("00:00:00:00:00:00") && !macs.contains(mac))
					macs.add(mac);
			}
		return macs;
	}

	/**
	 * Reads the page counter (prtMarkerLifeCount) into a new current counter of the device; on a printer with one
	 * colorant it is the mono counter too.
	 *
	 * @param allMarkers false: the counter of the first marker, true: the sum of all markers of the device
	 */
	public void getDevicePrintCounters(NetworkDevice device, SnmpRequest request, boolean allMarkers) throws SnmpException
	{
		// -99999 marks that no count was read; in that case no counter is stored.
		long lifeCount = -99999;
		// For all markers, the sentinel becomes 0 at the first row and values then add up, e.g.
		// 1000 and 250 give 1250. A non-numeric value adds 0, and no rows leave the sentinel.
		if (allMarkers)
			for (Variable v : column(request, PRT_MARKER_LIFECOUNT).values())
				lifeCount = Math.max(lifeCount, 0) + lnum(v, 0);
		else
		{
			// the device index of the first marker, looked up once per model
			Integer index = CounterIndex.getCounterIndex(device.manufacturer, device.model);
			if (index == null)
			{
				List<VariableBinding> rows = request.walk(new OID(PRT_MARKER_LIFECOUNT));
				// Row OIDs end in hrDeviceIndex.markerIndex, so size-2 is the device index, e.g.
				// ...43.10.2.1.4.1.1 gives 1. An empty column gives 1. The cache is keyed by
				// manufacturer and model, so those should already be read.
				index = rows.isEmpty() ? 1 : rows.get(0).getOid().get(rows.get(0).getOid().size() - 2);
				CounterIndex.setCounterIndex(device.manufacturer, device.model, index);
			}
			// Reads marker 1 of that device.
			lifeCount = lnum(request.get(PRT_MARKER_LIFECOUNT + "." + index + ".1"), -99999);
		}
		if (lifeCount == -99999)
			return;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		PrintCounter counter = new PrintCounter();
		counter.deviceId = device.deviceId;
		counter.agentId = device.agentId;
		counter.lifeCount = lifeCount;
		counter.total = lifeCount;
		// a printer with one colorant (black) prints mono pages only
		if (column(request, PRT_COLORANT_VALUE).size() == 1)
			counter.totalMono = lifeCount;
		// All three dates share one instant.
		counter.counterDate = now;
		counter.counterCheckDate = now;
		counter.recordTimestamp = now;
		device.printDevice.counters.addMaxCounter(counter);
		device.printDevice.lastCounterUpdate = now;
	}

	/**
	 * Reads the supplies (prtMarkerSuppliesTable) and adds their current level to the toners of the device; supplies
	 * not yet known become new toners.
	 *
	 * @param tonerId the toner the call is about, or null/empty for all
	 * @param force accept the level of that toner (or of all) even if it is not plausible
	 * @param onlyTonerId read only the toner tonerId
	 */
	public void getDeviceTonersLevels(NetworkDevice device, SnmpRequest request, String tonerId, boolean force, boolean onlyTonerId)
			throws SnmpException
	{
		// Supplies are the rows of prtMarkerSuppliesDescription (column 6). Columns 3, 5, 7, 8 and
		// 9 hold colorant index, type, unit, max capacity and level.
		Map<Integer, Variable> descriptions = column(request, PRT_SUPPLIES + "6");
		Map<Integer, Variable> colorants = column(request, PRT_COLORANT_VALUE);
		// Levels copy the counts of the newest counter, so counters read earlier in the same
		// update are reflected; null when none exists.
		PrintCounter counter = device.printDevice.counters.getMaxCounter();
		for (Map.Entry<Integer, Variable> entry : descriptions.entrySet())
		{
			int index = entry.getKey();
			Toner toner = device.printDevice.toners.getByIndex(index);
			// With no tonerId every supply is selected; force applies only to selected ones.
			boolean selected = StringUtils.isNullOrEmpty(tonerId) || (toner != null && tonerId.equals(toner.tonerId));
			if (onlyTonerId && !selected)
				continue;
			// An unknown row index adds a new toner to the list.
			if (toner == null)
			{
				toner = new Toner();
				toner.tonerIndex = index;
				toner.deviceId = device.deviceId;
				toner.agentId = device.agentId;
				toner.setParent(device);
				device.printDevice.toners.add(toner);
			}
			String suffix = ".1." + index;
			toner.tonerDescription = text(entry.getValue(), device);
			toner.tonerType = num(request.get(PRT_SUPPLIES + "5" + suffix), 1);
			toner.tonerUnitType = num(request.get(PRT_SUPPLIES + "7" + suffix), 2);
			// -2 is the Printer-MIB value for unknown, used when the device gives none.
			toner.tonerMaxLevel = num(request.get(PRT_SUPPLIES + "8" + suffix), -2);
			// A colorant index of 0, or a missing colorant row, gives an empty colorant name.
			String colorant = text(colorants.get(num(request.get(PRT_SUPPLIES + "3" + suffix), 0)), device);
			// Waste supplies get the waste color whatever their colorant.
			toner.tonerColor = toner.isWasteSupply() ? TonerColors.waste.getValue() : TonerColors.get(colorant).getValue();
			toner.isColorant = toner.isColoredSupply();

			TonerLevel level = new TonerLevel(device.agentId);
			level.tonerLevel = num(request.get(PRT_SUPPLIES + "9" + suffix), -2);
			level.tonerMaxLevel = toner.tonerMaxLevel;
			if (counter != null)
			{
				level.levelLifecount = counter.lifeCount;
				level.levelMonocount = counter.totalMono;
				level.levelColorcount = counter.totalColor;
			}
			level.updateCheckDate();
			level.updateLevelDate();
			level.updateTimestamp();
			toner.tonerLevels.addTonerLevel(level, force && selected, DefinitionCache.getInstance(device.agentId).getDeviceDefinition(device), log());
		}
		// Stamped even when the device reports no supplies.
		device.printDevice.lastTonerLevelUpdate = new Timestamp(System.currentTimeMillis());
	}

	/** reads the input and output trays (prtInputTable, prtOutputTable) */
	public void getDeviceTrays(NetworkDevice device, SnmpRequest request) throws SnmpException
	{
		// Both lists are rebuilt, so trays the device no longer reports disappear. Both tables are
		// read even if only one level was asked for.
		device.printDevice.inputTrays.clear();
		// Rows come from prtInputName (13) and prtOutputName (7). The numbers that follow are the
		// columns for capacity, level, vendor, model, version, serial number and description.
		for (Map.Entry<Integer, Variable> entry : column(request, PRT_INPUT + "13").entrySet())
			device.printDevice.inputTrays.add(tray(new InputTray(), request, device, PRT_INPUT, entry, 9, 10, 14, 15, 16, 17, 18));
		device.printDevice.outputTrays.clear();
		for (Map.Entry<Integer, Variable> entry : column(request, PRT_OUTPUT + "7").entrySet())
			device.printDevice.outputTrays.add(tray(new OutputTray(), request, device, PRT_OUTPUT, entry, 4, 5, 8, 9, 10, 11, 12));
	}

	/** fills the tray from its table row (index and name): columns of capacity, level, vendor, model, version, serial no., description */
	private static <T extends Tray> T tray(T tray, SnmpRequest request, NetworkDevice device, String table, Map.Entry<Integer, Variable> row, int... col)
			throws SnmpException
	{
		// col must hold seven column numbers in the order above; fewer throws
		// ArrayIndexOutOfBoundsException.
		String suffix = ".1." + row.getKey();
		tray.trayIndex = row.getKey();
		tray.trayName = text(row.getValue(), device);
		tray.trayMaxCapacity = num(request.get(table + col[0] + suffix), -2);
		tray.trayCurrentLevel = num(request.get(table + col[1] + suffix), -2);
		tray.trayVendorName = text(request.get(table + col[2] + suffix), device);
		tray.trayModel = text(request.get(table + col[3] + suffix), device);
		tray.trayVersion = text(request.get(table + col[4] + suffix), device);
		tray.traySerialNo = text(request.get(table + col[5] + suffix), device);
		tray.trayDesc = text(request.get(table + col[6] + suffix), device);
		return tray;
	}

	/** reads the console display lines (prtConsoleDisplayBufferText) in the console character set */
	public void getDeviceConsole(NetworkDevice device, SnmpRequest request) throws SnmpException
	{
		// Lines come in ascending row index, decoded with the console charset, not the general
		// one.
		device.printDevice.console.displayLines.clear();
		for (Variable line : column(request, PRT_CONSOLE_TEXT).values())
			device.printDevice.console.displayLines.add(decode(line, device.printDevice.consoleEncoding));
	}

	/** reads the alert table (prtAlertTable) and merges it into the alerts of the device */
	public void getDeviceAlerts(NetworkDevice device, SnmpRequest request) throws SnmpException
	{
		// A fresh list of the current table is merged into the alerts, not appended.
		DeviceAlertList alerts = new DeviceAlertList(device);
		// Rows come from prtAlertSeverityLevel (column 2). Columns 3, 4, 5, 7 and 8 hold training
		// level, group, group index, code and description.
		for (Map.Entry<Integer, Variable> entry : column(request, PRT_ALERT + "2").entrySet())
		{
			String suffix = ".1." + entry.getKey();
			DeviceAlert alert = new DeviceAlert();
			alert.deviceId = device.deviceId;
			alert.alertIndex = entry.getKey();
			alert.alertLevel = num(entry.getValue(), 1);
			alert.alertTrainingLevel = num(request.get(PRT_ALERT + "3" + suffix), 2);
			alert.alertGroup = num(request.get(PRT_ALERT + "4" + suffix), 1);
			alert.alertGroupIndex = num(request.get(PRT_ALERT + "5" + suffix), -1);
			alert.alertCode = num(request.get(PRT_ALERT + "7" + suffix), 2);
			alert.alertDescription = text(request.get(PRT_ALERT + "8" + suffix), device);
			alerts.add(alert);
		}
		device.printDevice.alerts.updateAlerts(alerts, device.agentId, null, true, null, log());
		device.printDevice.lastAlertsUpdate = new Timestamp(System.currentTimeMillis());
	}

	/** @return the values of a table column by the last index of their rows */
	private static Map<Integer, Variable> column(SnmpRequest request, String columnOid) throws SnmpException
	{
		// The TreeMap keeps rows in ascending index. Rows sharing the last sub-identifier, e.g. on
		// two hrDevices, keep the later walked value.
		Map<Integer, Variable> values = new TreeMap<>();
		for (VariableBinding vb : request.walk(new OID(columnOid)))
			values.put(vb.getOid().last(), vb.getVariable());
		return values;
	}

	private static int num(Variable v, int unset)
	{
		// Values beyond int range wrap in the narrowing cast.
		return (int) lnum(v, unset);
	}

	private static long lnum(Variable v, long unset)
	{
		try
		{
			// Missing values, and types whose toLong is unsupported, give unset.
			return v == null ? unset : v.toLong();
		}
		catch (UnsupportedOperationException ex)
		{
			return unset;
		}
	}

	private static String text(Variable v, NetworkDevice device)
	{
		return decode(v, device.printDevice == null ? null : device.printDevice.encoding);
	}

	private static String decode(Variable v, String charset)
	{
		// NUL characters are removed and whitespace trimmed. Non-string values use toString, and
		// null gives an empty string.
		if (v instanceof OctetString)
			return new String(((OctetString) v).getValue(), charset(charset)).replace("\0", "").trim();
		return v == null ? "" : v.toString();
	}

	private static OctetString octets(String value, NetworkDevice device)
	{
		return new OctetString((value == null ? "" : value).getBytes(charset(device.printDevice == null ? null : device.printDevice.encoding)));
	}

	private static Charset charset(String name)
	{
		// Empty or unsupported names fall back to UTF-8.
		return StringUtils.isNullOrEmpty(name) || !Charset.isSupported(name) ? Charset.forName("UTF-8") : Charset.forName(name);
	}

	/**
	 * Package access lets SnmpDeviceUpdater log through the same logger.
	 */
	static Logger log()
	{
		return LogManager.logger.getLog();
	}
}
