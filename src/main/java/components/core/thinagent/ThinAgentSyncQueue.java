package components.core.thinagent;

import com.rabbitmq.client.AMQP;

import components.base.error.ErrorHandler;
import components.base.mapper.XMLMapper;
import components.common.rabbitmq.AmqConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Broker connection of a master agent for the thin agents: the dealer's exchange routes each package by agent id,
 * the master's own queue receives what the thin agents send it. Outgoing packages wait in a queue that a thread
 * publishes while the channel is open.
 */
public class ThinAgentSyncQueue extends AmqConnection
{
	/**
	 * Appended to the exchange name and to each master queue name.
	 */
	private static final String suffix = "_thinagent"; //$NON-NLS-1$
	private static final long retryMillis = 10000;

	private final String masterAgentId;
	private final Logger log;
	private final LinkedBlockingQueue<ThinAgentSyncData> messages = new LinkedBlockingQueue<>();
	private Thread sender = null;

	public ThinAgentSyncQueue(String dealerNo, String agentId, String masterAgentId, Logger log)
	{
		this.dealerNo = dealerNo;
		this.agentId = agentId;
		this.masterAgentId = masterAgentId;
		this.log = log != null ? log : Logger.getLogger(ThinAgentSyncQueue.class.getName());
	}

	private String getExchangeName()
	{
		return this.dealerNo + suffix;
	}

	/** @return the queue in which the master agent receives the packages of its thin agents */
	public String getMasterQueueName()
	{
		// Example: dealer "D1" and master "M1" give "D1_M1_thinagent".
		return this.dealerNo + "_" + this.masterAgentId + suffix; //$NON-NLS-1$
	}

	public void setupMasterExchange() throws IOException
	{
		// Durable direct exchange: a package reaches only the queues bound with exactly its
		// routing key, the agent id.
		getChannel().exchangeDeclare(getExchangeName(), "direct", true); //$NON-NLS-1$
	}

	public void setupMasterThinAgentAmq() throws IOException
	{
		// Durable, not exclusive and not auto-deleted, so packages wait here while the master
		// agent is not connected.
		getChannel().queueDeclare(getMasterQueueName(), true, false, false, null);
		// The master's id is the routing key, so packages whose targetAgentId is the master land
		// in this queue.
		getChannel().queueBind(getMasterQueueName(), getExchangeName(), this.masterAgentId);
	}

	/** Queues the package for its target agent */
	public void sendMessage(ThinAgentSyncData data)
	{
		// Never blocks, because the queue is unbounded. Nothing is published until
		// startMessageQueue has been called.
		this.messages.add(data);
	}

	/** Publishes one package to the exchange, routed to its target agent */
	protected void publish(ThinAgentSyncData data) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLMapper.toXMLStream(data, out);
		AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().messageId(data.packageId).contentType("application/xml") //$NON-NLS-1$
				.deliveryMode(2).build();
		getChannel().basicPublish(getExchangeName(), data.targetAgentId, props, out.toByteArray());
		this.log.fine("ThinAgent package " + data.packageId + " sent to agent: " + data.targetAgentId);
	}

	public synchronized void startMessageQueue()
	{
		// Only one sender thread runs at a time.
		if (this.sender != null)
			return;
		this.sender = new Thread(() -> {
			try
			{
				while (!Thread.currentThread().isInterrupted())
				{
					ThinAgentSyncData data = this.messages.take();
					// Holds the taken package and checks the channel every 10 s until it is open.
					while (!isChannelOpen())
						Thread.sleep(retryMillis);
					try
					{
						publish(data);
					}
					catch (IOException e)
					{
						ErrorHandler.handleException(this.log, e);
						// A failed package goes to the end of the queue, so later packages may be
						// published before it. It is retried after 10 s.
						this.messages.add(data);
						Thread.sleep(retryMillis);
					}
				}
			}
			catch (InterruptedException e)
			{
				// stopped
			}
		}, "ThinAgent sync queue"); //$NON-NLS-1$
		// The thread does not keep the JVM alive; packages still queued at exit are lost.
		this.sender.setDaemon(true);
		this.sender.start();
	}

	public synchronized void stopMessageQueue()
	{
		if (this.sender != null)
		{
			this.sender.interrupt();
			// The interrupt ends the loop at take or sleep. The queued packages stay, and a later
			// start sends them.
			this.sender = null;
		}
	}
}
