/*
 * Backs the Jetty form login. loadUserInfo looks the user name up among the logins of the current
 * agent's client, then its customer, and wraps the match in a KnownUser with the stored password
 * as credential. Jetty checks the entered password against that credential, and loadRoleInfo then
 * reads the roles from the same KnownUser.
 */
package components.agent.backend;

import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.common.backend.login.UserLogin;
import components.core.interfaces.IContactHandler;
import components.core.manager.ConfigManager;

import org.eclipse.jetty.security.AbstractLoginService;
import org.eclipse.jetty.util.security.Credential;

/**
 * Checks user name and password of the form login against the logins of the agent's client and customer.
 */
public class AgentLoginService extends AbstractLoginService
{
	/**
	 * The principal of a logged in user: it carries the login it was checked against.
	 */
	public static class KnownUser extends UserPrincipal
	{
		private static final long serialVersionUID = 1L;

		/**
		 * As a transient field the login is left out when the principal is serialized, so after
		 * deserialization getUser returns null.
		 */
		private transient UserLogin user;

		public KnownUser(String name, Credential credential, UserLogin user)
		{
			super(name, credential);
			this.user = user;
		}

		public UserLogin getUser()
		{
			return user;
		}
	}

	public AgentLoginService(String realmName, String hmacDigest)
	{
		setName(realmName);
	}

	@Override
	protected UserPrincipal loadUserInfo(String username)
	{
		try
		{
			IContactHandler contacts = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId());
			UserLogin login = contacts.getClient().logins.getByLogin(username);
			// A client login wins over a customer login of the same name.
			if (login == null)
				login = contacts.getCustomer().logins.getByLogin(username);
			// A login without a password yields no principal, so it can never pass the form login.
			if (login == null || login.userPassword == null)
				return null;
			return new KnownUser(username, Credential.getCredential(login.userPassword), login);
		}
		catch (Exception e)
		{
			// Any failure in the lookup is reported and treated like an unknown user.
			ErrorHandler.handleException(e);
			return null;
		}
	}

	@Override
	protected String[] loadRoleInfo(UserPrincipal user)
	{
		// The cast holds because loadUserInfo creates only KnownUser principals; manageConfig
		// alone decides whether the admin role is added.
		UserLogin login = ((KnownUser) user).getUser();
		return login.manageConfig ? new String[] { "user", "admin" } : new String[] { "user" };
	}
}
