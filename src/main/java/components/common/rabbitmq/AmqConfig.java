package components.common.rabbitmq;

/**
 * Connection settings of a Rabbit MQ broker. The defaults point at a broker on this machine.
 */
public class AmqConfig
{
	/**
	 * Defaults are a broker on this machine at the standard AMQP port 5672 with the guest account.
	 */
	private String hostName = "127.0.0.1";
	private int port = 5672;
	private String virtualHost = "/";
	private String userName = "guest";
	private String password = "guest";

	public String getHostName()
	{
		return hostName;
	}

	public int getPort()
	{
		return port;
	}

	public String getVirtualHost()
	{
		return virtualHost;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPassword()
	{
		return password;
	}

}
