package components.base.error;

import components.base.exceptions.ExceptionUtils;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Collects the errors of one request: logs them and keeps their messages for the response.
 */
public class ErrorCollector
{
	private final LogManager logManager;
	private final List<String> errors = new ArrayList<>();

	/** the last error collected (wrapped in a LoggedException) */
	public LoggedException lastError;
	/** the message of the last error collected */
	public String lastMessage;

	public ErrorCollector(LogManager logManager)
	{
		// A null logManager makes handleException log through the global LogManager.logger.
		this.logManager = logManager;
	}

	/** collects and logs the exception */
	public void handleException(Exception e)
	{
		handleException(e, true);
	}

	/**
	 * Collects the exception.
	 * @param log true to write it to the log too (false for errors already logged)
	 */
	public void handleException(Exception e, boolean log)
	{
		if (log) (logManager != null ? logManager : LogManager.logger).getLog().log(Level.SEVERE, ExceptionUtils.getMessage(e), e);
		// A LoggedException is kept as it is so its resultCode survives. Any other exception is
		// wrapped.
		lastError = e instanceof LoggedException ? (LoggedException) e : new LoggedException(e);
		lastMessage = ExceptionUtils.getMessage(e);
		errors.add(lastMessage);
	}

	public boolean hasError()
	{
		return !errors.isEmpty();
	}

	/** @return the messages of all errors collected, oldest first */
	public List<String> getErrors()
	{
		// This is the live list, not a copy: callers see later additions and can change it.
		return errors;
	}
}
