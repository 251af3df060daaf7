package components.common.mapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps store records to objects: each column of a result set row goes to the field of the same name
 * (case ignored), public or not, declared in the class or its superclasses.
 */
public class StoreMapper
{
	/** marks a class whose objects are read from and written to the store */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Entity
	{
	}

	/** @return the instance fields of the class and its superclasses by lower case name */
	public static Map<String, Field> getFields(Class<?> type)
	{
		Map<String, Field> fields = new HashMap<>();
		// Walks from the class up to, but not into, Object. Static and final fields are skipped,
		// since they cannot take a row value.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
					fields.putIfAbsent(f.getName().toLowerCase(), f);
		return fields;
	}

	/** copies the current row of the result set into the matching fields of the target */
	public static void mapFromResultSet(ResultSet rs, Object target) throws Exception
	{
		Map<String, Field> fields = getFields(target.getClass());
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++)
		{
			// The column label is used, so SQL aliases (AS name) select the field. Columns without
			// a matching field are skipped.
			Field f = fields.get(meta.getColumnLabel(i).toLowerCase());
			if (f == null) continue;
			f.setAccessible(true);
			Class<?> t = f.getType();
			Object v;
			// The primitive getters turn SQL NULL into 0 or false, so primitive fields never
			// receive null.
			if (t == int.class) v = rs.getInt(i);
			else if (t == long.class) v = rs.getLong(i);
			else if (t == double.class) v = rs.getDouble(i);
			else if (t == float.class) v = rs.getFloat(i);
			else if (t == boolean.class) v = rs.getBoolean(i);
			else if (t == String.class) v = rs.getString(i);
			else if (t == java.sql.Timestamp.class || t == java.util.Date.class) v = rs.getTimestamp(i);
			else if (t == java.sql.Date.class) v = rs.getDate(i);
			else if (t.isEnum())
			{
				String s = rs.getString(i);
				// Enums are stored by constant name. An unknown name makes valueOf throw, which
				// aborts the whole row.
				v = s == null ? null : Enum.valueOf(t.asSubclass(Enum.class), s);
			}
			else v = rs.getObject(i, t);
			f.set(target, v);
		}
	}
}
