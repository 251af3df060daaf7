package components.core.history;

import components.common.enums.TonerColors;

import java.util.Date;

/**
 * One level reading of a toner with its device and part, and what the reading caused (order, change, suppression).
 */
public class TonerLevelHistory
{
	public String deviceId;
	public String tonerId;
	public int tonerIndex;
	public int tonerLevelId;
	public String name;
	public String hostName;
	public String ipAddress;
	public String manufacturer;
	public String model;
	public String location;
	public String serialNo;
	public String serviceId;
	public String inventoryNo;
	public String costCentre;
	public String tonerDescription;
	public String tonerSerialNo;
	public int tonerType;
	/**
	 * A TonerColors code; see tonerColorName.
	 */
	public int tonerColor;
	public boolean isColorant;
	public String supplyPartNo;
	public String supplyPartDescription;
	public long supplyPagesReach;
	public int supplyPagesCoverage;
	public long levelLifecount;
	public long levelMonocount;
	public long levelColorcount;
	public int tonerMaxLevel;
	public int tonerLevel;
	public int tonerPercentLevel;
	public boolean interpolated;
	public int estimatedDays;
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
		// Returns empty, not null, for an unknown colour code.
		return c == null ? "" : c.getName();
	}
}
