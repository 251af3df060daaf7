package components.core.device.list;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockList;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.DeviceObject;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;


/**
 * Base of the device lists: a list guarded by a read/write lock, with the owner object (parent)
 * and the REST helpers for filtering and sorting by public field names.
 */
public class LockList<T> extends ReadWriteLockList<T>
{
	private static final long serialVersionUID = 1L;

	/** The object owning this list (a device, a supply), not mapped. */
	@JsonIgnore
	public transient Object parent;

	/** Adds the entries of this list that pass the test to target and returns target. */
	protected <L extends List<T>> L select(L target, Predicate<T> test)
	{
		// The lock is released in finally, so a test that throws does not leave it held.
		getReadLock();
		try
		{
			for (T item : this)
				if (test.test(item))
					target.add(item);
		}
		finally
		{
			releaseReadLock();
		}
		return target;
	}

	/** The first entry that passes the test, null when none. */
	protected T find(Predicate<T> test)
	{
		getReadLock();
		try
		{
			// Returning from inside try still runs the finally block that releases the lock.
			for (T item : this)
				if (test.test(item))
					return item;
		}
		finally
		{
			releaseReadLock();
		}
		return null;
	}

	/**
	 * Adds to target the entries matching all filters (property name to value): text values match when they
	 * contain the filter value (ignoring case), other values when equal as text; "none" matches entries without a value.
	 */
	protected <L extends List<T>> L filterInto(L target, Map<String, ?> filters)
	{
		return select(target, item -> {
			for (Map.Entry<String, ?> filter : filters.entrySet())
			{
				Object value = getProperty(item, filter.getKey());
				// A null filter value becomes "", which matches a null value and every text value,
				// but a non-text value only when its text is empty.
				String wanted = filter.getValue() == null ? "" : filter.getValue().toString();
				// Example: "mod" matches the text "Model X", a number 12 needs the filter "12",
				// and "none" matches null or empty text.
				if ("none".equalsIgnoreCase(wanted) ? value != null && !value.toString().isEmpty()
						: value == null ? !wanted.isEmpty()
						: value instanceof String ? !((String) value).toUpperCase().contains(wanted.toUpperCase()) : !value.toString().equalsIgnoreCase(wanted))
					return false;
			}
			return true;
		});
	}

	/** Sorts this list by the given properties (property name to ASC or DESC), first property first. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sortBy(Map<String, String> sorts)
	{
		Comparator<T> result = null;
		// The map's iteration order sets the sort priority, so the map must keep insertion order
		// for the first property to come first.
		for (Map.Entry<String, String> sort : sorts.entrySet())
		{
			// Text is upper-cased, so the sort ignores case; a value that is not Comparable throws
			// ClassCastException.
			Comparator<T> next = Comparator.comparing(item -> {
				Object value = getProperty(item, sort.getKey());
				return (Comparable) (value instanceof String ? ((String) value).toUpperCase() : value);
			}, Comparator.nullsFirst(Comparator.naturalOrder()));
			// Reversing this key's comparator also moves its nulls to the end.
			if ("DESC".equalsIgnoreCase(sort.getValue()))
				next = next.reversed();
			result = result == null ? next : result.thenComparing(next);
		}
		// An empty map leaves the order unchanged.
		if (result != null)
			sort(result);
	}

	/** The value of the public field name (ignoring case) of item, null when it has none. */
	protected Object getProperty(T item, String name)
	{
		return fieldValue(item, name);
	}

	/**
	 * Merges an object received by the sync into the local one (null for a new object): fields changed locally
	 * and not on the server keep the local value. Returns the object to keep.
	 */
	protected static <O extends DeviceObject> O merge(O received, O local, ObjectChangesList localChanges, ObjectChangesList remoteChanges)
			throws IllegalAccessException
	{
		// A new object is kept exactly as received.
		if (local == null)
			return received;
		// The received object is adjusted first and then copied into local, so the result lands in
		// the instance that existing references already hold.
		received.syncPropertyChanges(local, localChanges, remoteChanges);
		local.copyFieldsFrom(received);
		return local;
	}

	/** The entries changed since the last sync (all when forced). */
	protected <L extends List<T>> L unsynced(L target, boolean forced, ObjectChangesList changes, Timestamp lastSync)
	{
		// Entries must be DeviceObject, or the cast throws.
		return select(target, item -> ((DeviceObject) item).needsSync(forced, changes, lastSync));
	}

	/** Whether a local change of the object is waiting to be sent (it wins over the received state). */
	public static boolean changedLocally(String objectId, ObjectChangesList changes)
	{
		if (changes == null || objectId == null)
			return false;
		// The changes list has its own lock, separate from this list's lock.
		changes.getReadLock();
		try
		{
			for (ObjectChange change : changes)
				if (objectId.equals(change.objectId))
					return true;
			return false;
		}
		finally
		{
			changes.releaseReadLock();
		}
	}

	static Object fieldValue(Object item, String name)
	{
		if (item == null)
			return null;
		// Only public fields, inherited ones included, are seen; the first name match ignoring
		// case wins, and an unknown name gives null.
		for (Field field : item.getClass().getFields())
			if (field.getName().equalsIgnoreCase(name))
				try
				{
					return field.get(item);
				}
				catch (IllegalAccessException e)
				{
					return null;
				}
		return null;
	}
}
