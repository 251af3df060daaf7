/*
 * Sets up java.util.logging loggers, each writing to its own set of rotating files under the
 * configured log path. The constructor creates the directory before it creates the loggers. The
 * scheduler, thin-agent and tray-level loggers open with their init method and release their
 * handlers with the matching close method.
 */
package components.core.handler;

import components.base.log.LogManager;
import components.core.configuration.SystemConfig;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The agent's log manager: every logger writes to its own rotating file (name.log) in the log files path.
 */
public class LogHandler extends LogManager
{
	/**
	 * Each file rotates after 5 MiB and five generations are kept (name0.log to name4.log), which
	 * caps each logger at about 25 MiB.
	 */
	private static final int LIMIT = 5 * 1024 * 1024, COUNT = 5;

	private String logPath;

	public Logger logSnmp;
	public Logger logScan;
	public Logger logLocalAgent;
	public Logger logThinAgent;
	public Logger logTrayLevels;

	public LogHandler(SystemConfig systemConfig)
	{
		logPath = systemConfig.getLogFilesPath();
		new File(logPath).mkdirs();
		initLogs();
		logSnmp = createLogger("snmp");
		logScan = createLogger("netscan");
		logLocalAgent = createLogger("localagent");
	}

	/** @return the given log manager as LogHandler */
	public static LogHandler getHandler(LogManager manager)
	{
		return (LogHandler) manager;
	}

	@Override
	protected Logger createLogger(String name)
	{
		Logger logger = Logger.getLogger(name);
		// Without a log path the logger comes back with no file handler.
		if (logPath == null) return logger;
		// Logger.getLogger returns a shared instance, so this check keeps a repeated create from
		// attaching a second file.
		for (Handler h : logger.getHandlers())
			if (h instanceof FileHandler) return logger;
		try
		{
			FileHandler fh = new FileHandler(logPath + "/" + name + "%g.log", LIMIT, COUNT, true);
			fh.setFormatter(new SimpleFormatter());
			logger.addHandler(fh);
			// Only the "agent" logger also passes records to its parent handlers; the others write
			// to their file only.
			logger.setUseParentHandlers(name.equals("agent"));
		}
		catch (Exception e)
		{
			// If the file can't be opened, the logger is still returned, just without file output.
			Logger.getLogger("agent").warning("Cannot open log file for " + name + ": " + e);
		}
		return logger;
	}

	private static void close(Logger logger)
	{
		if (logger == null) return;
		for (Handler h : logger.getHandlers())
		{
			// Removes and closes every handler, not only the file handlers.
			logger.removeHandler(h);
			h.close();
		}
	}

	public void initLogScheduler()
	{
		logScheduler = createLogger("scheduler");
	}

	public void closeLogScheduler()
	{
		close(logScheduler);
	}

	public void initLogThinAgent()
	{
		logThinAgent = createLogger("thinagent");
	}

	public void closeLogThinAgent()
	{
		close(logThinAgent);
	}

	public void initLogTrayLevels()
	{
		logTrayLevels = createLogger("traylevels");
	}

	public void closeLogTrayLevels()
	{
		close(logTrayLevels);
	}
}
