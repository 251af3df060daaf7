package components.core.contacts;

import components.agent.interfaces.IAgentHandlers;
import components.base.locking.ReadWriteLockList;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.UUID;

/**
 * A locked list of synced records (contacts, groups, logins) identified by an id field: lookup by id, the
 * records to send to the server, the merge of received records, and export/import as a JSON file.
 */
public abstract class SyncList<T, L extends SyncList<T, L>> extends ReadWriteLockList<T>
{
	private static final long serialVersionUID = 1L;

	private final String idField;

	protected SyncList(String idField)
	{
		this.idField = idField;
	}

	/**
	 * getField finds public fields only (inherited ones included). A missing or non-public field
	 * becomes an IllegalStateException.
	 */
	private static Object field(Object item, String name, boolean set, Object value)
	{
		try
		{
			Field f = item.getClass().getField(name);
			if (set) f.set(item, value);
			return f.get(item);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	protected String idOf(T item)
	{
		// The id field must hold a String.
		return (String) field(item, idField, false, null);
	}

	/** @return true when the record must be sent: forced, changed since the last sync, or listed in changes */
	static boolean needsSync(String id, Timestamp recordTimestamp, boolean forced, ObjectChangesList changes, Timestamp lastSync)
	{
		// Never synced (lastSync null) or no record timestamp means the record is sent. after() is
		// strict, so a timestamp equal to lastSync does not count as changed.
		if (forced || lastSync == null || recordTimestamp == null || recordTimestamp.after(lastSync)) return true;
		// A record without an id never matches a listed change.
		if (changes != null)
			for (ObjectChange c : changes)
				if (id != null && id.equals(c.objectId)) return true;
		return false;
	}

	/** adds the item with a new id if it has none; an item already in the list is not added twice */
	@Override
	public boolean add(T item)
	{
		// contains() uses equals, so two distinct objects with the same id can both be added.
		if (contains(item)) return false;
		String id = idOf(item);
		// A new id is 32 hex characters, a UUID without its hyphens.
		if (StringUtils.isNullOrEmpty0(id)) field(item, idField, true, UUID.randomUUID().toString().replace("-", ""));
		return super.add(item);
	}

	public T getById(String id)
	{
		getReadLock();
		try
		{
			for (T item : this)
				if (idOf(item).equals(id)) return item;
			return null;
		}
		finally
		{
			releaseReadLock();
		}
	}

	public boolean removeById(String id)
	{
		T item = getById(id);
		// Returns false when no record has the id.
		return item != null && remove(item);
	}

	/** puts the record in place of the one with its id, or adds it */
	public void replace(T item)
	{
		// The new record takes the old one's position in the list.
		T old = getById(idOf(item));
		if (old == null) add(item);
		else set(indexOf(old), item);
	}

	@SuppressWarnings("unchecked")
	private L newList()
	{
		try
		{
			// Each concrete list needs a no-argument constructor, as the subclasses here have.
			return (L) getClass().getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** @return the records to send to the server */
	public L getUnsynced(boolean forced, ObjectChangesList changes, Timestamp lastSync)
	{
		L result = newList();
		getReadLock();
		try
		{
			for (T item : this)
				if (needsSync(idOf(item), (Timestamp) field(item, "recordTimestamp", false, null), forced, changes, lastSync))
					result.add(item);
		}
		finally
		{
			releaseReadLock();
		}
		return result;
	}

	/**
	 * Takes in the records received from the server (fields changed only locally keep the local value) and
	 * removes the records the server deleted.
	 * @return the received records
	 */
	public L Sync(L received, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers handlers)
			throws Exception
	{
		L result = newList();
		if (received != null)
			for (T r : received)
			{
				T local = getById(idOf(r));
				if (local != null)
					ObjectChangesList.keepLocalChanges(r, local, StoreMapper.getFields(r.getClass()).values(), localChanges, remoteChanges);
				replace(r);
				result.add(r);
			}
		// Deletions are looked up by the simple class name of the first element, so a
		// RecipientList asks for "Recipient". An empty list skips them.
		if (remoteChanges != null && !isEmpty())
			for (ObjectChange c : remoteChanges.getDeletions(get(0).getClass().getSimpleName()))
				removeById(c.objectId);
		return result;
	}

	/** exports the records to path as JSON */
	public void save(String path) throws Exception
	{
		// Writes to the file named after the list class, for example "locationList.json".
		JsonFile.save(this, path);
	}

	/** adds the records exported to path; @return false if there is no export */
	public boolean load(String path) throws Exception
	{
		File f = JsonFile.file(this, path);
		if (!f.isFile()) return false;
		// Appends to the current contents; the list is not cleared first.
		addAll(JsonFile.MAPPER.readValue(f, getClass()));
		return true;
	}
}
