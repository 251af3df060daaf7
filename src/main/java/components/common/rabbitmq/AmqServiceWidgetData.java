package components.common.rabbitmq;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Service status of a device sent by the service widget.
 */
@XmlRootElement
public class AmqServiceWidgetData extends AmqWidgetData
{
	/**
	 * Serializable through AmqWidgetData, so the widget message queue can hold it.
	 */
	private static final long serialVersionUID = 1L;

	public String serviceStatusMessageLong;
	public String serviceStatusMessageShort;
	public int serviceStatusValue;
}
