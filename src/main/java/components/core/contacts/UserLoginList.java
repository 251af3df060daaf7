package components.core.contacts;

import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;

/**
 * The user logins of a client or customer.
 */
public class UserLoginList extends SyncList<UserLogin, UserLoginList>
{
	private static final long serialVersionUID = 1L;

	public UserLoginList()
	{
		// Logins are keyed by userId; setCurrent matches the current logins through getById on
		// that id.
		super("userId");
	}

	/** @return the login with the user name (ignoring case), null if there is none */
	public UserLogin getByLogin(String login)
	{
		getReadLock();
		try
		{
			for (UserLogin l : this)
				if (l.userLogin != null && l.userLogin.equalsIgnoreCase(login)) return l;
			return null;
		}
		finally
		{
			releaseReadLock();
		}
	}

	/**
	 * Completes these logins (received from the GUI or the server) with the current ones: without logins they
	 * take the current logins, else a login without password keeps its current password.
	 */
	public void setCurrent(UserLoginList current)
	{
		// Merging the list with itself would change nothing, so it returns early.
		if (current == null || current == this) return;
		if (isEmpty())
		{
			// Only an empty list takes the current logins, and it takes them all.
			addAll(current);
			return;
		}
		for (UserLogin l : this)
		{
			UserLogin c = current.getById(l.userId);
			// A password given here is kept; the current one only fills a null or empty password
			// of the same user id.
			if (c != null && (StringUtils.isNullOrEmpty(l.userPassword))) l.userPassword = c.userPassword;
		}
	}
}
