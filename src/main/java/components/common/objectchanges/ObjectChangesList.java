package components.common.objectchanges;

import components.base.locking.ReadWriteLockList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A locked list of object changes.
 */
public class ObjectChangesList extends ReadWriteLockList<ObjectChange>
{
	private static final long serialVersionUID = 1L;

	/** @return the deletions of objects of the given type */
	public List<ObjectChange> getDeletions(String objectType)
	{
		List<ObjectChange> result = new ArrayList<>();
		// Collected under the read lock into a separate list, so callers can use the result
		// without the lock.
		getReadLock();
		try
		{
			for (ObjectChange c : this)
				if ("delete".equals(c.changeType) && objectType.equals(c.objectType)) result.add(c);
		}
		finally
		{
			releaseReadLock();
		}
		return result;
	}

	/** @return the latest change per field of the given object */
	public ObjectChangesList getMaxChanges(String objectId, String objectType)
	{
		return getMaxChanges(objectId, objectType, false);
	}

	/**
	 * @return the latest change (highest changeId) per field of the given object; with <code>renew</code> as new
	 *         copies (changeId 0, current timestamp) to record them again
	 */
	public ObjectChangesList getMaxChanges(String objectId, String objectType, boolean renew)
	{
		// Keeps fields in order of first appearance. All changes with a null fieldName share one
		// entry.
		Map<String, ObjectChange> latest = new LinkedHashMap<>();
		getReadLock();
		try
		{
			for (ObjectChange c : this)
			{
				if (!objectId.equals(c.objectId) || !objectType.equals(c.objectType)) continue;
				ObjectChange old = latest.get(c.fieldName);
				// The highest changeId wins and on equal ids the first one stays, e.g. ids 3, 7
				// and 5 for one field give 7.
				if (old == null || c.changeId > old.changeId) latest.put(c.fieldName, c);
			}
		}
		finally
		{
			releaseReadLock();
		}
		// Built after releasing the lock. Without renew, the entries are the same objects that
		// this list holds.
		ObjectChangesList result = new ObjectChangesList();
		for (ObjectChange c : latest.values())
			result.add(renew ? new ObjectChange(c.objectId, c.objectType, c.changeType, c.fieldName, c.fieldValue) : c);
		return result;
	}

	/** @return true if the list holds a change of an object of the given type */
	public boolean containsType(String objectType)
	{
		getReadLock();
		try
		{
			for (ObjectChange c : this)
				if (objectType.equals(c.objectType)) return true;
			return false;
		}
		finally
		{
			releaseReadLock();
		}
	}

	/** @return true if the list holds a change of the given field of an object of the given type */
	public boolean containsField(String objectType, String fieldName)
	{
		getReadLock();
		try
		{
			for (ObjectChange c : this)
				if (objectType.equals(c.objectType) && fieldName.equals(c.fieldName)) return true;
			return false;
		}
		finally
		{
			releaseReadLock();
		}
	}

	/**
	 * Merges an object received from the server (target) with the local one: the given fields changed locally
	 * (in localChanges) and not on the server (in remoteChanges) get the local value.
	 * @return true if a local value was kept
	 */
	public static boolean keepLocalChanges(Object target, Object local, Collection<Field> fields,
			ObjectChangesList localChanges, ObjectChangesList remoteChanges) throws IllegalAccessException
	{
		boolean kept = false;
		String type = target.getClass().getSimpleName();
		for (Field f : fields)
			if (localChanges != null && localChanges.containsField(type, f.getName())
					&& (remoteChanges == null || !remoteChanges.containsField(type, f.getName())))
			{
				// Lets private fields be copied too.
				f.setAccessible(true);
				f.set(target, f.get(local));
				kept = true;
			}
		return kept;
	}
}
