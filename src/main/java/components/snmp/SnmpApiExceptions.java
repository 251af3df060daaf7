package components.snmp;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The last SNMP failure per device address, kept until a caller asks for it to explain an unreachable device.
 */
public class SnmpApiExceptions
{
	/**
	 * One entry per address; a newer failure replaces the older one.
	 */
	private static final ConcurrentHashMap<String, SnmpException> lastExceptions = new ConcurrentHashMap<>();

	/** remembers the failure of a request to address */
	public static void push(String address, SnmpException ex)
	{
		if (address != null && ex != null)
			lastExceptions.put(address, ex);
	}

	/** @return the last failure of address and forgets it, or null */
	public static SnmpException pop(String address)
	{
		// Removing it means a second call returns null until the next failure.
		return address == null ? null : lastExceptions.remove(address);
	}
}
