/*
 * Runs the current agent's network jobs, looking up its id and device handler anew on every use. A
 * scan turns the settings' ranges into devices and reads them over SNMP. It sorts the reachable
 * ones into printers and others, publishes both lists, saves them to lastScan.xml and then derives
 * the missing managed printers from the new printer list. Scans run one at a time through the
 * scanning flag and LockManager's scan lock. The trap receiver and the hostapd service are
 * separate start/stop pairs under this object's monitor.
 */
package components.core.manager;

import components.agent.interfaces.IDeviceHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.core.configuration.SnmpConfig;
import components.core.device.DeviceGroup;
import components.core.device.DeviceUpdateOptions;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.localagent.LocalAgentCore;
import components.core.netscan.ScanGroupHandling;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;
import components.core.snmp.SnmpCore;
import components.core.snmp.SnmpDeviceUpdater;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.Snmp;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The host's networks, the network scan of IP ranges for printers (through SnmpCore), the SNMP trap receiver
 * and the host's access point service.
 */
public class NetworkManager
{
	/** a host name: group 1 is the name without its domain */
	public static final Pattern nameCleanPattern = Pattern.compile("([^.]+)\\..*");

	private static NetworkManager instance;

	/**
	 * Makes a second concurrent scanforDevices fail at once instead of queuing; it is set and
	 * cleared only there.
	 */
	private final AtomicBoolean scanning = new AtomicBoolean();
	/**
	 * Null when no receiver is open: start returns early while it is set, and stop resets it to
	 * null.
	 */
	private Snmp trapReceiver;
	/**
	 * True only after systemctl start exited with 0, so stop never stops a service this object did
	 * not start.
	 */
	private boolean hostServiceStarted;

	public static synchronized NetworkManager initInstance()
	{
		// Creates the instance lazily under the class lock; getInstance returns null until this
		// has run once.
		if (instance == null) instance = new NetworkManager();
		return instance;
	}

	public static NetworkManager getInstance()
	{
		return instance;
	}

	private static String agentId()
	{
		return ConfigManager.getCurrentConfig().getAgentId();
	}

	private static IDeviceHandler devices()
	{
		return AgentManager.getInstance().getDeviceHandler(agentId());
	}

