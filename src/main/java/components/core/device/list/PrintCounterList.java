package components.core.device.list;

import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.enums.CounterTypes;

import java.util.Comparator;

/**
 * The counters of a printer: readings plus the period and contingent counters kept up by calculatePeriodSum.
 */
public class PrintCounterList extends LockList<PrintCounter>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Counters without a date sort as oldest; equal dates are ordered by id, the higher id
	 * counting as newer.
	 */
	private static final Comparator<PrintCounter> byDate = Comparator
			.comparing((PrintCounter c) -> c.counterDate, Comparator.nullsFirst(Comparator.naturalOrder())).thenComparingInt(c -> c.counterId);

	public PrintCounterList()
	{
	}

	/** The counters of device (null for lists of several devices). */
	public PrintCounterList(NetworkDevice device)
	{
		this.parent = device;
	}

	public PrintCounter getById(int counterId)
	{
		return find(c -> c.counterId == counterId);
	}

	public PrintCounter getByOrigin(int originId)
	{
		return find(c -> c.originId == originId);
	}

	/**
	 * First of the type in list order, not the newest.
	 */
	private PrintCounter first(CounterTypes type)
	{
		return find(c -> c.counterType == type.getValue());
	}

	/** The newest counter of the type, null when none. */
	public PrintCounter getMaxCounter(CounterTypes type)
	{
		// Filters under the read lock, then picks the newest from the copy.
		return select(new PrintCounterList(), c -> c.counterType == type.getValue()).stream().max(byDate).orElse(null);
	}

	/** The newest reading. */
	public PrintCounter getMaxCounter()
	{
		return getMaxCounter(CounterTypes.ReadOut);
	}

	/** The oldest reading. */
	public PrintCounter getMinCounter()
	{
		return select(new PrintCounterList(), c -> c.counterType == CounterTypes.ReadOut.getValue()).stream().min(byDate).orElse(null);
	}

	/** Adds a reading and updates the period and contingent sums to it; a reading already in the list is left as is. */
	public void addMaxCounter(PrintCounter counter)
	{
		// Checks identity: an equal but distinct object is still added and summed.
		if (stream().anyMatch(c -> c == counter))
			return;
		add(counter);
		calculatePeriodSum(counter);
	}

	/** Removes and returns the newest reading. */
	public PrintCounter removeMaxCounter()
	{
		PrintCounter max = getMaxCounter();
		if (max != null)
			remove(max);
		return max;
	}

	public PrintCounter getPeriodStart()
	{
		return first(CounterTypes.PeriodStart);
	}

	public PrintCounter getPeriodSum()
	{
		return first(CounterTypes.PeriodSum);
	}

	public PrintCounter getContingentStart()
	{
		return first(CounterTypes.ContingentStart);
	}

	public PrintCounter getContingentSum()
	{
		return first(CounterTypes.ContingentSum);
	}

	/**
	 * Brings period and contingent sums up to the reading current: a missing start counter is started at
	 * current, the sum counter holds the counts from the start to current.
	 */
	public void calculatePeriodSum(PrintCounter current)
	{
		if (current == null)
			return;
		sum(current, CounterTypes.PeriodStart, CounterTypes.PeriodSum);
		sum(current, CounterTypes.ContingentStart, CounterTypes.ContingentSum);
	}

	private void sum(PrintCounter current, CounterTypes startType, CounterTypes sumType)
	{
		PrintCounter start = first(startType);
		// A missing start is created from current, so the first period begins at this reading.
		if (start == null)
			add(start = new PrintCounter(current, startType.getValue()));
		PrintCounter sum = first(sumType);
		if (sum == null)
			add(sum = new PrintCounter(current, sumType.getValue()));
		// The sum counter is updated in place on every call, never replaced.
		PrintCounter.buildCounterSum(start, current, sum);
		sum.updateTimestamp();
	}

	/** Adds a counter taken into a clearing, to be stored for the device of this list. */
	public void addClearedCounter(PrintCounter counter)
	{
		// A deviceId already set is kept; only a missing one is taken from the owning device.
		if (counter.deviceId == null && parent instanceof NetworkDevice)
			counter.deviceId = ((NetworkDevice) parent).deviceId;
		add(counter);
	}

	public PrintCounter getByYearMonth(int year, int month)
	{
		return find(c -> c.counterYear == year && c.counterMonth == month);
	}

	public PrintCounter getByDay(int day)
	{
		// Only the day is compared, so with counters of several months the first in list order is
		// returned.
		return find(c -> c.counterDay == day);
	}

	public PrintCounter getByHour(int hour)
	{
		return find(c -> c.counterHour == hour);
	}

	public void sortById()
	{
		sort(Comparator.comparingInt(c -> c.counterId));
	}
}
