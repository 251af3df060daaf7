package components.base.log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the loggers of the application. {@link #logger} is the instance in use; the core LogHandler extends this
 * class and attaches its file handlers by overriding {@link #createLogger(String)}.
 */
public class LogManager
{
	/** the log manager in use */
	public static LogManager logger = new LogManager();

	protected Logger log;
	/**
	 * Stays null until initLogSync runs. logAuth and logStdErr likewise stay null until their init
	 * methods run.
	 */
	protected Logger logSync;
	protected Logger logMail;
	protected Logger logScheduler;
	protected Logger logPerformance;
	protected Logger logAuth;
	protected Logger logStdErr;

	public LogManager()
	{
		// Subclass overrides of createLogger run here, inside the superclass constructor, before
		// the subclass's own fields are initialized.
		initLogs();
	}

	/** creates the loggers that are always present */
	protected void initLogs()
	{
		log = createLogger("agent");
		logMail = createLogger("mail");
		logScheduler = createLogger("scheduler");
		logPerformance = createLogger("performance");
	}

	/**
	 * Creates (or returns) the named logger.
	 * @param name the logger name, also used by subclasses as log file name
	 */
	protected Logger createLogger(String name)
	{
		// Logger.getLogger returns the same instance for the same name, so repeated calls share
		// their handlers.
		return Logger.getLogger(name);
	}

	public Logger getLog()
	{
		return log;
	}

	/** @return the sync logger, created on first use if {@link #initLogSync()} was not called */
	public Logger getLogSync()
	{
		if (logSync == null)
			initLogSync();
		return logSync;
	}

	public Logger getLogMail()
	{
		return logMail;
	}

	public Logger getLogScheduler()
	{
		return logScheduler;
	}

	public Logger getLogPerformance()
	{
		return logPerformance;
	}

	/** attaches the handler to the named logger (e.g. "netscan") */
	public void addLogHandler(String name, Handler handler)
	{
		Logger.getLogger(name).addHandler(handler);
	}

	/** detaches the handler from the named logger */
	public void removeLogHandler(String name, Handler handler)
	{
		Logger.getLogger(name).removeHandler(handler);
	}

	public void initLogSync()
	{
		logSync = createLogger("sync");
	}

	public void initLogAuth()
	{
		logAuth = createLogger("auth");
	}

	/** redirects System.err line by line into the stderr logger */
	public void initLogStdErr()
	{
		logStdErr = createLogger("stderr");
		final Logger target = logStdErr;
		// Kept so that output written while a line is being logged can bypass the redirect.
		final PrintStream original = System.err;
		Logger.getLogger("").getHandlers(); // lets the root console handler bind the original stderr first
		System.setErr(new PrintStream(new OutputStream()
		{
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();
			private boolean logging;

			@Override
			public synchronized void write(int b)
			{
				// Without this, a handler printing to System.err would re-enter the logger and
				// recurse.
				if (logging) original.write(b); // a handler writing to stderr itself
				else if (b != '\n') line.write(b);
				else
				{
					logging = true;
					try
					{
						// Bytes are gathered per line and decoded as UTF-8, matching the
						// PrintStream, and a trailing \r from CRLF is dropped. Text without a
						// final newline stays buffered.
						target.log(Level.SEVERE, line.toString(StandardCharsets.UTF_8).replaceAll("\r$", ""));
					}
					finally
					{
						logging = false;
						line.reset();
					}
				}
			}
		}, true, StandardCharsets.UTF_8));
	}
}
