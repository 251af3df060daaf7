/*
 * Extends the Jetty form login so that, when the backend login is switched off, requests are
 * authenticated without a form. The session's stored authentication is reused, or a new one with
 * roles user and admin is built around a service UserLogin and stored in the session. With the
 * login switched on, every call goes to FormAuthenticator unchanged.
 */
package components.agent.backend;

import components.common.backend.login.UserLogin;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.authentication.FormAuthenticator;
import org.eclipse.jetty.security.authentication.SessionAuthentication;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;

/**
 * The form login of the backend. When the agent runs with -nologin, every session is logged in as the service
 * user (contactId 3333...), which AgentLogin turns into the admin login with all rights.
 */
public class AgentAuthenticator extends FormAuthenticator
{
	public static final String serviceContactId = "33333333333333333333333333333333";

	public AgentAuthenticator(String login, String error, boolean dispatch)
	{
		super(login, error, dispatch);
	}

	@Override
	public Authentication validateRequest(ServletRequest req, ServletResponse res, boolean mandatory) throws ServerAuthException
	{
		// The no-login flag is read on each request rather than once.
		if (!AgentBackendService.getInstance().backendLogin.isNoLogin())
			return super.validateRequest(req, res, mandatory);

		// getSession(true) creates a session if none exists, so the authentication can be kept for
		// later requests.
		HttpSession session = ((HttpServletRequest) req).getSession(true);
		Object current = session.getAttribute(SessionAuthentication.__J_AUTHENTICATED);
		// An authentication already in the session, including one from an earlier form login, is
		// returned as is, so the service identity is built at most once per session.
		if (current instanceof Authentication.User)
			return (Authentication.User) current;

		UserLogin service = new UserLogin();
		service.contactId = serviceContactId;
		service.userLogin = "service";
		// The credential is null because no password is checked; KnownUser carries the UserLogin
		// so later code can read it through getUser.
		AgentLoginService.KnownUser principal = new AgentLoginService.KnownUser(service.userLogin, null, service);
		Subject subject = new Subject();
		subject.getPrincipals().add(principal);
		UserIdentity identity = new DefaultUserIdentity(subject, principal, new String[] { "user", "admin" });
		SessionAuthentication authentication = new SessionAuthentication(getAuthMethod(), identity, null);
		// Stored under the attribute Jetty's SessionAuthentication uses, which is the attribute
		// the check above reads on the next request.
		session.setAttribute(SessionAuthentication.__J_AUTHENTICATED, authentication);
		return authentication;
	}
}
