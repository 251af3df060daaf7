/*
 * Resolves the logged-in user for a request and adds license and support state to it. getLogin
 * reads the Jetty user identity stored in the session and fetches the user again through the
 * agent's contact handler. It then fills the flags and dates from the license handler. The class
 * also supplies a random HMAC digest, made once per instance and read by the login service.
 */
package components.agent.backend;

import components.agent.manager.AgentManager;
import components.base.cipher.Utils;
import components.base.utils.RuntimeUtils;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.core.manager.ConfigManager;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Authentication;

public class AgentLogin implements IBackendLogin {

	protected boolean noLogin = false;
	/**
	 * When set, isFlat is true for every returned login.
	 */
	protected boolean allowBranding = false;

	/**
	 * 16 random bytes made once per instance and handed to the login service as a string.
	 */
	private byte[] hmacDigest = Utils.randomByteString(16);

	/**
	 * Returns null when the session holds no identity. getSession creates a session if the request
	 * has none.
	 */
	public UserLogin getLogin(HttpServletRequest request)throws InterruptedException {
		UserLogin result = null;
		Object identity = request.getSession().getAttribute("org.eclipse.jetty.security.UserIdentity");
		
		if (identity != null) {
			// The stored user is used only for its contactId and userId; the returned login is
			// always freshly looked up below.
			result = ((AgentLoginService.KnownUser) ((Authentication.User) identity).getUserIdentity().getUserPrincipal()).getUser();
		}

		// add flat and license status to current login
		if (result != null) {
			// Two fixed contact ids pick the source. The first looks the user up among the
			// client's logins by id. The second takes a clone of the client's admin login and
			// grants it every manage and view right. Any other contact is looked up among the
			// customer's logins.
			if (result.contactId.equals("11111111111111111111111111111111")) {
				result = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getClient().logins.getById(result.userId);
			} else if (result.contactId.equals("33333333333333333333333333333333")) {
									
					result = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getClient().logins.getByLogin("admin").clone();
					
					result.hideElements = false;
					result.manageAgents = true;
					result.manageConfig = true;
					result.manageDevices = true;
					result.manageNotifications = true;
					result.manageUsers = true;
					result.manageSupplies = true;
					result.autoManager = false;
					result.autoMonitor = false;
					result.monitorDevices = true;
					result.useServiceModule = true;
					result.viewStatistics = true;
					result.assignedAgents = "";
									
					
			} else {
				result = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getCustomer().logins.getById(result.userId);
			}

			// isFlat is true if the license allows flat use or branding is allowed. The "Out"
			// flags are the negation of hasLicense and hasSupport.
			result.isFlat = AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).isFlatEnabled() || isAllowBranding();
			result.canChangeNetwork = RuntimeUtils.getInstance().isRaspberry();
			
			result.isLicenseInvalid = AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getAgentLicenses().isInvalid();
			result.isSupportInvalid = AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getAgentLicenses().isSupportInvalid();
			result.isLicenseOut = AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).hasLicense()?false:true;
			result.isSupportOut = AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).hasSupport()?false:true;
			
			if (AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getSupportUntil() != null) {
				// Dates are written as day.month.year with two-digit day and month; when the
				// license handler returns none, the field is left unchanged.
				result.supportUntil = new SimpleDateFormat("dd.MM.yyyy").format(AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getSupportUntil());
			}

			if (AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getLicenseUntil() != null) {
				result.licenseUntil = new SimpleDateFormat("dd.MM.yyyy").format(AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getLicenseUntil());
			}
		}
		return result;
	}

	public boolean isNoLogin() {
		return noLogin;
	}

	public void setNoLogin(boolean noLogin) {
		this.noLogin = noLogin;
	}

	public void setAllowBranding(boolean allowBranding) {
		this.allowBranding = allowBranding;
	}

	public boolean isAllowBranding() {
		return allowBranding;
	}

	/**
	 * The bytes are decoded as ASCII. null is returned only if that charset is unsupported, and
	 * every Java platform must support it.
	 */
	@Override
	public String getHMACDigest() {

		try {
			return new String(hmacDigest, "ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
