package components.common.rabbitmq;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Status of a supply (toner) of a device sent by the supply widget.
 */
@XmlRootElement
public class AmqSupplyWidgetData extends AmqWidgetData
{
	/**
	 * Serializable through AmqWidgetData, so the widget message queue can hold it.
	 */
	private static final long serialVersionUID = 1L;

	public String tonerId;
	public String tonerStatusMessageLong;
	public String tonerStatusMessageShort;
	public int tonerStatusValue;
}
