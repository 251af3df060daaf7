package components.core.contacts;

import components.base.utils.StringUtils;
import components.common.contacts.ContactTypes;

import java.util.Comparator;
import java.util.function.Predicate;

/**
 * A list of recipients.
 */
public class RecipientList extends SyncList<Recipient, RecipientList>
{
	private static final long serialVersionUID = 1L;

	public RecipientList()
	{
		super("contactId");
	}

	/** @return the recipients passing the test */
	public RecipientList select(Predicate<Recipient> test)
	{
		// The result goes through SyncList.add, which gives an id to any selected recipient
		// lacking one, and so also to the original object.
		RecipientList result = new RecipientList();
		getReadLock();
		try
		{
			for (Recipient r : this)
				if (test.test(r)) result.add(r);
		}
		finally
		{
			releaseReadLock();
		}
		return result;
	}

	public RecipientList getByType(ContactTypes type)
	{
		return select(r -> r.contactType == type.getValue());
	}

	/** @return the recipient with the same mail address (ignoring case), else with the same name, or null */
	public Recipient findEqual(Recipient other)
	{
		// Matches by mail when the other has one. Otherwise fqName and name1 must both be equal,
		// case-sensitively.
		for (Recipient r : this)
			if (!StringUtils.isNullOrEmpty(other.mail) ? other.mail.equalsIgnoreCase(r.mail)
					: other.fqName().equals(r.fqName()) && other.name1.equals(r.name1))
				return r;
		return null;
	}

	/** sorts by contact type, then by name */
	public void sortByTypeName()
	{
		// Names are upper-cased so that case does not affect the order within a type.
		sort(Comparator.comparingInt((Recipient r) -> r.contactType).thenComparing(r -> r.fqName().toUpperCase()));
	}
}
