package components.base.exceptions;

/**
 * An exception whose cause was already written to the log (or that needs no log entry, like a user error), so the
 * handlers that catch it only report it and do not log it again.
 */
public class LoggedException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** the result (e.g. HTTP response) code that caused the error, 0 if none */
	public int resultCode = 0;

	public LoggedException(String message)
	{
		super(message);
	}

	public LoggedException(String message, int resultCode)
	{
		super(message);
		this.resultCode = resultCode;
	}

	public LoggedException(Exception cause)
	{
		this(ExceptionUtils.getMessage(cause), cause);
	}

	public LoggedException(String message, Exception cause)
	{
		super(message, cause);
		// Wrapping a LoggedException keeps its resultCode, so a code set deep down reaches the
		// outermost wrapper.
		if (cause instanceof LoggedException) resultCode = ((LoggedException) cause).resultCode;
	}

	/** @return the message of the innermost cause, the own message if there is no cause */
	public String getNestedMessage()
	{
		Throwable t = this;
		while (t.getCause() != null && t.getCause() != t) t = t.getCause();
		return ExceptionUtils.getMessage(t);
	}
}
