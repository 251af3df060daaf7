package components.common.notifications;

/**
 * Kinds of notifications kept in the notification queue.
 */
public enum NotificationTypes
{
	counter(1, "Counter"),
	suppliesLevel(2, "Supplies level"),
	suppliesOrder(3, "Supplies order"),
	suppliesChange(4, "Supplies change"),
	alert(5, "Alert"),
	contingent(6, "Contingent"),
	contingentClearing(7, "Contingent clearing"),
	contingentWarning(8, "Contingent warning"),
	counterClearing(9, "Counter clearing"),
	mibWalk(10, "MIB walk"),
	suppliesChangeRequest(11, "Supplies change request"),
	suppliesOrdered(12, "Supplies ordered"),
	ticket(13, "Ticket"),
	service(14, "Service"),
	newDeviceNotification(15, "New device"),
	eventNotification(16, "Event"),
	trayLevelNotification(17, "Tray level"),
	syncData(18, "Sync data");

	private final int value;
	private final String displayValue;

	NotificationTypes(int value, String displayValue)
	{
		this.value = value;
		this.displayValue = displayValue;
	}

	public int getValue()
	{
		return value;
	}

	public String getDisplayValue()
	{
		return displayValue;
	}

	/** The entry with the given value, null when none. */
	public static NotificationTypes get(int value)
	{
		for (NotificationTypes e : values())
			if (e.value == value)
				return e;
		return null;
	}
}
