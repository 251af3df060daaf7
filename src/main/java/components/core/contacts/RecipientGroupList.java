package components.core.contacts;

/**
 * A list of recipient groups.
 */
public class RecipientGroupList extends SyncList<RecipientGroup, RecipientGroupList>
{
	private static final long serialVersionUID = 1L;

	public RecipientGroupList()
	{
		super("groupId");
	}

	/** @return the group with the name (ignoring case), null if there is none */
	public RecipientGroup getByNameCI(String name)
	{
		// The first match wins when names repeat. A null name never matches, since
		// equalsIgnoreCase(null) is false.
		for (RecipientGroup g : this)
			if (g.groupName != null && g.groupName.equalsIgnoreCase(name)) return g;
		return null;
	}
}
