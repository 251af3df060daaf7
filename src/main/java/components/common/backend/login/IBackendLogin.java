package components.common.backend.login;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves the logged in user of a backend request.
 */
public interface IBackendLogin
{
	/** @return the user of the request's session, null if not logged in */
	UserLogin getLogin(HttpServletRequest request) throws InterruptedException;

	/** @return the secret of this process used to sign login tokens */
	String getHMACDigest();

	/** @return true if the backend runs without login (-nologin) */
	boolean isNoLogin();

	void setNoLogin(boolean noLogin);

	/** @param allowBranding allow branding functions (-branding) */
	void setAllowBranding(boolean allowBranding);

	boolean isAllowBranding();
}
