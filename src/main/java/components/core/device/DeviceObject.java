package components.core.device;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import components.common.objectchanges.ObjectChangesList;

/**
 * Base of the device beans: the change time the store and the sync read, and a field copy.
 */
public abstract class DeviceObject
{
	public Timestamp recordTimestamp;

	/** Marks the object changed now. */
	public void updateTimestamp()
	{
		this.recordTimestamp = new Timestamp(System.currentTimeMillis());
	}

	/** Whether the object changed since the last sync (or a full sync is asked). */
	public boolean needsSync(boolean forced, ObjectChangesList changes, Timestamp lastSync)
	{
		// A missing sync time or change time always counts as changed.
		return forced || lastSync == null || recordTimestamp == null || recordTimestamp.after(lastSync);
	}

	/**
	 * Merges this object, received by the sync, with the local one: fields changed locally and not on the
	 * server keep the local value. Returns true when a local value was kept.
	 */
	public boolean syncPropertyChanges(DeviceObject local, ObjectChangesList localChanges, ObjectChangesList remoteChanges)
			throws IllegalAccessException
	{
		List<Field> fields = new ArrayList<Field>();
		// getFields gives public fields only, inherited ones included; static and final fields are
		// not data.
		for (Field field : getClass().getFields())
			if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()))
				fields.add(field);
		// Without a local object there is nothing to merge and no local value kept.
		return local != null && ObjectChangesList.keepLocalChanges(this, local, fields, localChanges, remoteChanges);
	}

	/** Copies all public instance fields of source (same class or a super class of this) into this object. */
	public void copyFieldsFrom(Object source)
	{
		try
		{
			for (Field field : source.getClass().getFields())
				if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getDeclaringClass().isInstance(this))
					field.set(this, field.get(source));
		}
		catch (IllegalAccessException e)
		{
			// Rethrown unchecked so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
