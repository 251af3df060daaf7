package components.base.error;

import components.base.exceptions.ExceptionUtils;
import components.base.log.LogManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central handling of exceptions: writes them to the application log.
 */
public class ErrorHandler
{
	/** the log manager errors are written to */
	public static LogManager logger = LogManager.logger;

	/** logs the exception with its stack trace to the main log */
	public static void handleException(Exception e)
	{
		handleException(null, e, true);
	}

	/** logs the exception with its stack trace to the given log (the main log if null) */
	public static void handleException(Logger log, Exception e)
	{
		handleException(log, e, true);
	}

	/**
	 * Logs the exception to the given log (the main log if null).
	 * @param stackTrace true to write the stack trace too, false for the message only
	 */
	public static void handleException(Logger log, Exception e, boolean stackTrace)
	{
		// A null log falls back to this class's logger, and to the global LogManager.logger if
		// that field was set to null.
		if (log == null) log = (logger != null ? logger : LogManager.logger).getLog();
		// Without a stack trace only the message is written. getMessage gives the class name when
		// the exception has no message.
		if (stackTrace) log.log(Level.SEVERE, ExceptionUtils.getMessage(e), e);
		else log.severe(ExceptionUtils.getMessage(e));
	}

	/** logs the exception with its stack trace to the given log */
	public static void logException(Logger log, Exception e)
	{
		handleException(log, e, true);
	}
}
