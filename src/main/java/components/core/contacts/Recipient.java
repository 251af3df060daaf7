package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.mapper.StoreMapper;

/**
 * A person or mailbox that receives notifications; the flags say which kinds.
 */
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Recipient extends Contact
{
	public String name1 = "";
	public boolean receiveSuppliesOrders;
	public boolean receiveSuppliesOrderNotifications;
	public boolean receiveSuppliesNotifications;
	public boolean receiveSuppliesChanges;
	public boolean receiveSuppliesChangeRequests;
	public boolean receiveTrayLevelNotifications;
	public boolean receiveCounterNotifications;
	public boolean receiveCounterClearings;
	public boolean receiveContingentNotifications;
	public boolean receiveContingentWarnings;
	public boolean receiveEventNotifications;
	public boolean receiveNewDeviceNotifications;
	public boolean receiveTickets;

	/** sets the type and the notification kinds this type receives by default */
	public void setTypeDefaults(ContactTypes type)
	{
		// Overwrites every notification flag, including ones set earlier by setTypeFlags.
		contactType = type.getValue();
		setTypeDefaults();
	}

	/** sets the notification kinds of the contact type: suppliers get supply mails, managers the others */
	public void setTypeDefaults()
	{
		// Suppliers get orders, change requests, order and supply notifications and supply
		// changes, but no tickets. Managers get everything except orders and change requests. Any
		// other type gets tickets only.
		boolean supplier = contactType == ContactTypes.Supplier.getValue();
		boolean manager = contactType == ContactTypes.Manager.getValue();
		receiveSuppliesOrders = receiveSuppliesChangeRequests = supplier;
		receiveSuppliesOrderNotifications = receiveSuppliesNotifications = receiveSuppliesChanges = supplier || manager;
		receiveTrayLevelNotifications = receiveCounterNotifications = receiveCounterClearings = manager;
		receiveContingentNotifications = receiveContingentWarnings = receiveEventNotifications = manager;
		receiveNewDeviceNotifications = manager;
		receiveTickets = !supplier;
	}

	/**
	 * Sets the notification kinds from a string of 0 and 1, one digit per kind in the order: supplies orders,
	 * order notifications, supplies notifications, supplies changes, change requests, tray levels, counters,
	 * counter clearings, contingents, contingent warnings, events, new devices, tickets.
	 */
	public void setTypeFlags(String flags)
	{
		// The digit order must match the assignments below. Digits beyond the 13th are ignored.
		boolean[] f = new boolean[13];
		// A shorter string leaves the remaining kinds false, and any character other than '1'
		// means false: "101" enables supplies orders and supplies notifications only. A null
		// string throws.
		for (int i = 0; i < f.length && i < flags.length(); i++) f[i] = flags.charAt(i) == '1';
		receiveSuppliesOrders = f[0];
		receiveSuppliesOrderNotifications = f[1];
		receiveSuppliesNotifications = f[2];
		receiveSuppliesChanges = f[3];
		receiveSuppliesChangeRequests = f[4];
		receiveTrayLevelNotifications = f[5];
		receiveCounterNotifications = f[6];
		receiveCounterClearings = f[7];
		receiveContingentNotifications = f[8];
		receiveContingentWarnings = f[9];
		receiveEventNotifications = f[10];
		receiveNewDeviceNotifications = f[11];
		receiveTickets = f[12];
	}
}
