package components.common.log;

import java.util.Collections;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * JUL log manager of the service (set with -Djava.util.logging.manager): the JVM shutdown hook calls reset(),
 * which here only flushes the handlers instead of closing them, so the service can log until it has stopped.
 */
public class MyLogManager extends LogManager
{
	@Override
	public void reset()
	{
		// Outside shutdown, reset works as usual, for example when the configuration is read
		// again.
		if (!isShuttingDown())
		{
			super.reset();
			return;
		}
		// Collections.list copies the names before looping.
		for (String name : Collections.list(getLoggerNames()))
		{
			Logger logger = getLogger(name);
			// A logger whose name is still listed may already be gone, in which case getLogger
			// gives null.
			if (logger != null)
				for (Handler h : logger.getHandlers())
					h.flush();
		}
	}

	private static boolean isShuttingDown()
	{
		try
		{
			// Adding a hook throws IllegalStateException once shutdown has begun. The hook is
			// removed at once so the check leaves nothing behind.
			Thread hook = new Thread(() -> { });
			Runtime.getRuntime().addShutdownHook(hook);
			Runtime.getRuntime().removeShutdownHook(hook);
			return false;
		}
		catch (IllegalStateException e)
		{
			return true;
		}
	}
}
