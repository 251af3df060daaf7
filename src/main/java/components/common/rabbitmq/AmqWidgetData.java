package components.common.rabbitmq;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of the widget messages for a device; kept in the widget message queue until sent.
 */
public class AmqWidgetData implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, so a week is 604,800,000 ms.
	 */
	private static final long dayMillis = 24L * 60 * 60 * 1000;

	public String deviceId;
	public String deviceSerial;
	/** creation time of the message */
	public Date timestamp = new Date();

	/** true when the message is older than a week and no longer worth sending */
	public boolean isTooOld()
	{
		return System.currentTimeMillis() - timestamp.getTime() > 7 * dayMillis;
	}

	/** true when the message is older than a day */
	public boolean is24hOld()
	{
		return System.currentTimeMillis() - timestamp.getTime() > dayMillis;
	}
}
