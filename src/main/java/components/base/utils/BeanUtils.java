package components.base.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies field values between beans by reflection.
 */
public class BeanUtils
{
	/** @return the instance fields (not static or final) of the class and its super classes */
	private static List<Field> fields(Class<?> cls)
	{
		List<Field> result = new ArrayList<>();
		// The walk stops below Object. A field redeclared in a subclass appears once for each
		// declaring class, subclass first.
		for (; cls != null && cls != Object.class; cls = cls.getSuperclass())
			for (Field f : cls.getDeclaredFields())
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0) result.add(f);
		return result;
	}

	/** copies all fields of source that target has too (target is of the source class or a sub class) */
	public static void copyObject(Object source, Object target) throws IllegalAccessException
	{
		copyObject(source, target, false);
	}

	/**
	 * Copies the fields of source that target has too (target is of the source class, a super or a sub class).
	 * @param ignoreNull true to leave the target field unchanged where the source value is null
	 */
	public static void copyObject(Object source, Object target, boolean ignoreNull) throws IllegalAccessException
	{
		for (Field f : fields(source.getClass()))
			if (f.getDeclaringClass().isInstance(target))
			{
				Object value = getProperty(source, f);
				// With ignoreNull false, a null source value overwrites the target. A primitive
				// field is never null, because get returns it boxed.
				if (value != null || !ignoreNull) setProperty(target, f, value);
			}
	}

	/**
	 * Copies the fields of source to the fields of the same name and a fitting type of target, whatever their
	 * classes.
	 * @param ignoreNull true to leave the target field unchanged where the source value is null
	 */
	public static void copyKnownProperties(Object source, Object target, boolean ignoreNull) throws IllegalAccessException, NoSuchFieldException
	{
		List<Field> targetFields = fields(target.getClass());
		for (Field f : fields(source.getClass()))
		{
			Object value = getProperty(source, f);
			if (value == null && ignoreNull) continue;
			for (Field t : targetFields)
				if (t.getName().equals(f.getName()) && (value == null ? !t.getType().isPrimitive() : wrap(t.getType()).isInstance(value)))
				{
					setProperty(target, t, value);
					break;
				}
		}
	}

	private static Class<?> wrap(Class<?> type)
	{
		if (!type.isPrimitive()) return type;
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == boolean.class) return Boolean.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		// char is the only primitive left here, since no field can be of type void.
		return Character.class;
	}

	/** @return the value of the field of the object, accessible or not */
	public static Object getProperty(Object object, Field field) throws IllegalAccessException
	{
		field.setAccessible(true);
		return field.get(object);
	}

	/** sets the field of the object, accessible or not */
	public static void setProperty(Object object, Field field, Object value) throws IllegalAccessException
	{
		field.setAccessible(true);
		field.set(object, value);
	}
}
