/*
 * Both listener methods build the folder as tempPath plus "session_" and the session id, so
 * creation and cleanup find the same folder only while the two stay in step. The stored attribute
 * holds the absolute path, so later readers need not know tempPath.
 */
package components.core.backend;

import components.base.log.LogManager;
import components.core.interfaces.ISessionDataHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Gives each backend session its own temp folder (session attribute "sessionTemp") below the temp path and
 * deletes the folder and clears the session's cached data when the session ends.
 */
public class AgentSessionTracker implements HttpSessionListener
{
	public static final String SESSION_TEMP = "sessionTemp";

	private final String tempPath;
	private final ISessionDataHandler sessionData;

	public AgentSessionTracker(String tempPath, ISessionDataHandler sessionData)
	{
		this.tempPath = tempPath;
		this.sessionData = sessionData;
	}

	@Override
	public void sessionCreated(HttpSessionEvent se)
	{
		File dir = new File(tempPath, "session_" + se.getSession().getId());
		// Parent folders are created as needed, and an existing folder is simply reused.
		dir.mkdirs();
		se.getSession().setAttribute(SESSION_TEMP, dir.getAbsolutePath());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se)
	{
		String id = se.getSession().getId();
		// With no session data handler, only the folder is removed.
		if (sessionData != null) sessionData.getSessionCache(id).getCacheEntries().clear();
		Path dir = new File(tempPath, "session_" + id).toPath();
		if (!Files.exists(dir)) return;
		try (Stream<Path> files = Files.walk(dir))
		{
			// Reverse order puts deeper paths first, so for session_x/a/b.txt the file goes, then
			// a, then session_x, and each folder is empty when it is deleted.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		catch (IOException e)
		{
			// A failed walk is only logged, and the session still ends.
			LogManager.logger.getLog().warning("Cannot delete session folder " + dir + ": " + e);
		}
	}
}
