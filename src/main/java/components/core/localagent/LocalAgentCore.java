package components.core.localagent;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.enums.DeviceTypes;
import components.core.device.list.DeviceList;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reaches the local agents on PCs that report the printers attached to them, and takes their reports into the
 * devices of an agent (one instance per agent).
 */
public class LocalAgentCore
{
	/** port on which a local agent answers */
	public static int port = 8095;
	/** connect and read timeout in milliseconds */
	public static int timeout = 10000;

	/**
	 * Keyed by agent id and never cleared. computeIfAbsent gives concurrent callers for one id the
	 * same instance.
	 */
	private static final Map<String, LocalAgentCore> instances = new ConcurrentHashMap<>();

	protected final String agentId;

	protected LocalAgentCore(String agentId)
	{
		this.agentId = agentId;
	}

	public static LocalAgentCore getInstance(String agentId)
	{
		return instances.computeIfAbsent(agentId, LocalAgentCore::new);
	}

	/** @return a session with the local agent on the PC of the device */
	public LocalAgentRequest getNewRequest(NetworkDevice device)
	{
		// Port and timeout are read when each request is built, so changing the statics only
		// affects later requests.
		return new LocalAgentRequest(device.ipAddress, port, timeout);
	}

	/**
	 * Checks that the local agent of the device answers and marks the device reachable or not.
	 * @param throwOnError throw the failure instead of returning false
	 */
	public boolean connectAgent(NetworkDevice device, LocalAgentRequest request, boolean throwOnError) throws Exception
	{
		try
		{
			LocalAgentRequest.LocalAgentInfo info = request.getInfo();
			// Any failure of the info call, including a timeout or a non-200 answer, marks the
			// device unreachable.
			device.isReachable = true;
			LogManager.logger.getLog().fine("Local agent " + info.agentName + " " + info.agentVersion + " reached at " + device.ipAddress);
			return true;
		}
		catch (Exception e)
		{
			device.isReachable = false;
			if (throwOnError)
				throw e;
			return false;
		}
	}

	/**
	 * Asks the address for a local agent; the printers it reports become local agent devices (named after the address
	 * and the printer's port, with a MAC address derived from the printer's instance id), none when no local agent
	 * answers there.
	 */
	public DeviceList scanLocalAgent(String address) throws Exception
	{
		DeviceList result = new DeviceList();
		NetworkDevice pc = new NetworkDevice(this.agentId);
		pc.ipAddress = address;
		LocalAgentRequest request = getNewRequest(pc);
		try
		{
			// The call passes false, so an address with no local agent gives an empty list, not an
			// exception. A failing printer list still throws, and the finally block still closes
			// the session.
			if (connectAgent(pc, request, false))
				for (PrinterDetailInfo detail : request.getPrinters())
				{
					NetworkDevice device = new NetworkDevice(this.agentId);
					device.ipAddress = address;
					device.name = address + "_#" + detail.portName; //$NON-NLS-1$
					device.deviceType = DeviceTypes.SCLocalAgent.getValue();
					// The same instance id always gives the same MAC, so a rescan yields the same
					// address for the same printer.
					device.macAddress = buildVirtualMac(detail.deviceInstanceID);
					NetworkDevice.setDeviceAddOptions(device);
					updateLocalDeviceData(device, detail, false, null);
					result.add(device);
				}
		}
		finally
		{
			request.closeSession();
		}
		return result;
	}

	/** Reads the printer of the device from its local agent and takes the report into the device */
	public void updateLocalDevice(NetworkDevice device, LocalAgentRequest request, boolean acceptLevels, String tonerId) throws Exception
	{
		PrinterDetailInfo detail = request.getPrinterDetail(device.printDevice.localDeviceId);
		updateLocalDeviceData(device, detail, acceptLevels, tonerId);
	}

	/**
	 * Takes a local agent's report into the device: identity, and a new counter reading when the device's update
	 * options ask for counters and the printer reports one. Counters are only taken when they do not go back,
	 * unless acceptLevels is set.
	 */
	public void updateLocalDeviceData(NetworkDevice device, PrinterDetailInfo detail, boolean acceptLevels, String tonerId)
	{
		if (device.printDevice == null)
			device.initPrintDevice();
		// Null or empty values in the report keep what the device already holds.
		if (!StringUtils.isNullOrEmpty(detail.deviceInstanceID))
			device.printDevice.localDeviceId = detail.deviceInstanceID;
		if (!StringUtils.isNullOrEmpty(detail.serialNo))
			device.printDevice.serialNo = detail.serialNo;
		if (!StringUtils.isNullOrEmpty(detail.printerName))
			device.printDevice.printerName = detail.printerName;
		if (!StringUtils.isNullOrEmpty(detail.manufacturer))
			device.manufacturer = detail.manufacturer;
		if (!StringUtils.isNullOrEmpty(detail.model))
			device.model = detail.model;
		device.isReachable = true;

		// A device without update options takes counters by default.
		boolean counters = device.updateOptions == null || device.updateOptions.counters;
		// A lifeCount of 0 means the printer reports no counters, so no reading is added.
		if (counters && detail.lifeCount > 0)
		{
			PrintCounter last = device.printDevice.counters.getMaxCounter();
			// An equal reading is still added, which refreshes the counter dates. A lower one is
			// dropped unless acceptLevels is set.
			if (acceptLevels || last == null || last.lifeCount <= detail.lifeCount)
			{
				Timestamp now = new Timestamp(System.currentTimeMillis());
				PrintCounter counter = new PrintCounter();
				counter.agentId = this.agentId;
				counter.deviceId = device.deviceId;
				counter.counterDate = now;
				counter.counterCheckDate = now;
				counter.lifeCount = detail.lifeCount;
				counter.totalMono = detail.totalMono;
				counter.totalColor = detail.totalColor;
				device.printDevice.counters.addMaxCounter(counter);
				device.printDevice.lastCounterUpdate = now;
			}
		}
	}

	/** @return a locally administered MAC address derived from the printer's instance id, the same for the same id */
	public String buildVirtualMac(String deviceInstanceID)
	{
		try
		{
			// String.valueOf turns a null id into "null", so every null id maps to the same MAC.
			byte[] hash = MessageDigest.getInstance("MD5").digest(String.valueOf(deviceInstanceID).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
			// The leading 02 sets the locally administered bit on a unicast address. Five hash
			// bytes follow to make six octets, e.g. 02:3A:7F:01:C2:9B.
			StringBuilder mac = new StringBuilder("02"); //$NON-NLS-1$
			// Formatter prints a Byte as unsigned 8 bits, so a negative byte still gives two hex
			// digits.
			for (int i = 0; i < 5; i++)
				mac.append(String.format(":%02X", hash[i])); //$NON-NLS-1$
			return mac.toString();
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			// MD5 is required on every Java platform, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
