package components.common.rabbitmq;

import components.base.utils.StringUtils;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;

/**
 * Connection and channel to a Rabbit MQ broker for one agent.
 * Opening the channel declares the agent's queues that the consumers read:
 * {@code <dealerNo>_<agentId>_widget}, {@code _rpc} and {@code _ticket}.
 */
public class AmqConnection
{
	/**
	 * Queue names are dealerNo + "_" + agentId + suffix, e.g. "12_A7_rpc" for dealer 12 and agent
	 * A7.
	 */
	private static final String[] queueSuffixes = { "_widget", "_rpc", "_ticket" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	protected AmqConfig config;
	protected Connection connection;
	protected Channel channel;
	protected String agentId;
	protected String dealerNo;

	/**
	 * Connects to the broker of the config.
	 * @param clientType kind of client (e.g. "Agent"), shown with the agent id as connection name
	 * @param version client version, sent as client property
	 */
	public void connect(AmqConfig config, String agentId, String clientType, String dealerNo, String version) throws Exception
	{
		this.config = config;
		this.agentId = agentId;
		this.dealerNo = dealerNo;

		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(config.getHostName());
		factory.setPort(config.getPort());
		factory.setVirtualHost(config.getVirtualHost());
		factory.setUsername(config.getUserName());
		factory.setPassword(config.getPassword());
		factory.getClientProperties().put("agentId", agentId); //$NON-NLS-1$
		// A missing dealer number or version is sent as empty text. agentId is sent as given.
		factory.getClientProperties().put("dealerNo", dealerNo == null ? "" : dealerNo); //$NON-NLS-1$ //$NON-NLS-2$
		factory.getClientProperties().put("version", version == null ? "" : version); //$NON-NLS-1$ //$NON-NLS-2$
		// The connection name shows in the broker, e.g. "Agent A7".
		connection = factory.newConnection(clientType + " " + agentId); //$NON-NLS-1$
	}

	public boolean isConnected()
	{
		return connection != null && connection.isOpen();
	}

	/** opens a channel and declares the agent's queues (durable) */
	public void openChannel() throws IOException
	{
		// Requires connect() first, since connection is null before that.
		channel = connection.createChannel();
		// Without a dealer number the channel is opened but no queues are declared.
		if (!StringUtils.isNullOrEmpty(dealerNo))
		{
			for (String suffix : queueSuffixes)
			{
				// Durable, not exclusive and not auto-deleted, so the queues outlive broker
				// restarts and disconnects. Declaring an existing queue with other flags fails on
				// the broker.
				channel.queueDeclare(dealerNo + "_" + agentId + suffix, true, false, false, null); //$NON-NLS-1$
			}
		}
	}

	public boolean isChannelOpen()
	{
		return channel != null && channel.isOpen();
	}

	public Channel getChannel()
	{
		return channel;
	}

	public AmqConfig getConfig()
	{
		return config;
	}

	/** stops the consumer with the given tag */
	public void channelCancel(String consumerTag) throws IOException
	{
		if (isChannelOpen())
		{
			channel.basicCancel(consumerTag);
		}
	}

	public void closeChannel() throws Exception
	{
		if (isChannelOpen())
		{
			channel.close();
		}
		// Reset even when close was skipped, so isChannelOpen() is false afterwards.
		channel = null;
	}

	public void disconnect() throws IOException
	{
		if (isConnected())
		{
			connection.close();
		}
		connection = null;
	}
}
