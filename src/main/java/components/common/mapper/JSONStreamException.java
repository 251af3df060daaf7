package components.common.mapper;

/**
 * Thrown when an object cannot be read from or written as JSON.
 */
public class JSONStreamException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * JSONMapper passes the caught Jackson exception as cause, which keeps its position and
	 * reason.
	 */
	public JSONStreamException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
