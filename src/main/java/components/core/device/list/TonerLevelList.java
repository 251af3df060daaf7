package components.core.device.list;

import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.DeviceDefinition;

import java.util.Comparator;
import java.util.logging.Logger;

/**
 * Level readings of a supply (parent), newest by id last.
 */
public class TonerLevelList extends LockList<TonerLevel>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Levels without a date count as oldest; equal dates are ordered by id.
	 */
	private static final Comparator<TonerLevel> byDate = Comparator
			.comparing((TonerLevel l) -> l.tonerLevelDate, Comparator.nullsFirst(Comparator.naturalOrder())).thenComparingInt(l -> l.tonerLevelId);

	public TonerLevelList()
	{
	}

	public TonerLevelList(Toner toner)
	{
		this.parent = toner;
	}

	/** The newest level, null when none. */
	public TonerLevel getMaxLevel()
	{
		return select(new TonerLevelList(), l -> true).stream().max(byDate).orElse(null);
	}

	public TonerLevel removeMaxLevel()
	{
		TonerLevel max = getMaxLevel();
		if (max != null)
			remove(max);
		return max;
	}

	public TonerLevel getByOrigin(int originId)
	{
		return find(l -> l.originId == originId);
	}

	public TonerLevelList getByTonerId(String tonerId)
	{
		return select(new TonerLevelList(), l -> tonerId != null && tonerId.equals(l.tonerId));
	}

	public void sortById()
	{
		sort(Comparator.comparingInt(l -> l.tonerLevelId));
	}

	public void sortByOriginId()
	{
		sort(Comparator.comparingInt(l -> l.originId));
	}

	public void addTonerLevel(TonerLevel level, DeviceDefinition definition, Logger log)
	{
		addTonerLevel(level, false, definition, log);
	}

	/**
	 * Adds a reading and applies it to the supply: the percent level is derived and the supply's level rules run
	 * (a reading older than the newest one is only applied when forced); a reading already in the list is left as is.
	 */
	public void addTonerLevel(TonerLevel level, boolean force, DeviceDefinition definition, Logger log)
	{
		// Checks identity: an equal but distinct object is still added.
		if (stream().anyMatch(l -> l == level))
			return;
		// The newest level is taken before adding, so it is the previous reading to compare
		// against.
		TonerLevel max = getMaxLevel();
		// A reading with the same date and id as the newest still counts as newest.
		boolean newest = max == null || byDate.compare(level, max) >= 0;
		Toner toner = parent instanceof Toner ? (Toner) parent : null;
		if (toner != null)
		{
			level.tonerId = toner.tonerId;
			level.deviceId = toner.deviceId;
		}
		// A negative percent means the level has not been derived yet; the toner may be null here.
		if (level.tonerPercentLevel < 0)
			level.calcTonerLevel(definition, toner);
		add(level);
		// An older reading is stored but leaves the supply unchanged unless forced.
		if (toner != null && (newest || force))
		{
			// lastLevel becomes the previous newest level, even for a forced older reading.
			toner.lastLevel = max;
			// An equal percent updates neither the increase nor the decrease reference.
			if (max != null && level.tonerPercentLevel > max.tonerPercentLevel)
				toner.lastIncLevelIncrease = level;
			else if (max != null && level.tonerPercentLevel < max.tonerPercentLevel)
				toner.lastIncLevelDecrease = level;
			toner.setActualLevel(level.tonerPercentLevel, true, level, true);
			if (log != null)
				log.fine("Supply " + toner.tonerIndex + " of device " + toner.deviceId + " at " + level.tonerPercentLevel + "%");
		}
	}
}
