package components.core.device;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.error.ErrorHandler;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.core.device.enums.SupplyEventLevels;
import components.core.device.list.TonerChangeList;
import components.core.device.list.TonerChangeRequestList;
import components.core.device.list.TonerLevelList;
import components.core.device.list.TonerOrderList;
import components.core.manager.AgentManager;

import java.sql.Timestamp;
import java.util.EnumSet;
import java.util.Set;


/**
 * A supply of a printer (toner, ink, drum, waste ...) with its level history, orders and changes.
 * It carries the level rules: a level at or under the order threshold of the device marks the supply low
 * (it asks for an order), at or under the change request threshold empty, and a clear rise after a low
 * level marks it changed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class Toner extends LockableObject
{
	/** Supplies that print in a color (charted as colors). */
	public static final Set<TonerTypes> coloredTonerSet = EnumSet.of(TonerTypes.toner, TonerTypes.ink, TonerTypes.inkCartridge,
			TonerTypes.inkRibbon, TonerTypes.solidWax, TonerTypes.ribbonWax, TonerTypes.tonerCartridge);
	/** Supplies that collect waste. */
	public static final Set<TonerTypes> wasteTonerSet = EnumSet.of(TonerTypes.wasteToner, TonerTypes.wasteInk, TonerTypes.wasteWax, TonerTypes.wasteWater);

	/** Thresholds (percent) used when the device gives none. */
	public static final int defaultOrderThreshold = 15, defaultOrderPackThreshold = 15, defaultChangeThreshold = 3;
	/** A level rise of at least this many percent after a low level counts as a change of the supply. */
	public static final int changeRise = 20;

	public String tonerId;
	public String deviceId;
	public String agentId;
	public String partId;
	public int tonerIndex;
	public String tonerDescription;
	public String tonerSerialNo;
	public int tonerColor;
	public int tonerType;
	public int tonerUnitType;
	public int tonerFillingType;
	public int tonerMaxLevel;
	/** The actual level in percent, -1 when unknown. */
	public int tonerActualLevel = -1;
	/** Number of level drops since the supply was inserted. */
	public int tonerThreshold;
	public boolean isColorant;
	public boolean isTonerLevelLow;
	public boolean isTonerLevelEmpty;
	public boolean isTonerOrdered;
	public boolean isPackOrder;
	public boolean isOrderSupressed;
	public boolean isOrderCanceled;
	public boolean isTonerChanged;
	public boolean isTonerChangeRequested;
	public boolean isChangeSupressed;
	public boolean forceChangeRequest;
	public boolean nullPart;
	public int estimatedDays = -99999;
	public Timestamp estimatedDate;
	public int statusMessageValue;
	public String statusMessageShort;
	public String statusMessageLong;
	public TonerLevel lastLevel;
	public TonerLevel supressedLevel;
	public PrintCounter supressedCounter;
	public TonerLevel lastIncLevelIncrease;
	public TonerLevel lastIncLevelDecrease;
	public TonerLevelList tonerLevels = new TonerLevelList(this);
	public TonerChangeList tonerChanges = new TonerChangeList(this);
	public TonerChangeList tonerChangesCalcBase = new TonerChangeList(this);
	public TonerOrderList tonerOrders = new TonerOrderList(this);
	public TonerChangeRequestList tonerChangeRequests = new TonerChangeRequestList(this);

	@JsonIgnore
	public transient NetworkDevice parent;

	/** Links this supply and its lists to the device. */
	public void setParent(NetworkDevice device)
	{
		parent = device;
		// The history lists point at this supply, not at the device.
		tonerLevels.parent = tonerChanges.parent = tonerChangesCalcBase.parent = tonerOrders.parent = tonerChangeRequests.parent = this;
	}

	/** A copy with empty history lists (for the sync). */
	Toner cloneEmpty()
	{
		Toner clone = new Toner();
		clone.copyFieldsFrom(this);
		// The lists are rebuilt so that the clone's lists point at the clone rather than at the
		// original.
		clone.tonerLevels = new TonerLevelList(clone);
		clone.tonerChanges = new TonerChangeList(clone);
		clone.tonerChangesCalcBase = new TonerChangeList(clone);
		clone.tonerOrders = new TonerOrderList(clone);
		clone.tonerChangeRequests = new TonerChangeRequestList(clone);
		return clone;
	}

	private int threshold(TonerThresholdValue value, int fallback)
	{
		return value == null ? fallback : value.opcThreshold;
	}

	/** The order threshold in percent (of the device, else the default). */
	public int getTonerOrderThresholdValue()
	{
		// Without a device, or without a device threshold, the default is used. A device value of
		// 0 turns ordering off.
		return parent == null ? defaultOrderThreshold : threshold(parent.getTonerOrderThresholdValue(), defaultOrderThreshold);
	}

	public int getTonerOrderPackThresholdValue()
	{
		return parent == null ? defaultOrderPackThreshold : threshold(parent.getTonerOrderPackThresholdValue(), defaultOrderPackThreshold);
	}

	public int getTonerChangeThresholdValue()
	{
		return parent == null ? defaultChangeThreshold : threshold(parent.getTonerChangeThresholdValue(), defaultChangeThreshold);
	}

	/** Ordering is off when the order threshold is 0. */
	public boolean isTonerOrderEnabled()
	{
		return getTonerOrderThresholdValue() > 0;
	}

	public boolean isTonerPackOrderEnabled()
	{
		return getTonerOrderPackThresholdValue() > 0;
	}

	/** Ordering is off when the assigned part says so. */
	public boolean isPartOrderEnabled()
	{
		SupplyPart part = getPart();
		// Without a part, or when the part cannot be looked up, ordering stays allowed.
		return part == null || part.orderSupply;
	}

	/** Whether the level is at or under the pack order threshold. */
	public boolean checkTonerPackLevelLow(TonerLevel level)
	{
		// An unknown level (negative) never counts as low.
		return level != null && level.tonerPercentLevel >= 0 && level.tonerPercentLevel <= getTonerOrderPackThresholdValue();
	}

	/**
	 * Applies a new actual level (the percent of level, else raw level to the maximum): counts drops, marks a
	 * change when the level rises clearly after a low level (checkChange), and sets low (asks for an order) and
	 * empty (asks for a change request) from the thresholds (checkLow).
	 */
	public void setActualLevel(int rawLevel, boolean checkChange, TonerLevel level, boolean checkLow)
	{
		// The level's percent wins over the raw level. For example, raw 450 of max 1800 gives 25.
		// Integer division truncates, so 449 gives 24. No maximum or no raw level gives -1.
		int percent = level != null ? level.tonerPercentLevel : rawLevel >= 0 && tonerMaxLevel > 0 ? rawLevel * 100 / tonerMaxLevel : -1;
		int previous = tonerActualLevel;
		// Drops and rises are only judged when both the old and the new level are known.
		if (percent >= 0 && previous >= 0)
		{
			if (percent < previous)
				tonerThreshold++;
			// A rise counts only after the supply was low or ordered, and by at least changeRise:
			// from 10, only 30 or more marks it changed. This uses the low flag of the previous
			// level, so it must run before checkLow updates the flags.
			if (checkChange && (isTonerLevelLow || isTonerOrdered) && percent >= previous + changeRise)
				isTonerChanged = true;
		}
		// An unknown level leaves the low and empty flags as they were.
		if (checkLow && percent >= 0)
		{
			// With the defaults 15 and 3, a level of 10 is low but not empty, and 3 is both.
			isTonerLevelLow = percent <= getTonerOrderThresholdValue();
			isTonerLevelEmpty = percent <= getTonerChangeThresholdValue();
		}
		// Stored even when it is -1, so the next call skips the drop and rise checks.
		tonerActualLevel = percent;
	}

	/** The supply part assigned to this supply, null when none. */
	public SupplyPart getPart()
	{
		if (partId == null || agentId == null)
			return null;
		try
		{
			// Any lookup failure is logged and treated as no part.
			return AgentManager.getInstance().getDeviceHandler(agentId).getSupplyParts().getById(partId);
		}
		catch (Exception e)
		{
			ErrorHandler.handleException(e);
			return null;
		}
	}

	/** Assigns the part (when assign) and puts its data into the open change of this supply. */
	public void updateInsertPart(SupplyPart part, boolean assign)
	{
		if (part == null)
			return;
		if (assign)
			partId = part.partId;
		// Only the open change gets the part data. Without one, only partId is set.
		TonerChange change = tonerChanges.getMaxUnChanged();
		if (change != null)
		{
			change.supplyPartNo = part.supplyPartNo;
			change.supplyPartDescription = part.supplyPartDescription;
			change.supplyPagesReach = part.supplyPagesReach;
			change.supplyPagesCoverage = part.supplyPagesCoverage;
			change.updateTimestamp();
		}
	}

	/** Page coverage of a finished supply: the part coverage scaled by the pages the used level gave. */
	public void calcChangeCoverage(TonerChange change, PrintCounter counter)
	{
		long pages = isColor() ? counter.totalColor - change.insertColorCount : counter.totalMono - change.insertMonoCount;
		// When the colour counts as both mono and colour, or as neither, the pages come from the
		// life count.
		if (isColor() == isMono())
			pages = counter.lifeCount - change.insertLifecount;
		int used = change.insertLevel - change.changeLevel;
		if (pages > 0 && used > 0 && change.supplyPagesReach > 0)
			change.pageCoverage = (int) Math.round(change.supplyPagesCoverage * change.supplyPagesReach * used / 100.0 / pages);
	}

	/** Estimates the days until the level reaches 0 from the drop since the insert level of the open change. */
	public void calculateEstimatedReach(TonerLevel level)
	{
		if (level == null)
			level = tonerLevels.getMaxLevel();
		TonerChange change = tonerChanges.getMaxUnChanged();
		estimatedDays = -99999;
		estimatedDate = null;
		if (level == null || change == null || change.tonerInsertDate == null || level.tonerLevelDate == null)
			return;
		int used = change.insertLevel - level.tonerPercentLevel;
		double days = (level.tonerLevelDate.getTime() - change.tonerInsertDate.getTime()) / 86400000.0;
		// With no drop, or less than one day since insert, the estimate stays -99999 with no date.
		if (used <= 0 || days < 1)
			return;
		// The remaining level at the rate so far. Inserted at 80, now 60 after 10 days gives 60 ×
		// 10 / 20 = 30 days, truncated.
		estimatedDays = (int) (level.tonerPercentLevel * days / used);
		// The long constant keeps the millisecond product from overflowing int.
		estimatedDate = new Timestamp(level.tonerLevelDate.getTime() + estimatedDays * 86400000L);
	}

	/** Resets the order state and saves it; cancel (not clear) marks the last order canceled. */
	public void clearLastOrder(boolean clear) throws Exception
	{
		NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(deviceId);
		TonerOrder order = tonerOrders.getMaxId();
		// When clearing, the last order is kept unchanged and only the flags below are reset. The
		// order is persisted before the supply.
		if (order != null && !clear)
		{
			order.orderCanceled = true;
			order.updateTimestamp();
			AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(device, order);
		}
		isTonerOrdered = false;
		isPackOrder = false;
		isOrderCanceled = !clear;
		isOrderSupressed = false;
		updateTimestamp();
		AgentManager.getInstance().getStoreHandler(agentId).persistToner(device, this);
	}

	/** Resets the change state so that the next level rise is taken as a new change. */
	public void clearLastChange()
	{
		isTonerChanged = false;
		isTonerChangeRequested = false;
		isChangeSupressed = false;
		supressedLevel = null;
		supressedCounter = null;
		// Only the timestamp is updated; unlike clearLastOrder, nothing is persisted here.
		updateTimestamp();
	}

	/** Marks the orders of the order run as handled. */
	public void setOrderHandled(String orderRunId)
	{
		for (TonerOrder order : tonerOrders)
			if (orderRunId.equals(order.orderRunId) && !order.orderHandled)
			{
				order.orderHandled = true;
				order.updateTimestamp();
			}
	}

	/** Whether the orders of the run are all sent. */
	public boolean checkOrderSend(String orderRunId)
	{
		// Returns true when the run has no orders of this supply; checkOrderNotified does the
		// same.
		for (TonerOrder order : tonerOrders)
			if (orderRunId.equals(order.orderRunId) && !order.tonerOrderSend)
				return false;
		return true;
	}

	/** Whether the orders of the run are all notified as ordered. */
	public boolean checkOrderNotified(String orderRunId)
	{
		for (TonerOrder order : tonerOrders)
			if (orderRunId.equals(order.orderRunId) && !order.tonerOrderNotified)
				return false;
		return true;
	}

	/** Whether all changes are notified. */
	public boolean checkChangeSend()
	{
		return tonerChanges.getUnsend().isEmpty();
	}

	/** Whether all change requests are sent. */
	public boolean checkChangeRequestSend()
	{
		for (TonerChangeRequest request : tonerChangeRequests)
			if (!request.tonerRequestSend)
				return false;
		return true;
	}

	/** Whether the supply reports a serial number (so a change can be seen by it). */
	public boolean isSerialCheckAvailable()
	{
		return tonerSerialNo != null && !tonerSerialNo.trim().isEmpty();
	}

	/** Whether the serial number differs from the one of the last level, i.e. the supply was replaced. */
	public boolean checkSerialChanged()
	{
		// No serial, or no serial on the last level, counts as unchanged. The comparison is exact,
		// including case and spaces.
		return isSerialCheckAvailable() && lastLevel != null && lastLevel.tonerSerialNo != null && !lastLevel.tonerSerialNo.equals(tonerSerialNo);
	}

	public boolean isMono()
	{
		return tonerColor == TonerColors.black.getValue() || tonerColor == TonerColors.gray.getValue() || tonerColor == TonerColors.lightGray.getValue();
	}

	public boolean isColor()
	{
		return tonerColor > TonerColors.black.getValue() && tonerColor <= TonerColors.lightMagenta.getValue();
	}

	public boolean isColoredSupply()
	{
		// An unknown type code is in no set, so this is false.
		return coloredTonerSet.contains(TonerTypes.get(tonerType));
	}

	public boolean isWasteSupply()
	{
		return wasteTonerSet.contains(TonerTypes.get(tonerType));
	}

	/** Whether events of this supply are raised at the given level (all, toners only, none). */
	public boolean isDoSupplyEvents(SupplyEventLevels level)
	{
		// && binds first: true for all, or for toners when the supply is a coloured one.
		return level == SupplyEventLevels.all || level == SupplyEventLevels.toners && isColoredSupply();
	}

	@JsonProperty
	public String tonerColorDesc()
	{
		TonerColors color = TonerColors.get(tonerColor);
		return color == null ? "" : color.getDisplayValue();
	}

	@JsonProperty
	public String tonerColorName()
	{
		TonerColors color = TonerColors.get(tonerColor);
		return color == null ? "" : color.name();
	}

	@JsonProperty
	public String tonerTypeDesc()
	{
		TonerTypes type = TonerTypes.get(tonerType);
		return type == null ? "" : type.getDisplayValue();
	}
}
