package components.core.snmp;

import components.base.exceptions.LoggedException;

/**
 * A device address that does not resolve; logged when created.
 */
public class LoggedUnknownHostException extends LoggedException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The host is appended as given; null yields "Unknown host: null".
	 */
	public LoggedUnknownHostException(String host)
	{
		super("Unknown host: " + host);
	}
}
