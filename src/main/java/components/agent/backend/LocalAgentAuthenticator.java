package components.agent.backend;

import java.io.IOException;
import java.net.InetAddress;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.server.Authentication;

/**
 * Guards /localAgent/*: the local agent runs on the agent's own host, so only requests from this host are
 * let in, as the "service" role; all others are refused.
 */
public class LocalAgentAuthenticator implements Authenticator
{
	private static final String authMethod = "LOCALAGENT";

	@Override
	public void setConfiguration(AuthConfiguration configuration)
	{
		// nothing to configure: no login service is needed
	}

	@Override
	public String getAuthMethod()
	{
		return authMethod;
	}

	@Override
	public void prepareRequest(ServletRequest request)
	{
		// requests are used as they come
	}

	@Override
	public Authentication validateRequest(ServletRequest req, ServletResponse res, boolean mandatory) throws ServerAuthException
	{
		try
		{
			// getByName on a literal IP address does not perform a DNS lookup.
			if (InetAddress.getByName(((HttpServletRequest) req).getRemoteAddr()).isLoopbackAddress())
			{
				java.security.Principal principal = () -> "localAgent";
				Subject subject = new Subject();
				subject.getPrincipals().add(principal);
				// Not stored in the session, so every request is checked again.
				return new UserAuthentication(authMethod, new DefaultUserIdentity(subject, principal, new String[] { "service" }));
			}
			((HttpServletResponse) res).sendError(HttpServletResponse.SC_FORBIDDEN);
			// Tells Jetty the response has already been sent.
			return Authentication.SEND_FAILURE;
		}
		catch (IOException e)
		{
			// UnknownHostException from getByName is an IOException too, so it ends up here as
			// well.
			throw new ServerAuthException(e);
		}
	}

	@Override
	public boolean secureResponse(ServletRequest request, ServletResponse response, boolean mandatory, Authentication.User validatedUser)
	{
		return true;
	}
}
