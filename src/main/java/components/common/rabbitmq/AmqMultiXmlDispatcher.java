package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * Consumer of a queue carrying several kinds of XML messages: each message goes to the added consumer whose
 * bean class is named by the root element (ignoring case). The consumer's answer acknowledges it (true) or puts
 * it back once (false); messages nobody reads are rejected.
 */
public class AmqMultiXmlDispatcher extends DefaultConsumer
{
	private static final XMLInputFactory inputFactory = XMLMapper.newInputFactory();

	static
	{
		// Messages are read without DTD processing, so no external entities or entity expansion
		// apply.
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
	}

	protected String agentId;
	protected String dealerNo;
	private final List<AmqMultiXmlConsumer<?>> consumers = new ArrayList<>();

	public AmqMultiXmlDispatcher(Channel channel, String agentId, String dealerNo)
	{
		super(channel);
		this.agentId = agentId;
		this.dealerNo = dealerNo;
	}

	public void addConsumer(AmqMultiXmlConsumer<?> consumer)
	{
		consumers.add(consumer);
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException
	{
		AmqMultiXmlConsumer<?> target = null;
		Object data = null;
		try
		{
			XMLStreamReader reader = inputFactory.createXMLStreamReader(new ByteArrayInputStream(body));
			// Only the root element is read here, to choose the consumer. XMLMapper then parses
			// the whole body again.
			reader.nextTag();
			String root = reader.getLocalName();
			reader.close();
			for (AmqMultiXmlConsumer<?> consumer : consumers)
			{
				// The first added consumer whose class matches wins, e.g. root "amqTicketData"
				// selects AmqTicketData.
				if (consumer.getDataClass().getSimpleName().equalsIgnoreCase(root))
				{
					data = XMLMapper.fromXMLStream(new ByteArrayInputStream(body), consumer.getDataClass());
					target = consumer;
					break;
				}
			}
			if (target == null)
			{
				LogManager.logger.getLog().warning("No consumer for Rabbit MQ message: " + root); //$NON-NLS-1$
			}
		}
		catch (Exception e)
		{
			// A parse failure leaves target null, even when only the second parse failed, so the
			// message is rejected below.
			ErrorHandler.handleException(e);
		}
		if (target != null)
		{
			// The handler runs outside the try, so its exceptions reach the Rabbit MQ client.
			AmqXmlConsumer.answer(getChannel(), envelope, target.handleDelivery(envelope, properties, data));
			return;
		}
		// Rejected without requeue: unknown or unreadable messages never come back.
		getChannel().basicReject(envelope.getDeliveryTag(), false);
	}
}
