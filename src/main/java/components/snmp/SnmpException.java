package components.snmp;

/**
 * An SNMP request that failed: no answer (timeout) or an error status of the device.
 */
public class SnmpException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final boolean ignore;

	/**
	 * @param message what failed
	 * @param ignore true when the device refused the request (retrying will not help), false when it did not answer
	 */
	public SnmpException(String message, boolean ignore)
	{
		super(message);
		// True for an error status of the device, false for a timeout or an I/O failure.
		this.ignore = ignore;
	}

	/** @return true when the device refused the request, so a retry is useless */
	public boolean getIgnore()
	{
		return this.ignore;
	}
}
