package components.core.history;

import components.common.enums.TonerColors;

import java.util.Date;

/**
 * One level reading of a toner, with what the reading caused (order, change, suppression).
 */
public class TonerLevelHistory
{
	public String deviceId;
	public String tonerId;
	public String tonerDescription;
	public int tonerType;
	public int tonerColor;
	public int tonerPercentLevel;
	public Date tonerLevelDate;
	public Date tonerLevelCheckDate;
	public String group;
	public boolean inconsistent;
	public boolean orderInitiated;
	public boolean orderSuppressed;
	public boolean changeInitiated;
	public boolean changeSuppressed;

	/** @return the name of the toner colour, empty when the colour is unknown */
	public String tonerColorName()
	{
		TonerColors c = TonerColors.get(tonerColor);
		return c == null ? "" : c.getName();
	}
}
