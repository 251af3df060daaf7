package components.common.templates;

/**
 * Value kinds of a {@link RenderField}: Long values are written as numbers where the output knows numbers.
 */
public enum FieldTypes
{
	String,
	/**
	 * Long fields whose text is a whole number are written as numeric cells by XLSFile, even when
	 * the value is text.
	 */
	Long;
}
