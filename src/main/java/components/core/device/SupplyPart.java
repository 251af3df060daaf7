package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;

/**
 * The order data of a supply of a model: part number, reach and coverage, and whether it is ordered.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SupplyPart extends DeviceObject
{
	public String partId;
	public String manufacturer;
	public String model;
	public int tonerIndex;
	public String tonerDescription;
	public int tonerColor;
	public int tonerType;
	public int tonerMaxLevel;
	public String supplyPartNo;
	public String supplyPartDescription;
	public long supplyPagesReach;
	public int supplyPagesCoverage;
	public boolean orderSupply = true;
	public boolean querySupply = true;
	public boolean allowInterpolate;
	public boolean forceInterpolate;

	/** Whether both describe the same supply of the same model (a part without supply index, e.g. imported, fits any). */
	public boolean sameSupply(SupplyPart other)
	{
		// A supply index of 0 or less on either side matches any index. For example, 0 and 3
		// match, but 2 and 3 do not.
		return other != null && same(manufacturer, other.manufacturer) && same(model, other.model) && same(tonerDescription, other.tonerDescription)
				&& (tonerIndex <= 0 || other.tonerIndex <= 0 || tonerIndex == other.tonerIndex);
	}

	/** Whether both are the same supply with the same order data of the supplies list (part no., description, reach, type, colour). */
	public boolean matches(SupplyPart other)
	{
		return sameSupply(other) && same(supplyPartNo, other.supplyPartNo) && same(supplyPartDescription, other.supplyPartDescription)
				&& supplyPagesReach == other.supplyPagesReach && tonerType == other.tonerType && tonerColor == other.tonerColor;
	}

	/** Whether this part is the one of a supply of the given model. */
	public boolean matches(String manufacturer, String model, Toner toner)
	{
		// Only this part's index acts as a wildcard here; the toner's index must match exactly.
		// toner must not be null.
		return same(this.manufacturer, manufacturer) && same(this.model, model) && same(tonerDescription, toner.tonerDescription)
				&& (tonerIndex <= 0 || tonerIndex == toner.tonerIndex);
	}

	public static boolean same(String a, String b)
	{
		// Null and empty are equal. Values are trimmed and compared ignoring case, so " Black "
		// equals "black".
		return a == null ? StringUtils.isNullOrEmpty(b) : a.trim().equalsIgnoreCase(b == null ? "" : b.trim());
	}

	public SupplyPart clonePart()
	{
		SupplyPart clone = new SupplyPart();
		clone.copyFieldsFrom(this);
		return clone;
	}

	public String getTonerColorName()
	{
		TonerColors color = TonerColors.get(tonerColor);
		// An unknown colour code gives an empty name rather than failing.
		return color == null ? "" : color.getDisplayValue();
	}

	public String getTonerTypeName()
	{
		TonerTypes type = TonerTypes.get(tonerType);
		return type == null ? "" : type.getDisplayValue();
	}
}