	/** @return the IPv4 addresses (with prefix) of the host's active interfaces, loopback excluded */
	public List<InterfaceAddress> getIPV4Networks() throws Exception
	{
		List<InterfaceAddress> result = new ArrayList<>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			// Interfaces that are down or loopback are skipped, and the instanceof check below
			// drops IPv6 addresses.
			if (!ni.isUp() || ni.isLoopback()) continue;
			for (InterfaceAddress a : ni.getInterfaceAddresses())
				if (a.getAddress() instanceof Inet4Address) result.add(a);
		}
		return result;
	}

	/** @return the current address of the device: its host name resolved (unless name resolution is off), else its IP address */
	public InetAddress getUpdatedIp(NetworkDevice device) throws Exception
	{
		// The host name is used unless it is empty or name resolution is disabled. getByName then
		// does a DNS lookup and throws UnknownHostException if it fails, while an IP literal is
		// parsed without a lookup.
		boolean byName = !StringUtils.isNullOrEmpty(device.hostName) && !ConfigManager.getCurrentConfig().getSnmpConfig().isDisableNameResulution();
		return InetAddress.getByName(byName ? device.hostName : device.ipAddress);
	}

	public boolean isScanning()
	{
		return scanning.get();
	}

	/**
	 * Scans every address of the settings' ranges over SNMP (and for local agents when the settings say so) and hands
	 * each answering printer to the device handler (managed or unmanaged as the settings' group handling says); the found devices become the scan result.
	 */
	public ScanResult scanforDevices(ScanSettings settings) throws Exception
	{
		// Only the caller that flips the flag from false to true goes on; any other caller gets
		// resultCode -500 straight away.
		if (!scanning.compareAndSet(false, true))
			return new ScanResult(0, 0, -500, ThreadLocalizer.getRestLocalizer().allreadyScanning);
		// Blocks while another holder uses the scan lock; the finally below releases both this
		// lock and the flag.
		LockManager.getInstance().getScanLock();
		try
		{
			Logger log = settings.log != null ? settings.log : LogHandler.getHandler(LogManager.logger).logScan;
			DeviceList scanList = new DeviceList();
			GroupList groups = devices().getDeviceGroups();
			DeviceGroup scanGroup = StringUtils.isNullOrEmpty0(settings.deviceGroupId) ? null : groups.getById(settings.deviceGroupId);
			for (String address : settings.getAddresses())
			{
				NetworkDevice d = new NetworkDevice();
				d.setAgentId(agentId());
				d.ipAddress = address;
				d.name = address;
				// read with the SNMP setting of the scanned group, else of the first group whose ranges hold the address
				DeviceGroup group = scanGroup;
				groups.getReadLock();
				try
				{
					for (DeviceGroup g : groups)
						if (group == null && g.isIpRangeMatch(address)) group = g;
				}
				finally
				{
					groups.releaseReadLock();
				}
				if (group != null) d.snmpConfigId = group.snmpConfigId;
				scanList.add(d);
			}
			log.info("Scanning " + scanList.size() + " addresses");
			// Blocks until the SNMP read is finished, which sets isReachable and the fields the
			// printer check below relies on.
			readDevices(scanList);
			// Local-agent devices are appended after the SNMP read, so they are not read over SNMP
			// here but still go through the reachability and printer checks.
			if (settings.scanLocalAgent)
				for (String address : settings.getAddresses())
					scanList.addAll(LocalAgentCore.getInstance(agentId()).scanLocalAgent(address));

			DeviceList printers = new DeviceList(), others = new DeviceList();
			// addUnmanaged (1) gives false; addManaged, ignore and createManufacturerGroup give
			// true, though with ignore handleFoundDevice is never called.
			boolean managed = settings.scanGroupHandling != ScanGroupHandling.addUnmanaged.getValue();
			for (NetworkDevice d : scanList)
			{
				// Unreachable addresses end up in no list and are not counted.
				if (!d.isReachable) continue;
				if (d.isPrinter())
				{
					printers.add(d);
					// With ignore, the printer is still listed and counted; it is only not handed
					// to the device handler.
					if (settings.scanGroupHandling != ScanGroupHandling.ignore.getValue())
						log.info("Found printer " + d.ipAddress + ": result " + devices().handleFoundDevice(d, managed, settings));
				}
				else others.add(d);
			}
			// Must run before buildMissingPrintDevices, which reads the found printer list back
			// from the device handler.
			replace(devices().getFoundPrintDevices(), printers);
			replace(devices().getFoundOtherDevices(), others);
			// the found devices again after a restart (DeviceHandler.loadScanResult reads the newest list)
			DeviceList found = new DeviceList();
			found.addAll(printers);
			found.addAll(others);
			found.saveDeviceList(ConfigManager.getCurrentConfig().getSystemConfig().getDeviceListsPath() + "/lastScan.xml");
			DeviceList missing = buildMissingPrintDevices();
			replace(devices().getMissingPrintDevices(), missing);
			ScanResult result = new ScanResult(printers.size(), others.size(), 0, "success");
			result.missingPrintDevices = missing.size();
			log.info(String.format("Scan finished: %d printers, %d other devices", printers.size(), others.size()));
			return result;
		}
		finally
		{
			LockManager.getInstance().freeScanLock();
			// Cleared after the lock is freed, so a new call still gets -500 until this line has
			// run.
			scanning.set(false);
		}
	}

	/** reads identity and supplies of the listed devices over SNMP (isReachable tells which answered) */
	public ScanResult scanDeviceList(DeviceList list, String logText) throws Exception
	{
		// Takes neither the scanning flag nor the scan lock; only the SNMP lock in readDevices
		// orders it against a full scan.
		LogHandler.getHandler(LogManager.logger).logScan.info("Scanning " + list.size() + " devices" + logText);
		readDevices(list);
		int printers = 0, others = 0;
		for (NetworkDevice d : list)
			if (d.isReachable)
			{
				if (d.isPrinter()) printers++;
				else others++;
			}
		return new ScanResult(printers, others, 0, "success");
	}

	private void readDevices(DeviceList list) throws Exception
	{
		if (SnmpCore.getInstance() == null) SnmpCore.initInstance(false);
		DeviceUpdateOptions options = new DeviceUpdateOptions(false);
		// Starts from DeviceUpdateOptions(false) and switches on only type, toners, counters and
		// status.
		options.type = options.toners = options.counters = options.status = true;
		SnmpDeviceUpdater updater = new SnmpDeviceUpdater(SnmpCore.getInstance());
		// Held across both updateDevices and waitFinished, so other holders of the SNMP lock wait
		// for the whole read.
		LockManager.getInstance().getSnmpLock();
		try
		{
			updater.updateDevices(list, options, agentId(), -1);
			updater.waitFinished();
		}
		finally
		{
			LockManager.getInstance().freeSnmpLock();
		}
	}

	private static void replace(DeviceList target, DeviceList values)
	{
		if (target == null) return;
		target.getWriteLock();
		try
		{
			// Clearing and adding happen under one write lock, so readers that take the read lock
			// never see a half-replaced list.
			target.clear();
			target.addAll(values);
		}
		finally
		{
			target.releaseWriteLock();
		}
	}

	/** @return the managed printers that the last scan did not find (compared by MAC address) */
	public DeviceList buildMissingPrintDevices() throws Exception
	{
		DeviceList missing = new DeviceList();
		DeviceList found = devices().getFoundPrintDevices();
		List<String> macs = new ArrayList<>();
		// Without a found list, macs stays empty and every active managed printer is reported as
		// missing.
		if (found != null)
			for (NetworkDevice d : found)
				if (d.macAddress != null) macs.add(d.macAddress.toUpperCase());
		DeviceList managed = devices().getManagedDevices();
		managed.getReadLock();
		try
		{
			// Matching uses the uppercased MAC only, so a found 00:1a:2b matches a managed
			// 00:1A:2B. A managed printer with no MAC always counts as missing, and an inactive
			// one never does.
			for (NetworkDevice d : managed)
				if (d.isPrinter() && !d.inactive && (d.macAddress == null || !macs.contains(d.macAddress.toUpperCase())))
					missing.add(d);
		}
		finally
		{
			managed.releaseReadLock();
		}
		return missing;
	}

	/** starts listening for SNMP traps when the SNMP settings enable it; a trap re-reads the sending device */
	public synchronized void startTrapReceiver() throws Exception
	{
		SnmpConfig config = ConfigManager.getCurrentConfig().getSnmpConfig();
		// Returns unchanged if a receiver is already set or traps are disabled, so repeated calls
		// open at most one socket.
		if (trapReceiver != null || !config.isTrapReceiverEnabled()) return;
		trapReceiver = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("0.0.0.0/" + config.getTrapReceiverPort())));
		trapReceiver.addCommandResponder(new CommandResponder()
		{
			@Override
			public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event)
			{
				// Peer addresses that are not IP addresses give null, which handleTrap ignores.
				handleTrap(event.getPeerAddress() instanceof IpAddress ? ((IpAddress) event.getPeerAddress()).getInetAddress().getHostAddress() : null);
			}
		});
		trapReceiver.listen();
		LogManager.logger.getLog().info("SNMP trap receiver listening on port " + config.getTrapReceiverPort());
	}

	private void handleTrap(String address)
	{
		if (address == null) return;
		try
		{
			DeviceList managed = devices().getManagedDevices();
			NetworkDevice device = null;
			managed.getReadLock();
			try
			{
				// There is no break: if several managed devices share the address, the last one is
				// re-read.
				for (NetworkDevice d : managed)
					if (address.equals(d.ipAddress)) device = d;
			}
			finally
			{
				managed.releaseReadLock();
			}
			// Traps from addresses that belong to no managed device are dropped without logging.
			if (device == null) return;
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Trap received from " + address);
			// A fresh DeviceUpdateOptions(true) replaces the device's previous options before the
			// fetch.
			device.updateOptions = new DeviceUpdateOptions(true);
			if (devices().fetchDeviceData(device, agentId())) devices().persistFetchedDeviceData(device);
		}
		catch (Exception e)
		{
			// Caught here so a failing trap is reported instead of propagating into the receiver.
			AgentErrorHandler.handleException(e);
		}
	}

	public synchronized void stopTrapReceiver()
	{
		if (trapReceiver == null) return;
		try
		{
			trapReceiver.close();
		}
		catch (Exception e)
		{
			AgentErrorHandler.handleException(e);
		}
		// Cleared even if close failed, so a later start opens a new receiver.
		trapReceiver = null;
	}

	/** starts the host's WLAN access point (hostapd) when enabled, on a Raspberry Pi */
	public synchronized void startHostService()
	{
		if (!RuntimeUtils.getInstance().isRaspberry() || !ConfigManager.getCurrentConfig().getNetworkConfig().isHostapdEnabled()) return;
		// Any non-zero exit code, including the -1 that systemctl returns on an exception, leaves
		// the flag false.
		hostServiceStarted = systemctl("start") == 0;
	}

	public synchronized void stopHostService()
	{
		if (!hostServiceStarted) return;
		systemctl("stop");
		hostServiceStarted = false;
	}

	private static int systemctl(String command)
	{
		try
		{
			// inheritIO sends systemctl's output to the agent's own streams; waitFor blocks until
			// the process exits and returns its exit code.
			return new ProcessBuilder("systemctl", command, "hostapd").inheritIO().start().waitFor();
		}
		catch (Exception e)
		{
			AgentErrorHandler.handleException(e);
			return -1;
		}
	}
}
