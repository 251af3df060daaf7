package components.common.tplRenderer;

/**
 * Output formats of reports and attachments.
 */
public enum RenderType
{
	csv(0, "CSV"),
	excel(1, "Excel"),
	unknownRenderType(-1, "Unknown");

	private final int value;
	private final String displayValue;

	RenderType(int value, String displayValue)
	{
		this.value = value;
		this.displayValue = displayValue;
	}

	public int getValue()
	{
		return value;
	}

	public String getDisplayValue()
	{
		return displayValue;
	}

	/** The entry with the given value, unknownRenderType when unknown. */
	public static RenderType get(int value)
	{
		for (RenderType e : values())
			if (e.value == value)
				return e;
		return unknownRenderType;
	}
}
