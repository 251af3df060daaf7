/*
 * Runs against a real broker. Setup probes the port, connects AmqConnection and opens a channel;
 * the test registers SupplyConsumer with an AmqMultiXmlDispatcher on the widget queue and
 * publishes one AmqSupplyWidgetData as XML; teardown deletes the three per-agent queues before
 * closing.
 */
package components.common.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

import components.base.mapper.XMLMapper;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Widget data published to the agent's widget queue reaches the consumer's handler; a handler answering false
 * gets the message again. Needs a broker on 127.0.0.1:5672 (skipped otherwise).
 */
class AmqConsumerTest
{
	/** records the deliveries; answers false to the first one */
	static class SupplyConsumer extends AmqMultiXmlConsumer<AmqSupplyWidgetData>
	{
		/**
		 * Deliveries arrive on the client's consumer thread while the test thread reads these
		 * lists, hence the copy-on-write lists; the latch opens after two deliveries.
		 */
		final List<AmqSupplyWidgetData> received = new CopyOnWriteArrayList<>();
		final List<Boolean> redelivered = new CopyOnWriteArrayList<>();
		final CountDownLatch latch = new CountDownLatch(2);

		SupplyConsumer()
		{
			super("agentT", "D1");
		}

		@Override
		public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, Object data)
		{
			received.add((AmqSupplyWidgetData) data);
			redelivered.add(envelope.isRedeliver());
			latch.countDown();
			// The first call sees size 1 and answers false; the second sees 2 and answers true.
			return received.size() > 1;
		}
	}

	/**
	 * A per-run agent id keeps queue names such as D1_agentT…_widget apart from those of earlier
	 * runs.
	 */
	private final String agentId = "agentT" + System.nanoTime();
	private final AmqConnection connection = new AmqConnection();

	@BeforeEach
	void connect() throws Exception
	{
		try (Socket s = new Socket())
		{
			// The one-second connect timeout keeps the probe short when no broker listens.
			s.connect(new InetSocketAddress("127.0.0.1", 5672), 1000);
		}
		catch (Exception e)
		{
			Assumptions.abort("no Rabbit MQ broker on 127.0.0.1:5672");
		}
		connection.connect(new AmqConfig(), agentId, "Agent", "D1", "test");
		connection.openChannel();
	}

	@AfterEach
	void disconnect() throws Exception
	{
		// Queues are deleted only while the channel is open, but disconnect runs either way.
		if (connection.isChannelOpen())
		{
			for (String suffix : new String[] { "_widget", "_rpc", "_ticket" })
			{
				connection.getChannel().queueDelete("D1_" + agentId + suffix);
			}
			connection.closeChannel();
		}
		connection.disconnect();
	}

	@Test
	void supplyDataReachesHandlerAndComesBackAfterFalse() throws Exception
	{
		String queue = "D1_" + agentId + "_widget";
		SupplyConsumer consumer = new SupplyConsumer();
		AmqMultiXmlDispatcher dispatcher = new AmqMultiXmlDispatcher(connection.getChannel(), agentId, "D1");
		dispatcher.addConsumer(consumer);
		// With auto-acknowledge off, acknowledging is left to the dispatcher; the queue name also
		// serves as the consumer tag.
		connection.getChannel().basicConsume(queue, false, queue, dispatcher);

		AmqSupplyWidgetData data = new AmqSupplyWidgetData();
		data.deviceId = "dev1";
		data.tonerId = "t1";
		data.tonerStatusMessageShort = "low";
		data.tonerStatusValue = 3;
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		XMLMapper.toXMLStream(data, xml);
		// The default exchange with the queue name as routing key delivers straight to that queue.
		connection.getChannel().basicPublish("", queue, null, xml.toByteArray());

		assertTrue(consumer.latch.await(10, TimeUnit.SECONDS));
		// The first delivery is fresh, the second is the redelivery that followed the false
		// answer.
		assertEquals(List.of(false, true), consumer.redelivered);
		// The redelivered copy must still carry every field through the XML mapping.
		AmqSupplyWidgetData got = consumer.received.get(1);
		assertEquals("dev1", got.deviceId);
		assertEquals("t1", got.tonerId);
		assertEquals("low", got.tonerStatusMessageShort);
		assertEquals(3, got.tonerStatusValue);
	}
}
