package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.core.device.definition.DeviceDefinition;

import java.sql.Timestamp;

/**
 * A level reading of a supply: the raw level and maximum from the device and the percent level derived.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TonerLevel extends DeviceObject
{
	public int tonerLevelId;
	public int originId;
	public String tonerId;
	public String deviceId;
	public String agentId;
	public String tonerSerialNo;
	/** Raw level as read (Printer MIB: -3 some left, -2 unknown, -1 other). */
	public int tonerLevel = -99999;
	public int tonerMaxLevel = -99999;
	public int tonerPercentLevel = -1;
	public Timestamp tonerLevelDate;
	public Timestamp tonerLevelCheckDate;
	public long levelLifecount = -99999;
	public long levelMonocount = -99999;
	public long levelColorcount = -99999;
	public boolean changeSuppressed;
	public boolean orderSuppressed;
	public boolean orderInitiated;
	public boolean changeInitiated;
	public boolean manual;
	public boolean interpolated;
	public boolean inconsistent;

	public TonerLevel()
	{
	}

	public TonerLevel(String agentId)
	{
		this.agentId = agentId;
	}

	/**
	 * Derives the percent level from raw level and maximum (the supply's maximum when the reading has none);
	 * a custom level of the model definition translates levels without maximum.
	 */
	public void calcTonerLevel(DeviceDefinition definition, Toner toner)
	{
		// The reading's maximum wins; the supply's maximum is the fallback, and -1 is used without
		// a supply.
		int max = tonerMaxLevel > 0 ? tonerMaxLevel : toner == null ? -1 : toner.tonerMaxLevel;
		if (tonerLevel >= 0 && max > 0)
			tonerPercentLevel = (int) Math.min(100, Math.round(tonerLevel * 100.0 / max));
		else if (definition != null && toner != null)
			tonerPercentLevel = definition.translateLevel(toner, tonerLevel);
		else
			tonerPercentLevel = -1;
	}

	/** Sets the level to full (a new supply). */
	public void setFullLevel(Toner toner)
	{
		if (tonerMaxLevel <= 0 && toner != null)
			tonerMaxLevel = toner.tonerMaxLevel;
		// Without any maximum the raw level is kept, yet the percent is still set to 100.
		tonerLevel = tonerMaxLevel > 0 ? tonerMaxLevel : tonerLevel;
		tonerPercentLevel = 100;
		interpolated = false;
	}

	/** Copies all values into target. */
	public void copyTo(TonerLevel target)
	{
		target.copyFieldsFrom(this);
	}

	public void updateCheckDate()
	{
		tonerLevelCheckDate = new Timestamp(System.currentTimeMillis());
	}

	public void updateLevelDate()
	{
		tonerLevelDate = new Timestamp(System.currentTimeMillis());
	}
}
