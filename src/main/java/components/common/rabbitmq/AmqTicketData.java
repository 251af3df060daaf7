package components.common.rabbitmq;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Ticket message concerning a device.
 */
@XmlRootElement
public class AmqTicketData
{
	/**
	 * The JAXB default root name "amqTicketData" selects this class in AmqMultiXmlDispatcher.
	 */
	public String deviceId;
	public String deviceSerial;
}
