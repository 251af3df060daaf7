package components.common.templates;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * A template that also reads files: the header row names the columns, each further row gives the fields (matched
 * by name) their values, which {@link #getFieldValues(Object, String)} writes into objects.
 */
public abstract class FieldReader extends FieldRenderer
{
	protected List<String> header;
	protected int line;

	/** the next row of the input as texts, null at its end */
	protected abstract List<String> readRow() throws IOException;

	/** reads the header row */
	public void readHeader() throws IOException
	{
		header = readRow();
		// The header is row 1, so the first data row is 2.
		line = 1;
	}

	/** reads the next row into the field values, false at the end of the input */
	public boolean readLine() throws IOException
	{
		List<String> row = readRow();
		if (row == null)
		{
			return false;
		}
		line++;
		for (RenderField f : fields)
		{
			int column = columnOf(f.name);
			// A field with no column gets null, which getFieldValues skips; a row shorter than the
			// header gives empty text.
			f.value = column < 0 ? null : column < row.size() ? row.get(column).trim() : ""; //$NON-NLS-1$
		}
		return true;
	}

	/** number of the row read last (the header is row 1) */
	public int getLine()
	{
		return line;
	}

	/** the value read for the field of this name (ignoring case), null if there is none */
	public String get(String name)
	{
		for (RenderField f : fields)
		{
			if (f.name.equalsIgnoreCase(name))
			{
				return f.get();
			}
		}
		return null;
	}

	/** true when the header holds a column for every field */
	public boolean matchesDefinition()
	{
		for (RenderField f : fields)
		{
			if (columnOf(f.name) < 0)
			{
				return false;
			}
		}
		// Also false when no header was read, even if every field's column lookup had nothing to
		// check.
		return header != null;
	}

	private int columnOf(String name)
	{
		for (int i = 0; header != null && i < header.size(); i++)
		{
			if (header.get(i).trim().equalsIgnoreCase(name))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Writes the values read into the members of the object (public field or setter named like the source
	 * field) for the fields with this prefix (null = ""); empty values of non-text members are skipped.
	 */
	public void getFieldValues(Object target, String prefix)
	{
		for (RenderField f : fields)
		{
			if (f.value == null || !matches(f, target.getClass(), prefix))
			{
				continue;
			}
			try
			{
				Field field = publicField(target.getClass(), f.sourceField);
				// A setter is looked for only when no public field has that name.
				Method setter = field == null ? accessor(target.getClass(), f.sourceField, "set", 1) : null; //$NON-NLS-1$
				Class<?> type = field != null ? field.getType() : setter != null ? setter.getParameterTypes()[0] : null;
				String text = f.value.toString();
				// Empty text is written only into String members; members of other types keep
				// their values.
				if (type == null || (type != String.class && text.isEmpty()))
				{
					continue;
				}
				Object value = type == boolean.class || type == Boolean.class ? f.getBool() : convert(text, type);
				if (field != null)
				{
					field.set(target, value);
				}
				else
				{
					setter.invoke(target, value);
				}
			}
			catch (ReflectiveOperationException | IllegalArgumentException e)
			{
				// value does not fit the member: the member stays as it is
			}
		}
	}

	private static Object convert(String text, Class<?> type)
	{
		if (type == int.class || type == Integer.class)
		{
			// Parsed as a double and cut, so "3" and "3.7" both give 3. Only double members accept
			// a comma as the decimal point.
			return (int) Double.parseDouble(text);
		}
		if (type == long.class || type == Long.class)
		{
			return (long) Double.parseDouble(text);
		}
		if (type == double.class || type == Double.class)
		{
			return Double.parseDouble(text.replace(',', '.'));
		}
		return text;
	}
}
