/*
 * Holds a device group's settings as public fields read by Jackson, with unknown properties
 * ignored, and decides whether a found device belongs to the group. setDefaults turns every unset
 * id into "-1" and restores a missing contract. isIpRangeMatch passes an address to the group's
 * range list. isManufacturerMatch tests a manufacturer text against the group's comma separated
 * names.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.core.device.enums.FetchTypes;
import components.core.device.list.IpRangeList;

/**
 * A group of devices: the settings its devices inherit (recipients, thresholds, notifications, contract),
 * and the IP ranges and manufacturers that assign found devices to it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceGroup extends DeviceObject
{
	public String groupId;
	public String groupName;
	public String agentId;
	public String contactId;
	public String assignManufacturer;
	public boolean autoAssign;
	/**
	 * Unlike the other flags, which start false, re-assigning starts allowed.
	 */
	public boolean allowReAssign = true;
	public boolean autoScan;
	public boolean autoScanLocalAgent;
	public int noOfDevices;
	public String managerGroupId;
	public String supplyGroupId;
	public String serviceGroupId;
	public String counterNotificationRecipientGroupId;
	public String counterClearingRecipientGroupId;
	public String snmpConfigId;
	public String alertSetId;
	public String tonerOrderThresholdId;
	public String tonerOrderPackThresholdId;
	public String tonerChangeThresholdId;
	/**
	 * Both fetch settings start at the FetchTypes system default value, not at 0.
	 */
	public int fetchColorLevelCounters = FetchTypes.systemDefault.getValue();
	public int fetchExtendedCounters = FetchTypes.systemDefault.getValue();
	public boolean doSuppliesOrdering;
	public boolean doSuppliesPackOrdering;
	public boolean doSuppliesOrderNotification;
	public boolean doSuppliesNotification;
	public boolean doSuppliesChangeNotification;
	public boolean doSuppliesChangeRequests;
	public boolean doCounterNotification;
	public boolean doCounterClearing;
	public boolean doContingentNotification;
	public boolean doContingentWarning;
	public boolean doContingentClearingNotification;
	public boolean doTicketNotification;
	public boolean doTrayLevelNotification;
	public Contract contract = new Contract();
	public IpRangeList ipRanges = new IpRangeList();

	public DeviceGroup()
	{
	}

	public DeviceGroup(String agentId)
	{
		this.agentId = agentId;
	}

	/** Settings of a new group: what it was not given from the system defaults ("-1"), an empty contract when it has none. */
	public void setDefaults()
	{
		managerGroupId = orDefault(managerGroupId);
		supplyGroupId = orDefault(supplyGroupId);
		serviceGroupId = orDefault(serviceGroupId);
		counterNotificationRecipientGroupId = orDefault(counterNotificationRecipientGroupId);
		counterClearingRecipientGroupId = orDefault(counterClearingRecipientGroupId);
		snmpConfigId = orDefault(snmpConfigId);
		alertSetId = orDefault(alertSetId);
		tonerOrderThresholdId = orDefault(tonerOrderThresholdId);
		tonerOrderPackThresholdId = orDefault(tonerOrderPackThresholdId);
		tonerChangeThresholdId = orDefault(tonerChangeThresholdId);
		// A contract set to null, for example by a JSON null, is replaced here, so callers can use
		// it after setDefaults.
		if (contract == null)
			contract = new Contract();
	}

	/**
	 * Null or empty ids become "-1" and any other id is kept, so "" gives "-1" and "7" stays "7".
	 */
	private static String orDefault(String id)
	{
		return StringUtils.isNullOrEmpty(id) ? "-1" : id;
	}

	public boolean hasIpRanges()
	{
		return !ipRanges.isEmpty();
	}

	public boolean isIpRangeMatch(String ipAddress)
	{
		return ipRanges.matches(ipAddress);
	}

	/** Whether the manufacturer contains one of the comma separated assign manufacturers (case ignored). */
	public boolean isManufacturerMatch(String manufacturer)
	{
		// With no names set, or no manufacturer given, nothing matches.
		if (StringUtils.isNullOrEmpty(assignManufacturer) || manufacturer == null)
			return false;
		// For assignManufacturer "HP,,Canon" and "Canon Inc.", the entries are "HP", "" and
		// "Canon". The empty entry is skipped because an empty string is contained in any text.
		// "CANON" is in "CANON INC.", so the result is true.
		for (String name : assignManufacturer.split(","))
			if (!name.trim().isEmpty() && manufacturer.toUpperCase().contains(name.trim().toUpperCase()))
				return true;
		return false;
	}
}
