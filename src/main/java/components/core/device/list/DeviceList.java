package components.core.device.list;

import components.common.backend.login.UserLogin;
import components.common.objectchanges.ObjectChangesList;
import components.base.mapper.XMLMapper;
import components.core.device.NetworkDevice;
import components.core.device.PrintDevice;
import components.core.device.TonerThresholdValue;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.logging.Logger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A list of devices (managed, unmanaged, found by a scan ...), with the look-ups the handlers use.
 */
public class DeviceList extends LockList<NetworkDevice>
{
	private static final long serialVersionUID = 1L;

	/** The XML form of a device list file. */
	@XmlRootElement(name = "devices")
	public static class DeviceListFile
	{
		/**
		 * Each device is written as its own "device" element.
		 */
		@XmlElement(name = "device")
		public List<NetworkDevice> devices = new ArrayList<NetworkDevice>();
	}

	public int count()
	{
		return size();
	}

	private DeviceList selectList(Predicate<NetworkDevice> test)
	{
		return select(new DeviceList(), test);
	}

	private static boolean same(String a, String b)
	{
		// Null never matches, not even null against null; surrounding blanks and case are ignored.
		return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
	}

	public NetworkDevice getById(String deviceId)
	{
		// Exact, case-sensitive match; a null id finds nothing.
		return find(d -> deviceId != null && deviceId.equals(d.deviceId));
	}

	/** The device with the MAC address (separators and case ignored). */
	public NetworkDevice getByMac(String macAddress)
	{
		// Only hex digits are compared, so "00:1a:2B:..." and "001A2B..." match; input without hex
		// digits finds nothing rather than a device with an empty MAC.
		String mac = macAddress == null ? "" : macAddress.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
		return mac.isEmpty() ? null : find(d -> d.macAddress != null && d.macAddress.replaceAll("[^0-9A-Fa-f]", "").toUpperCase().equals(mac));
	}

	public NetworkDevice getBySerialNo(String serialNo)
	{
		return find(d -> d.printDevice != null && same(serialNo, d.printDevice.serialNo));
	}

	public NetworkDevice getByServiceId(String serviceId)
	{
		return find(d -> d.printDevice != null && same(serviceId, d.printDevice.serviceId));
	}

	public NetworkDevice getByContractNo(String contractNo)
	{
		return find(d -> same(contractNo, d.contractNo));
	}

	public NetworkDevice getByIp(String ipAddress)
	{
		return find(d -> same(ipAddress, d.ipAddress));
	}

	public NetworkDevice getByHostname(String hostName)
	{
		return find(d -> same(hostName, d.hostName));
	}

	public NetworkDevice getByLocalDeviceId(String localDeviceId)
	{
		return find(d -> d.printDevice != null && same(localDeviceId, d.printDevice.localDeviceId));
	}

	/** The licensed, active device with the IP address. */
	public NetworkDevice getLicensedActiveByIp(String ipAddress)
	{
		return find(d -> same(ipAddress, d.ipAddress) && d.hasLicense && d.useLicense && !d.inactive);
	}

	public DeviceList getByGroupId(String groupId)
	{
		return selectList(d -> groupId != null && groupId.equals(d.groupId));
	}

	public DeviceList getByLocationId(String contactId)
	{
		return selectList(d -> contactId != null && contactId.equals(d.contactId));
	}

	public DeviceList getByManufacturer(String manufacturer)
	{
		return selectList(d -> same(manufacturer, d.manufacturer));
	}

	/** The devices the user may see: all without group restriction (or with group "0"), else those of its groups. */
	public DeviceList getByUser(UserLogin user)
	{
		// No user, no group restriction or group "0" means all devices; a new list is returned
		// either way.
		if (user == null || !user.hasGroups() || user.hasGroup("0"))
			return selectList(d -> true);
		// Devices without a group are not visible to a user restricted to groups.
		return selectList(d -> d.groupId != null && user.hasGroup(d.groupId));
	}

