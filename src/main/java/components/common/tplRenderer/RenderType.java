package components.common.tplRenderer;

/**
 * Output formats of reports and attachments.
 */
public enum RenderType
{
	csv(0),
	excel(1),
	unknownRenderType(-1);

	private final int value;

	RenderType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/** The entry with the given value, unknownRenderType when unknown. */
	public static RenderType get(int value)
	{
		// Any unmatched number, e.g. 2, gives unknownRenderType, as does -1 itself.
		for (RenderType e : values())
			if (e.value == value)
				return e;
		return unknownRenderType;
	}
}
