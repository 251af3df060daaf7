/*
 * Records one supply's life in a device as a pair of snapshots. The constructor fills the insert
 * side (level, counters, part data) when a supply goes in, and setChanged later fills the change
 * side and works out the pages printed with the supply. The value -99999 marks any level or
 * counter that was not read, so any difference must check for it. setSend only flags the record as
 * sent.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.sql.Timestamp;

/**
 * The life of one supply: levels and counters when it was inserted and when it was changed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TonerChange extends DeviceObject
{
	public int tonerChangeId;
	public String tonerId;
	public String deviceId;
	public String agentId;
	public String tonerOrderId;
	public String notificationId;
	public String tonerDescription;
	public String tonerSerialNo;
	public String supplyPartNo;
	public String supplyPartDescription;
	public long supplyPagesReach;
	public int supplyPagesCoverage;
	public int pageCoverage;
	public Timestamp tonerInsertDate;
	public Timestamp tonerchangeDate;
	public int insertLevelId;
	public int insertCounterId;
	/**
	 * -99999 stands for no reading; it stays when the constructor gets no level, or gets a
	 * negative percent level.
	 */
	public int insertLevel = -99999;
	public long insertLifecount = -99999;
	public long insertTotalCount = -99999;
	public long insertMonoCount = -99999;
	public long insertColorCount = -99999;
	public int changeLevelId;
	public int changeCounterId;
	public int changeLevel = -99999;
	public long changeLifecount = -99999;
	public long changeTotalCount = -99999;
	public long changeMonoCount = -99999;
	public long changeColorCount = -99999;
	/**
	 * Pages printed with this supply; only setChanged sets it, and only when both life counts are
	 * known.
	 */
	public long tonerLifecount = -99999;
	public boolean tonerChanged;
	public boolean tonerChangeSend;
	public boolean manualChange;

	public TonerChange()
	{
	}

	/** A new open change: the supply inserted at level and counter. */
	public TonerChange(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counter)
	{
		deviceId = device.deviceId;
		agentId = device.agentId;
		tonerId = toner.tonerId;
		tonerDescription = toner.tonerDescription;
		tonerSerialNo = toner.tonerSerialNo;
		tonerInsertDate = new Timestamp(System.currentTimeMillis());
		if (level != null)
		{
			insertLevelId = level.tonerLevelId;
			// Negative percent levels, such as the -1 of a reading whose percent could not be
			// derived, are stored as the -99999 no-reading value.
			insertLevel = level.tonerPercentLevel < 0 ? -99999 : level.tonerPercentLevel;
		}
		if (counter != null)
		{
			insertCounterId = counter.counterId;
			insertLifecount = counter.lifeCount;
			insertTotalCount = counter.total;
			insertMonoCount = counter.totalMono;
			insertColorCount = counter.totalColor;
		}
		// Without a part, the part number, description, reach and coverage keep their defaults
		// (null and 0).
		SupplyPart part = toner.getPart();
		if (part != null)
		{
			supplyPartNo = part.supplyPartNo;
			supplyPartDescription = part.supplyPartDescription;
			supplyPagesReach = part.supplyPagesReach;
			supplyPagesCoverage = part.supplyPagesCoverage;
		}
		updateTimestamp();
	}

	/** Closes this change: the supply was taken out at level and counter. */
	public void setChanged(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counter, String agentId)
	{
		// The record takes the agent passed in, which may differ from the one copied from the
		// device at insert.
		this.agentId = agentId;
		tonerChanged = true;
		tonerchangeDate = new Timestamp(System.currentTimeMillis());
		if (level != null)
		{
			changeLevelId = level.tonerLevelId;
			changeLevel = level.tonerPercentLevel < 0 ? -99999 : level.tonerPercentLevel;
		}
		if (counter != null)
		{
			changeCounterId = counter.counterId;
			changeLifecount = counter.lifeCount;
			changeTotalCount = counter.total;
			changeMonoCount = counter.totalMono;
			changeColorCount = counter.totalColor;
			// Both counts must be real readings. For example, a supply inserted at 120000 and
			// changed at 135500 gives 15500 pages; if either count is -99999, tonerLifecount stays
			// -99999.
			if (counter.lifeCount != -99999 && insertLifecount != -99999)
				tonerLifecount = counter.lifeCount - insertLifecount;
		}
		updateTimestamp();
	}

	public void setSend()
	{
		tonerChangeSend = true;
		updateTimestamp();
	}
}