	/** The devices matching all filters (field of the device or of its print data). */
	public DeviceList getFiltered(Map<String, ?> filters)
	{
		return filterInto(new DeviceList(), filters);
	}

	@Override
	protected Object getProperty(NetworkDevice item, String name)
	{
		Object value = fieldValue(item, name);
		// The device's field wins; the print data is asked only when the device has no value for
		// the name.
		return value == null && item.printDevice != null ? fieldValue(item.printDevice, name) : value;
	}

	public boolean isFetchColorLevelCountersEnabled()
	{
		// True when at least one printer in the list has it on.
		return find(d -> d.isPrinter() && d.isFetchColorLevelCounters()) != null;
	}

	public boolean isFetchExtendedCountersEnabled()
	{
		return find(d -> d.isPrinter() && d.isFetchExtendedCounters()) != null;
	}

	public boolean isServiceWidgetUsed()
	{
		return find(d -> d.useStatusWidget) != null;
	}

	/** Removes the entry with the id of device (another instance of the same device). */
	public boolean removeById(NetworkDevice device)
	{
		// Compares ids, so a different instance loaded for the same device is removed too; a null
		// id removes nothing.
		return removeIf(d -> d.deviceId != null && d.deviceId.equals(device.deviceId));
	}

	/** Removes the device and marks it deleted. */
	public void deleteDevice(NetworkDevice device)
	{
		// remove takes out this instance, removeById any other instance with the same id; then the
		// instance is flagged deleted and stamped.
		remove(device);
		removeById(device);
		device.deleted = true;
		device.updateTimestamp();
	}

	/** Devices using a deleted threshold fall back to the group / system threshold. */
	public void removeTonerThresholdValue(TonerThresholdValue value)
	{
		// "-1" makes the device fall back to the group or system threshold.
		for (NetworkDevice d : this)
			if (value.thresholdId.equals(d.tonerOrderThresholdId) || value.thresholdId.equals(d.tonerOrderPackThresholdId) || value.thresholdId.equals(d.tonerChangeThresholdId))
			{
				// Each reference is checked on its own, since one threshold can serve several of
				// them.
				if (value.thresholdId.equals(d.tonerOrderThresholdId))
					d.tonerOrderThresholdId = "-1";
				if (value.thresholdId.equals(d.tonerOrderPackThresholdId))
					d.tonerOrderPackThresholdId = "-1";
				if (value.thresholdId.equals(d.tonerChangeThresholdId))
					d.tonerChangeThresholdId = "-1";
				d.updateTimestamp();
			}
	}

	/**
	 * Takes over a device received by the sync: the local device takes the received data (local changes win
	 * per field) but keeps its own print data; a new device is added. The device is stored.
	 */
	private NetworkDevice syncDevice(NetworkDevice received, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers handlers)
			throws Exception
	{
		NetworkDevice local = getById(received.deviceId);
		// The local print data is kept aside before the merge and put back after, so received data
		// never replaces it.
		PrintDevice printData = local == null ? null : local.printDevice;
		NetworkDevice kept = merge(received, local, localChanges, remoteChanges);
		if (printData != null)
			kept.printDevice = printData;
		kept.setAgentId(handlers.getAgentId());
		// A device is its own parent, as in loadDeviceList.
		kept.setParent(kept);
		// Added only when no device in the list had the id.
		if (local == null)
			add(kept);
		// Stored every time, for new and merged devices alike.
		AgentManager.getInstance().getStoreHandler(handlers.getAgentId()).persistDevice(kept);
		return kept;
	}

	/** Takes over the devices received by the sync (see syncDevice); a forced sync also takes deleted devices out. */
	public void Sync(DeviceList received, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers handlers, boolean force)
			throws Exception
	{
		if (received != null)
			for (NetworkDevice device : received)
				if (force && device.deleted)
					removeById(device);
				else
					syncDevice(device, localChanges, remoteChanges, handlers);
	}

