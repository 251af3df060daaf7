package components.base.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers to turn exceptions into text.
 */
public class ExceptionUtils
{
	/** @return the printed stack trace of the exception */
	public static String getStackTrace(Exception e)
	{
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** @return the message of the exception, its class name if it has none */
	public static String getMessage(Throwable e)
	{
		// For example, a NullPointerException without a message yields
		// "java.lang.NullPointerException", so the result is never null.
		return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
	}
}
