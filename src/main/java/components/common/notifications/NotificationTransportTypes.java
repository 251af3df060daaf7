/*
 * Lists the transports a notification can be sent by, each carrying a fixed integer code.
 */
package components.common.notifications;

/**
 * How a notification was sent.
 */
public enum NotificationTransportTypes
{
	/**
	 * Codes here start at 0, unlike NotificationTypes, whose codes start at 1.
	 */
	smtp(0),
	http(1),
	https(2);

	private final int value;

	NotificationTransportTypes(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