	/**
	 * Takes over the devices received by the sync as files (deviceDataPath/deviceId.xml) and returns them;
	 * missing files are logged and skipped.
	 */
	public List<NetworkDevice> Sync(List<String> deviceIds, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers handlers,
			boolean force, String deviceDataPath, Logger log) throws Exception
	{
		List<NetworkDevice> result = new ArrayList<NetworkDevice>();
		// No ids gives an empty result.
		if (deviceIds == null)
			return result;
		for (String deviceId : deviceIds)
		{
			File file = new File(deviceDataPath, deviceId + ".xml");
			// A missing file skips only this device; the others are still taken over.
			if (!file.isFile())
			{
				if (log != null)
					log.warning("Missing sync data of device " + deviceId);
				continue;
			}
			// A file that fails to parse throws and ends the loop; devices taken over before stay
			// in the list and are stored.
			try (InputStream in = new FileInputStream(file))
			{
				NetworkDevice device = (NetworkDevice) XMLMapper.fromXMLStream(in, NetworkDevice.class);
				result.add(syncDevice(device, localChanges, remoteChanges, handlers));
			}
		}
		return result;
	}

	/** Takes the management data of a device sent by a thin agent into the device of this list with the same id. */
	public void ThinSync(NetworkDevice device, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers handlers, boolean force)
	{
		NetworkDevice existing = getById(device.deviceId);
		// Nothing to do for an unknown id or when the device passed is the list's own instance.
		if (existing == null || existing == device)
			return;
		// Newer received data wins; force or a missing timestamp on either side takes it
		// regardless. Only these management fields are copied.
		if (force || existing.recordTimestamp == null || device.recordTimestamp == null || device.recordTimestamp.after(existing.recordTimestamp))
		{
			existing.name = device.name;
			existing.hostName = device.hostName;
			existing.ipAddress = device.ipAddress;
			existing.location = device.location;
			existing.contactId = device.contactId;
			existing.isReachable = device.isReachable;
			existing.updateTimestamp();
		}
	}

	/** Removes the device of a thin agent from this list when the thin agent deleted it. */
	public void ThinSyncDelete(NetworkDevice device, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers handlers)
	{
		// A device not flagged deleted is left in the list.
		if (device.deleted)
			removeById(device);
	}

	/** Reads a device list file (XML) written by a scan, an empty list when there is none. */
	public static DeviceList loadDeviceList(String fileName, String agentId) throws Exception
	{
		DeviceList result = new DeviceList();
		File file = new File(fileName);
		if (!file.isFile())
			return result;
		DeviceListFile content = (DeviceListFile) JAXBContext.newInstance(DeviceListFile.class).createUnmarshaller().unmarshal(file);
		for (NetworkDevice device : content.devices)
		{
			device.setAgentId(agentId);
			// Each device is its own parent, as syncDevice sets it.
			device.setParent(device);
			result.add(device);
		}
		return result;
	}

	/** Writes the list as device list file (XML), as loadDeviceList reads it. */
	public void saveDeviceList(String fileName) throws Exception
	{
		DeviceListFile content = new DeviceListFile();
		// The file content holds the same device instances as this list, not copies.
		content.devices.addAll(this);
		File parent = new File(fileName).getParentFile();
		if (parent != null)
			parent.mkdirs();
		// An existing file is overwritten.
		JAXBContext.newInstance(DeviceListFile.class).createMarshaller().marshal(content, new File(fileName));
	}

	/** Reads the newest device list file of the agent's device list path. */
	public static DeviceList loadLastDeviceList(String agentId) throws Exception
	{
		File[] files = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceListsPath()).listFiles(File::isFile);
		File newest = null;
		// Newest by lastModified; on a tie the file listed first is kept. A missing path gives
		// null files and so an empty list.
		if (files != null)
			for (File file : files)
				if (newest == null || file.lastModified() > newest.lastModified())
					newest = file;
		return newest == null ? new DeviceList() : loadDeviceList(newest.getPath(), agentId);
	}

}
