/*
 * Each call sets the thread's language from the request, then chooses its answer by the request's
 * path info, fills a JSONResult and streams it as JSON. Any exception is passed to the error
 * handler and answered with HTTP 500 and its message. POST is handled exactly like GET.
 */
package components.core.backend.rest;

import components.common.backend.IBackendService;
import components.common.backend.JSONResult;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.core.backend.AgentLocalization;
import components.core.error.AgentErrorHandler;
import components.core.locale.ThreadLocalizer;

import java.io.IOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * /json/backend/*: the login state of the session (/login) and the logout (/logout).
 */
public class BackendJSON extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private final transient IBackendLogin backendLogin;

	public BackendJSON(IBackendLogin backendLogin, IBackendService backendService)
	{
		this.backendLogin = backendLogin;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		AgentLocalization.setupLocale(req);
		JSONResult<Object> result = new JSONResult<>(req, resp);
		try
		{
			// A request with no path info becomes "", which reaches the default branch and is
			// reported as an invalid call.
			String path = req.getPathInfo() == null ? "" : req.getPathInfo();
			switch (path)
			{
			case "/login":
				UserLogin login = backendLogin.getLogin(req);
				result.success = login != null;
				result.message = login != null ? "success" : "not logged in";
				if (login != null)
				{
					// The password is cleared on the copy, not on the login returned by getLogin,
					// before the copy goes into the result.
					UserLogin copy = login.clone();
					copy.userPassword = null; // the GUI gets no password
					result.addData(copy);
				}
				break;
			case "/logout":
				// Passing false means no new session is created just to be invalidated, so a
				// caller without a session still gets success.
				HttpSession session = req.getSession(false);
				if (session != null) session.invalidate();
				result.success = true;
				result.message = "success";
				break;
			default:
				// The localized text takes the path as its format argument, so a call to "/foo"
				// names "/foo", and success is left as JSONResult sets it.
				result.message = String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path);
			}
			result.stream2Json();
		}
		catch (Exception e)
		{
			AgentErrorHandler.handleException(e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		doGet(req, resp);
	}
}
