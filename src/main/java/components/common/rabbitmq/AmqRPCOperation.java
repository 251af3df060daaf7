package components.common.rabbitmq;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Remote operation to run on a device.
 */
@XmlRootElement
public class AmqRPCOperation
{
	/**
	 * The JAXB default root name "amqRPCOperation" selects this class in AmqMultiXmlDispatcher,
	 * case ignored.
	 */
	public String deviceId;
	public String deviceSerial;
}
