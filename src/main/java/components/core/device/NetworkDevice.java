package components.core.device;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.error.ErrorHandler;
import components.base.utils.StringUtils;
import components.common.contacts.Contact;
import components.common.objectchanges.ObjectChangesList;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SnmpSetting;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.FetchTypes;
import components.core.device.enums.ThresholdTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.SupplyPartList;
import components.core.interfaces.IConfigHandler;
import components.core.interfaces.IContactHandler;
import components.core.manager.AgentManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A device found in the network; printers carry their supplies, counters and alerts in printDevice.
 * Notification and supply settings left empty on the device come from its group. The texts the handlers compare
 * start empty, as a device read by SNMP has them.
 */
@XmlRootElement(name = "device")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class NetworkDevice extends LockableObject
{
	public String deviceId;
	public String agentId;
	/**
	 * Fields marked DeviceSwapProperty are handed over to the new device on a swap.
	 */
	@DeviceSwapProperty
	public String groupId = "0";
	@DeviceSwapProperty
	public String contactId;
	public int deviceType = DeviceTypes.Unknown.getValue();
	@DeviceSwapProperty
	public String name = "";
	public String hostName;
	public String ipAddress;
	public String macAddress = "";
	public String manufacturer;
	public String model;
	public String cmanufacturer;
	public String cmodel;
	public String sysDescription;
	@DeviceSwapProperty
	public String location = "";
	@DeviceSwapProperty
	public String building;
	@DeviceSwapProperty
	public String floor;
	@DeviceSwapProperty
	public String room;
	@DeviceSwapProperty
	public String contact = "";
	@DeviceSwapProperty
	public String contractNo = "";
	@DeviceSwapProperty
	public int contractType;
	@DeviceSwapProperty
	public String customerNo;
	@DeviceSwapProperty
	public String customerName;
	@DeviceSwapProperty
	public String servicePartner;
	@DeviceSwapProperty
	public String reference1;
	@DeviceSwapProperty
	public String reference2;
	@DeviceSwapProperty
	public String reference3;
	@DeviceSwapProperty
	public String managerGroupId;
	@DeviceSwapProperty
	public String supplyGroupId;
	@DeviceSwapProperty
	public String serviceGroupId;
	@DeviceSwapProperty
	public String counterNotificationRecipientGroupId;
	@DeviceSwapProperty
	public String counterClearingRecipientGroupId;
	public String snmpConfigId;
	public String alertSetId;
	public String tonerOrderThresholdId;
	public String tonerOrderPackThresholdId;
	public String tonerChangeThresholdId;
	public int fetchColorLevelCounters = FetchTypes.systemDefault.getValue();
	public int fetchExtendedCounters = FetchTypes.systemDefault.getValue();
	public int suppressedEventsLevel = -1;
	public int inconsistentEventsLevel = -1;
	public int trackingWarningFlags;
	public int eventState;
	public int extServiceTypes;
	public int serviceInfoStatus;
	public String serviceInfo;
	public String serviceInfoShort;
	public boolean managed;
	public boolean inactive;
	public boolean deleted;
	public boolean isReachable;
	public boolean forcePrinter;
	public boolean useLicense = true;
	public boolean hasLicense;
	public boolean useStatusWidget;
	public Timestamp deviceAdded;
	public PrintDevice printDevice;

	/** What the next tracking run reads from the device. */
	@JsonIgnore
	@XmlTransient
	public DeviceUpdateOptions updateOptions = new DeviceUpdateOptions();

	public NetworkDevice()
	{
	}

	public NetworkDevice(String agentId)
	{
		this.agentId = agentId;
	}

	public boolean isPrinter()
	{
		return printDevice != null;
	}

	public void initPrintDevice()
	{
		printDevice = new PrintDevice();
		// The new print data is linked back to this device.
		setParent(this);
	}

	/** Links the print data and its lists to this device. */
	public void setParent(NetworkDevice device)
	{
		if (printDevice != null)
			printDevice.setParent(device);
	}

	public void setAgentId(String agentId)
	{
		this.agentId = agentId;
		// Toners carry their own agentId, kept in step with the device.
		if (printDevice != null)
			for (Toner toner : printDevice.toners)
				toner.agentId = agentId;
	}

	public boolean isManufacturer(String name)
	{
		// name must not be null; the match is a case-ignoring substring.
		return manufacturer != null && manufacturer.toUpperCase().contains(name.toUpperCase());
	}

	public boolean isDeviceValidateError()
	{
		return (trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0;
	}

	/** Short text naming the device in log lines. */
	public String getDeviceLogShort()
	{
		return deviceId + " (" + name + ", " + ipAddress + ", " + manufacturer + " " + model + ")";
	}

	/** Sets building, floor and room as the location text, returns whether the location changed. */
	public boolean updateLocationFromBFR()
	{
		StringBuilder text = new StringBuilder();
		// Example: building "B1", floor "2", no room gives "B1 / 2"; empty parts are left out.
		for (String part : new String[] { building, floor, room })
			if (!StringUtils.isNullOrEmpty(part))
				text.append(text.length() > 0 ? " / " : "").append(part);
		// Without any part the location text is kept.
		if (text.length() == 0 || text.toString().equals(location))
			return false;
		location = text.toString();
		return true;
	}

	public DeviceGroup getGroup()
	{
		if (StringUtils.isNullOrEmpty(groupId) || agentId == null)
			return null;
		try
		{
			return AgentManager.getInstance().getDeviceHandler(agentId).getGroupById(groupId);
		}
		catch (Exception e)
		{
			// A failed lookup is logged and treated as no group, so the callers fall back to their
			// defaults.
			ErrorHandler.handleException(e);
			return null;
		}
	}

	public String getGroupName()
	{
		DeviceGroup group = getGroup();
		return group == null ? "" : group.groupName;
	}

	/** The location of the device, an empty contact when it has none. */
	public Contact getContact()
	{
		return location(contactId);
	}

	/** The location of the device group, the contact managing the device; an empty contact when there is none. */
	public Contact getManager()
	{
		DeviceGroup group = getGroup();
		return location(group == null ? null : group.contactId);
	}

	private Contact location(String id)
	{
		Contact c = StringUtils.isNullOrEmpty(id) ? null : contacts().getLocations().getById(id);
		// Never null, so callers can read the contact fields directly.
		return c != null ? c : new Contact();
	}

	/** The contract of the device: its own, else the one of its group, else the system one. */
	public Contract getContract() throws Exception
	{
		// A contract without contingent is passed over, so zero contingents fall through to the
		// group and then the system; null when none has one.
		if (printDevice != null && printDevice.contract != null && printDevice.contract.hasContingent())
			return printDevice.contract;
		DeviceGroup group = getGroup();
		if (group != null && group.contract != null && group.contract.hasContingent())
			return group.contract;
		Contract system = agentId == null ? null : AgentManager.getInstance().getDeviceHandler(agentId).getContract();
		return system != null && system.hasContingent() ? system : null;
	}

	/** Whether the device has an own contract with a contingent. */
	public boolean hasContract()
	{
		return printDevice != null && printDevice.contract != null && printDevice.contract.hasContingent();
	}

	public SnmpSetting getSnmpSetting()
	{
		DeviceGroup group = getGroup();
		// Device id, else group id, else "0"; "-1" and empty count as unset.
		String id = !isDefault(snmpConfigId) ? snmpConfigId : group != null && !isDefault(group.snmpConfigId) ? group.snmpConfigId : "0";
		SnmpConfig snmp = config().getSnmpConfig();
		// An unknown id takes the first setting; null only when there are no settings.
		SnmpSetting setting = snmp.getSetting(id);
		// the first setting is the system default
		return setting != null || snmp.snmpSettings.isEmpty() ? setting : snmp.snmpSettings.get(0);
	}

	/** The alert handling set of the device, else of its group, else the default set "0". */
	String alertSet()
	{
		DeviceGroup group = getGroup();
		return !isDefault(alertSetId) ? alertSetId : group != null && !isDefault(group.alertSetId) ? group.alertSetId : "0";
	}

	private static boolean isDefault(String id)
	{
		return StringUtils.isNullOrEmpty(id) || id.equals("-1");
	}

	private IContactHandler contacts()
	{
		return AgentManager.getInstance().getContactHandler(agentId);
	}

	private IConfigHandler config()
	{
		return AgentManager.getInstance().getConfigHandler(agentId);
	}

	/** The recipient groups given by the device id, else by the group id, else the default groups of the kind. */
	private RecipientGroupList groups(String deviceIds, String groupIds, java.util.function.Predicate<RecipientGroup> kindDefault) throws Exception
	{
		// With neither id set "" is passed; an empty result takes all recipient groups marked
		// default for the kind.
		RecipientGroupList list = contacts().getServiceGroups(!isDefault(deviceIds) ? deviceIds : isDefault(groupIds) ? "" : groupIds, false);
		if (list.isEmpty())
			for (RecipientGroup g : contacts().getRecipientGroups())
				if (kindDefault.test(g)) list.add(g);
		return list;
	}

	public RecipientGroupList getServiceGroups() throws Exception
	{
		DeviceGroup group = getGroup();
		return groups(serviceGroupId, group == null ? null : group.serviceGroupId, g -> g.isDefaultService);
	}

	public RecipientGroupList getSupplyGroups() throws Exception
	{
		DeviceGroup group = getGroup();
		return groups(supplyGroupId, group == null ? null : group.supplyGroupId, g -> g.isDefaultSupply);
	}

	public RecipientGroupList getManagerGroups() throws Exception
	{
		DeviceGroup group = getGroup();
		return groups(managerGroupId, group == null ? null : group.managerGroupId, g -> g.isDefaultManager);
	}

	public RecipientGroupList getCounterNotificationRecipientGroups() throws Exception
	{
		DeviceGroup group = getGroup();
		// Counter recipients fall back to the default manager groups, as counter clearing does.
		return groups(counterNotificationRecipientGroupId, group == null ? null : group.counterNotificationRecipientGroupId, g -> g.isDefaultManager);
	}

	public RecipientGroupList getCounterClearingRecipientGroups() throws Exception
	{
		DeviceGroup group = getGroup();
		return groups(counterClearingRecipientGroupId, group == null ? null : group.counterClearingRecipientGroupId, g -> g.isDefaultManager);
	}

	public RecipientGroupList getSuppliesNotificationRecipientGroups() throws Exception
	{
		return getSupplyGroups();
	}

	public RecipientGroupList getContingentNotificationRecipientGroups() throws Exception
	{
		return getCounterNotificationRecipientGroups();
	}

	public RecipientGroupList getContingentWarningRecipientGroups() throws Exception
	{
		return getManagerGroups();
	}

	public RecipientGroupList getContingentClearingNotificationRecipientGroups() throws Exception
	{
		return getCounterClearingRecipientGroups();
	}

	/** The group setting of a notification switch, false without group. */
	private boolean groupFlag(java.util.function.Predicate<DeviceGroup> flag)
	{
		DeviceGroup group = getGroup();
		// The device has no switches of its own; without a group every notification is off.
		return group != null && flag.test(group);
	}

	public boolean isDoSuppliesOrdering()
	{
		return groupFlag(g -> g.doSuppliesOrdering);
	}

	public boolean isDoSuppliesPackOrdering()
	{
		// Needs both the group switch and the notification config.
		return groupFlag(g -> g.doSuppliesPackOrdering) && config().getNotificationConfig().isDoSuppliesPackOrdering();
	}

	public boolean isDoSuppliesOrderNotification()
	{
		return groupFlag(g -> g.doSuppliesOrderNotification);
	}

	public boolean isDoSuppliesNotification()
	{
		return groupFlag(g -> g.doSuppliesNotification);
	}

	public boolean isDoSuppliesChangeNotification()
	{
		return groupFlag(g -> g.doSuppliesChangeNotification);
	}

	public boolean isDoSuppliesChangeRequests()
	{
		return groupFlag(g -> g.doSuppliesChangeRequests);
	}

	public boolean isDoCounterNotification()
	{
		return groupFlag(g -> g.doCounterNotification);
	}

	public boolean isDoCounterClearing()
	{
		return groupFlag(g -> g.doCounterClearing);
	}

	public boolean isDoContingentNotification()
	{
		return groupFlag(g -> g.doContingentNotification);
	}

	public boolean isDoContingentWarning()
	{
		return groupFlag(g -> g.doContingentWarning);
	}

	public boolean isDoContingentClearingNotification()
	{
		return groupFlag(g -> g.doContingentClearingNotification);
	}

	public boolean isDoTicketNotification()
	{
		return groupFlag(g -> g.doTicketNotification);
	}

	public boolean isDoTrayLevelNotification()
	{
		// Needs both the group switch and the notification config.
		return groupFlag(g -> g.doTrayLevelNotification) && config().getNotificationConfig().isDoTrayLevelNotification();
	}

	/** Whether extended counters are read: device setting, else group setting, else the tracking config. */
	public boolean isFetchExtendedCounters()
	{
		DeviceGroup group = getGroup();
		// The group value is used only when the device has systemDefault. Example: device
		// systemDefault, group yes gives true; any value other than yes or systemDefault gives
		// false.
		int value = fetchExtendedCounters != FetchTypes.systemDefault.getValue() || group == null ? fetchExtendedCounters : group.fetchExtendedCounters;
		return value == FetchTypes.systemDefault.getValue() ? config().getTrackingConfig().isTrackExtendedCounters() : value == FetchTypes.yes.getValue();
	}

	/** Whether color level counters are read, resolved like isFetchExtendedCounters. */
	public boolean isFetchColorLevelCounters()
	{
		DeviceGroup group = getGroup();
		int value = fetchColorLevelCounters != FetchTypes.systemDefault.getValue() || group == null ? fetchColorLevelCounters : group.fetchColorLevelCounters;
		return value == FetchTypes.systemDefault.getValue() ? config().getTrackingConfig().isTrackColorLevelCounters() : value == FetchTypes.yes.getValue();
	}

	/** Supply levels are read for licensed, active printers. */
	public boolean isFetchTonerLevels()
	{
		// Null options count as reading levels.
		return isPrinter() && !inactive && useLicense && (updateOptions == null || updateOptions.tonerLevels);
	}

	private TonerThresholdValue threshold(String deviceId, String groupId, ThresholdTypes type)
	{
		// With both ids unset id is null and the first threshold of the type is used; an unknown
		// id also gives the first; none of the type gives null.
		String id = !isDefault(deviceId) ? deviceId : isDefault(groupId) ? null : groupId;
		TonerThresholdValue first = null;
		for (TonerThresholdValue value : config().getNotificationConfig().getTonerThresholdValues())
			if (value.thresholdType == type.getValue())
			{
				if (value.thresholdId.equals(id))
					return value;
				if (first == null)
					first = value;
			}
		return first;
	}

	public TonerThresholdValue getTonerOrderThresholdValue()
	{
		DeviceGroup group = getGroup();
		return threshold(tonerOrderThresholdId, group == null ? null : group.tonerOrderThresholdId, ThresholdTypes.supplyOrder);
	}

	public String getTonerOrderThresholdId()
	{
		TonerThresholdValue value = getTonerOrderThresholdValue();
		return value == null ? null : value.thresholdId;
	}

	public TonerThresholdValue getTonerOrderPackThresholdValue()
	{
		DeviceGroup group = getGroup();
		return threshold(tonerOrderPackThresholdId, group == null ? null : group.tonerOrderPackThresholdId, ThresholdTypes.supplyOrderPack);
	}

	public TonerThresholdValue getTonerChangeThresholdValue()
	{
		DeviceGroup group = getGroup();
		return threshold(tonerChangeThresholdId, group == null ? null : group.tonerChangeThresholdId, ThresholdTypes.changeRequest);
	}

	/** All tracking data is read (first tracking of a device). */
	public static boolean setFullUpdateOptions(NetworkDevice device)
	{
		// Always true: everything is read, licensed or not.
		device.updateOptions = new DeviceUpdateOptions(true);
		return true;
	}

	/** The regular tracking reads counters, levels, trays, alerts and status of licensed printers. */
	public static boolean setUpdateOptions(NetworkDevice device)
	{
		// Supplies are not searched again in regular runs; a non-printer, unlicensed or inactive
		// device reads nothing and returns false.
		device.updateOptions = new DeviceUpdateOptions(device.isPrinter() && device.useLicense && !device.inactive);
		device.updateOptions.toners = false;
		return device.updateOptions.hasOneActive();
	}

	/** The status tracking reads trays, covers, alerts, console and status only. */
	public static boolean setStatusUpdateOptions(NetworkDevice device)
	{
		boolean active = device.isPrinter() && device.useLicense && !device.inactive;
		device.updateOptions = new DeviceUpdateOptions(active);
		// Counters and supply data stay with the regular tracking.
		device.updateOptions.toners = device.updateOptions.tonerLevels = device.updateOptions.counters = false;
		return device.updateOptions.hasOneActive();
	}

	/** A device is read as adding it reads it: identity, supplies with their levels, counters and status. */
	public static boolean setDeviceAddOptions(NetworkDevice device)
	{
		// Set regardless of printer, license or inactive state.
		device.updateOptions = new DeviceUpdateOptions(false);
		device.updateOptions.type = device.updateOptions.toners = device.updateOptions.tonerLevels = true;
		device.updateOptions.counters = device.updateOptions.status = true;
		return true;
	}

	/** Copies all data of source into this device (the print data is shared). */
	public void cloneFrom(NetworkDevice source)
	{
		// The print data reference is copied, so both devices share it; setParent then links the
		// shared data to this device, not to source.
		copyFieldsFrom(source);
		setParent(this);
	}

	/** Clears counters and supply data so that the next tracking reads them again. */
	public void clearCounters()
	{
		if (printDevice == null)
			return;
		printDevice.counters.clear();
		printDevice.toners.clear();
		// With no last counter the next reading starts without a previous value.
		printDevice.lastCounter = null;
		updateTimestamp();
	}

	/** Takes the identity data read by a scan of the same device. */
	public void updateScannedDataShort(NetworkDevice scanned)
	{
		ipAddress = scanned.ipAddress;
		// Empty scan values never overwrite known data; address and reachability are always taken.
		if (!StringUtils.isNullOrEmpty(scanned.hostName))
			hostName = scanned.hostName;
		if (!StringUtils.isNullOrEmpty(scanned.sysDescription))
			sysDescription = scanned.sysDescription;
		isReachable = scanned.isReachable;
		// The device counts as scanned again.
		trackingWarningFlags &= ~TrackingWarningFlags.NotScanned.getValue();
	}

	/** Takes all data read by a scan of the same device, including the supplies found. */
	public void updateScannedData(NetworkDevice scanned)
	{
		updateScannedDataShort(scanned);
		if (!StringUtils.isNullOrEmpty(scanned.macAddress))
			macAddress = scanned.macAddress;
		if (!StringUtils.isNullOrEmpty(scanned.manufacturer))
			manufacturer = scanned.manufacturer;
		if (!StringUtils.isNullOrEmpty(scanned.model))
			model = scanned.model;
		// A name already given is kept.
		if (StringUtils.isNullOrEmpty(name))
			name = scanned.name;
		deviceType = scanned.deviceType;
		// A scan without print data leaves the local print data untouched.
		if (scanned.printDevice == null)
			return;
		if (printDevice == null)
			initPrintDevice();
		// The serial number is always taken, even when null.
		printDevice.serialNo = scanned.printDevice.serialNo;
		for (Toner toner : scanned.printDevice.toners)
			if (printDevice.toners.getByIndex(toner.tonerIndex) == null)
			{
				toner.deviceId = deviceId;
				printDevice.toners.add(toner);
			}
		// Links the added supplies to this device.
		setParent(this);
	}

	/** Removes supplies that are listed twice with the same index and description, keeping the first. */
	public void removeDuplicateSupplies()
	{
		if (printDevice == null)
			return;
		List<String> seen = new ArrayList<String>();
		for (Iterator<Toner> it = printDevice.toners.iterator(); it.hasNext();)
		{
			Toner toner = it.next();
			// The key is index and description; the same index with another description is kept.
			if (seen.contains(toner.tonerIndex + "|" + toner.tonerDescription))
				it.remove();
			else
				seen.add(toner.tonerIndex + "|" + toner.tonerDescription);
		}
	}

	/** Assigns the matching supply part of this model to a supply. */
	public void reassignPart(Toner toner) throws Exception
	{
		SupplyPartList parts = AgentManager.getInstance().getDeviceHandler(agentId).getSupplyParts();
		SupplyPart part = parts.getByToner(manufacturer, model, toner);
		// Without a match partId is cleared and nullPart set.
		toner.partId = part == null ? null : part.partId;
		toner.nullPart = part == null;
	}

	public void reassignParts() throws Exception
	{
		if (printDevice != null)
			for (Toner toner : printDevice.toners)
				reassignPart(toner);
	}

	/**
	 * A copy of this device for the sync; the print data is copied without its history lists
	 * (they are filled from the store for the changes since lastSync).
	 */
	public NetworkDevice cloneForSync(boolean forced, boolean withSupplies, ObjectChangesList changes, Timestamp lastSync)
	{
		NetworkDevice clone = new NetworkDevice();
		clone.copyFieldsFrom(this);
		if (printDevice != null)
		{
			// copyFieldsFrom shared the print data; it is replaced so the sync copy never changes
			// this device's lists.
			clone.printDevice = printDevice.cloneEmpty(withSupplies);
			// The copy is linked to the clone, not to this device.
			clone.setParent(clone);
		}
		return clone;
	}
}
