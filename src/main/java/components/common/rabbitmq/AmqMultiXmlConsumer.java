package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

/**
 * Handler of one kind of XML message (JAXB bean of type T) arriving through an {@link AmqMultiXmlDispatcher}.
 */
public abstract class AmqMultiXmlConsumer<T>
{
	protected String agentId;
	protected String dealerNo;
	protected final Class<?> dataClass;

	public AmqMultiXmlConsumer(String agentId, String dealerNo)
	{
		this.agentId = agentId;
		this.dealerNo = dealerNo;
		// The subclass must name T as a concrete class, e.g. extends
		// AmqMultiXmlConsumer<AmqTicketData>. The dispatcher matches messages by that class's
		// simple name.
		this.dataClass = AmqXmlConsumer.typeArgument(getClass(), AmqMultiXmlConsumer.class);
	}

	/** handles one message (an instance of T), returns false to have it delivered again */
	public abstract boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, Object data);

	public Class<?> getDataClass()
	{
		return dataClass;
	}
}
