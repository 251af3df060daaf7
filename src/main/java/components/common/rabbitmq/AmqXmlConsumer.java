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
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Consumer of XML messages holding a JAXB bean of type T. The handler's answer acknowledges the
 * message (true) or puts it back into the queue once (false); unreadable messages are rejected.
 */
public abstract class AmqXmlConsumer<T> extends DefaultConsumer
{
	protected String agentId;
	protected String routingKey;
	protected final Class<?> dataClass;

	public AmqXmlConsumer(Channel channel, String agentId, String routingKey) throws Exception
	{
		super(channel);
		this.agentId = agentId;
		this.routingKey = routingKey;
		// Requires a subclass that names T as a concrete class.
		this.dataClass = typeArgument(getClass(), AmqXmlConsumer.class);
	}

	/** handles one message, returns false to have it delivered again */
	public abstract boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, T data);

	@SuppressWarnings("unchecked")
	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException
	{
		T data;
		try
		{
			// The cast holds because dataClass is T's raw class.
			data = (T) XMLMapper.fromXMLStream(new ByteArrayInputStream(body), dataClass);
		}
		catch (Exception e)
		{
			ErrorHandler.handleException(e);
			// Rejected without requeue, since a redelivered copy would fail to parse in the same
			// way.
			getChannel().basicReject(envelope.getDeliveryTag(), false);
			return;
		}
		answer(getChannel(), envelope, handleDelivery(envelope, properties, data));
	}

	/** acknowledges the message or puts it back once; refused again it is dropped (no endless redelivery) */
	static void answer(Channel channel, Envelope envelope, boolean handled) throws IOException
	{
		if (handled)
		{
			channel.basicAck(envelope.getDeliveryTag(), false);
		}
		else
		{
			// The broker sets isRedeliver when the message was delivered before, so this is a
			// second refusal.
			if (envelope.isRedeliver())
			{
				LogManager.logger.getLog().warning("Rabbit MQ message refused twice, dropped: " + envelope.getRoutingKey()); //$NON-NLS-1$
			}
			// Requeued only on the first refusal: refused once, it comes back; refused again, it
			// is dropped.
			channel.basicNack(envelope.getDeliveryTag(), false, !envelope.isRedeliver());
		}
	}

	/** the class that a subclass of base gives as its type argument */
	static Class<?> typeArgument(Class<?> cls, Class<?> base)
	{
		// cls must be a subclass of base. The loop walks up to the class that extends base
		// directly.
		while (cls.getSuperclass() != base)
		{
			cls = cls.getSuperclass();
		}
		Type type = ((ParameterizedType) cls.getGenericSuperclass()).getActualTypeArguments()[0];
		// A parameterized argument gives its raw class, e.g. List<String> gives List. A type
		// variable fails the cast.
		return (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
	}
}
