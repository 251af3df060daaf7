package components.core.device.enums;

/**
 * Printer MIB supply units (prtMarkerSuppliesSupplyUnit).
 */
public enum TonerUnitTypes
{
	/**
	 * The values keep the MIB numbering with gaps (5, 6, 9, 10 are absent); get maps those to
	 * other.
	 */
	other(1),
	unknown(2),
	tenThousandthsOfInches(3),
	micrometers(4),
	impressions(7),
	sheets(8),
	hours(11),
	thousandthsOfOunces(12),
	tenthsOfGrams(13),
	hundrethsOfFluidOunces(14),
	tenthsOfMilliliters(15),
	feet(16),
	meters(17),
	items(18),
	percent(19);

	private final int value;

	TonerUnitTypes(int value)
	{
		this.value = value;
	}

	/** The entry with the given value, other when unknown. */
	public static TonerUnitTypes get(int value)
	{
		for (TonerUnitTypes e : values())
			if (e.value == value)
				return e;
		return other;
	}
}
