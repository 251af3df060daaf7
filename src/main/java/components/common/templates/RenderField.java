package components.common.templates;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A field of a template: column title (name), the member of the source objects it is read from (sourceField),
 * optionally limited to a class (sourceClass, simple name) and a prefix that the fill call names, its type, a
 * format for dates and numbers, and the current value.
 */
public class RenderField
{
	String name;
	String sourceField;
	String sourceClass = ""; //$NON-NLS-1$
	String prefix = ""; //$NON-NLS-1$
	FieldTypes type = FieldTypes.String;
	String format = ""; //$NON-NLS-1$
	Object value;

	/**
	 * Null sourceClass, prefix and format become "" and a null type becomes String, so the getters
	 * never see null from here.
	 */
	public RenderField(String name, String sourceField, String sourceClass, String prefix, FieldTypes type, String format)
	{
		this.name = name;
		this.sourceField = sourceField;
		this.sourceClass = sourceClass == null ? "" : sourceClass; //$NON-NLS-1$
		this.prefix = prefix == null ? "" : prefix; //$NON-NLS-1$
		this.type = type == null ? FieldTypes.String : type;
		this.format = format == null ? "" : format; //$NON-NLS-1$
	}

	public String getName()
	{
		return name;
	}

	public String getSourceField()
	{
		return sourceField;
	}

	public FieldTypes getType()
	{
		return type;
	}

	public void setType(FieldTypes type)
	{
		this.type = type;
	}

	public Object getValue()
	{
		return value;
	}

	/** the value as text: empty when unset (null or the counters' -99999), dates and numbers in the field's format (dates default to yyyy-MM-dd HH:mm:ss) */
	public String get()
	{
		// longValue truncates, so a double such as -99999.5 also counts as unset.
		if (value == null || value instanceof Number && ((Number) value).longValue() == -99999)
		{
			return ""; //$NON-NLS-1$
		}
		if (value instanceof Date)
		{
			// A new formatter per call, since SimpleDateFormat is not thread-safe.
			return new SimpleDateFormat(format.isEmpty() ? "yyyy-MM-dd HH:mm:ss" : format).format((Date) value); //$NON-NLS-1$
		}
		if (value instanceof Number && !format.isEmpty())
		{
			// For example, format "#,##0.00" turns 1234.5 into "1,234.50" in an English locale.
			return new DecimalFormat(format).format(value);
		}
		return value.toString();
	}

	/** the value as yes/no: true for "true", "1", "yes" and "x" (ignoring case) */
	public boolean getBool()
	{
		// This works on the formatted text, so an unset value ("") is false and a Long 1 is true.
		String text = get().trim();
		return text.equalsIgnoreCase("true") || text.equals("1") || text.equalsIgnoreCase("yes") || text.equalsIgnoreCase("x"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
