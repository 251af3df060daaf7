package components.base.exceptions;

/**
 * Thrown when the database schema cannot be brought to the version the program needs.
 */
public class SchemaUpdateException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The cause may be null; it is returned by getCause().
	 */
	public SchemaUpdateException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
