package components.common.rabbitmq;

/**
 * Connection settings of a Rabbit MQ broker. The defaults point at a broker on this machine.
 */
public class AmqConfig
{
	private String hostName = "127.0.0.1";
	private int port = 5672;
	private String virtualHost = "/";
	private String userName = "guest";
	private String password = "guest";

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getVirtualHost()
	{
		return virtualHost;
	}

	public void setVirtualHost(String virtualHost)
	{
		this.virtualHost = virtualHost;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
}
