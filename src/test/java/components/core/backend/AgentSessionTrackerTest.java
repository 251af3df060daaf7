/*
 * Checks that AgentSessionTracker gives a new session its own folder under the given temporary
 * directory, stores that path in the sessionTemp attribute, and removes the folder with its
 * contents when the session ends.
 */
package components.core.backend;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentSessionTrackerTest
{
	@TempDir
	Path temp;

	/** a session that keeps its attributes in a map */
	private static HttpSession session(String id, Map<String, Object> attributes)
	{
		// Any method besides getId, setAttribute and getAttribute returns null, which throws
		// NullPointerException for methods with a primitive return type.
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> {
					switch (method.getName())
					{
					case "getId": return id;
					case "setAttribute": return attributes.put((String) args[0], args[1]);
					case "getAttribute": return attributes.get(args[0]);
					default: return null;
					}
				});
	}

	@Test
	void sessionGetsAndLosesItsTempFolder() throws Exception
	{
		AgentSessionTracker tracker = new AgentSessionTracker(temp.toString(), null);
		Map<String, Object> attributes = new HashMap<>();
		HttpSessionEvent event = new HttpSessionEvent(session("s1", attributes));

		tracker.sessionCreated(event);
		File folder = new File((String) attributes.get("sessionTemp"));
		assertTrue(folder.isDirectory());
		// A file inside makes the folder non-empty, so destroying the session must delete the
		// contents too.
		Files.write(folder.toPath().resolve("export.csv"), new byte[] { 1 });

		tracker.sessionDestroyed(event);
		assertFalse(folder.exists());
	}
}
