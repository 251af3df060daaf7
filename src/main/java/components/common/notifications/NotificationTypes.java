package components.common.notifications;

/**
 * Kinds of notifications kept in the notification queue.
 */
public enum NotificationTypes
{
	/**
	 * Values start at 1 and are stored in notificationType, so keep them unchanged.
	 */
	counter(1),
	suppliesLevel(2),
	suppliesOrder(3),
	suppliesChange(4),
	alert(5),
	contingent(6),
	contingentClearing(7),
	contingentWarning(8),
	counterClearing(9),
	mibWalk(10),
	suppliesChangeRequest(11),
	suppliesOrdered(12),
	ticket(13),
	service(14),
	newDeviceNotification(15),
	eventNotification(16),
	trayLevelNotification(17),
	syncData(18);

	private final int value;

	NotificationTypes(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/** The entry with the given value, null when none. */
	public static NotificationTypes get(int value)
	{
		for (NotificationTypes e : values())
			if (e.value == value)
				return e;
		// Unlike MailStoreTypes.get, unknown values give null here, so callers must check.
		return null;
	}
}
