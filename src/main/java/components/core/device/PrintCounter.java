package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.core.device.enums.CounterTypes;
import components.core.device.list.TCounterList;

import java.sql.Timestamp;

/**
 * A counter reading of a printer (counterType ReadOut), or a counter built from readings by the clearings
 * (period and contingent start, end and sum). -99999 marks a counter the device does not give.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrintCounter extends DeviceObject
{
	/**
	 * A marker, not a count: diff and plus treat it as a missing value, and applyAvarageFaktor
	 * turns it into 0.
	 */
	public static final long UNSET = -99999;

	public int counterId;
	public int originId;
	public String deviceId;
	public String agentId;
	public int counterType = CounterTypes.ReadOut.getValue();
	public int clearingId;
	public Timestamp counterDate;
	public Timestamp counterCheckDate;
	public int counterYear;
	public int counterMonth;
	public int counterDay;
	public int counterHour;
	public long lifeCount = UNSET;
	public long total = UNSET;
	public long totalMono = UNSET;
	public long totalColor = UNSET;
	public long printerMono = UNSET;
	public long printerColor = UNSET;
	public long copierMono = UNSET;
	public long copierColor = UNSET;
	public long faxMono = UNSET;
	public long faxColor = UNSET;
	public long scannerTotal = UNSET;
	/** The extended counters of this reading. */
	public TCounterRow tCounter;
	public TCounterList tCounters;

	public PrintCounter()
	{
	}

	/** A copy of source as a counter of the given type. */
	public PrintCounter(PrintCounter source, int counterType)
	{
		// The counter id is cleared after the copy, so the copy does not carry the id of its
		// source.
		copyFieldsFrom(source);
		this.counterId = 0;
		this.counterType = counterType;
	}

	/** Marks this counter as taken into the clearing. */
	public void setCleared(int clearingId)
	{
		this.clearingId = clearingId;
		updateTimestamp();
	}

	private static long diff(long from, long to)
	{
		// A missing side gives UNSET, and a drop gives 0 rather than a negative count: 1200 to
		// 1500 gives 300, 1500 to 1200 gives 0.
		return from == UNSET || to == UNSET ? UNSET : Math.max(0, to - from);
	}

	private static long plus(long a, long b)
	{
		// A missing side is skipped, and only two missing sides stay UNSET: 5 plus UNSET gives 5.
		return a == UNSET ? b : b == UNSET ? a : a + b;
	}

	/** The counts between two readings (last to current) into sum (a new counter when null): dated from last, checked as current. */
	public static PrintCounter buildCounterSum(PrintCounter last, PrintCounter current, PrintCounter sum)
	{
		// A new sum starts with every count UNSET.
		if (sum == null)
			sum = new PrintCounter();
		// Without both readings, the sum comes back with none of its fields changed.
		if (last == null || current == null)
			return sum;
		sum.deviceId = current.deviceId;
		sum.counterDate = last.counterDate;
		// Falls back to the counter date when the current reading has no check date.
		sum.counterCheckDate = current.counterCheckDate != null ? current.counterCheckDate : current.counterDate;
		sum.lifeCount = diff(last.lifeCount, current.lifeCount);
		sum.total = diff(last.total, current.total);
		sum.totalMono = diff(last.totalMono, current.totalMono);
		sum.totalColor = diff(last.totalColor, current.totalColor);
		sum.printerMono = diff(last.printerMono, current.printerMono);
		sum.printerColor = diff(last.printerColor, current.printerColor);
		sum.copierMono = diff(last.copierMono, current.copierMono);
		sum.copierColor = diff(last.copierColor, current.copierColor);
		sum.faxMono = diff(last.faxMono, current.faxMono);
		sum.faxColor = diff(last.faxColor, current.faxColor);
		sum.scannerTotal = diff(last.scannerTotal, current.scannerTotal);
		return sum;
	}

	public static PrintCounter buildCounterSum(PrintCounter last, PrintCounter current)
	{
		return buildCounterSum(last, current, null);
	}

	/** Adds the counts of other (unset counts are skipped). */
	public void add(PrintCounter other)
	{
		// other must not be null.
		lifeCount = plus(lifeCount, other.lifeCount);
		total = plus(total, other.total);
		totalMono = plus(totalMono, other.totalMono);
		totalColor = plus(totalColor, other.totalColor);
		printerMono = plus(printerMono, other.printerMono);
		printerColor = plus(printerColor, other.printerColor);
		copierMono = plus(copierMono, other.copierMono);
		copierColor = plus(copierColor, other.copierColor);
		faxMono = plus(faxMono, other.faxMono);
		faxColor = plus(faxColor, other.faxColor);
		scannerTotal = plus(scannerTotal, other.scannerTotal);
	}

	/** Sets unset counts to 0. */
	public void zeroUnsetValues()
	{
		// Dividing by 1 leaves the counts as they are and only turns UNSET into 0.
		applyAvarageFaktor(1);
	}

	/** Divides all counts by factor (an average per month over factor months), unset counts become 0. */
	public void applyAvarageFaktor(int factor)
	{
		// A factor of 0 or less acts as 1. Integer division truncates: 1000 over 3 months gives
		// 333.
		long f = Math.max(1, factor);
		lifeCount = lifeCount == UNSET ? 0 : lifeCount / f;
		total = total == UNSET ? 0 : total / f;
		totalMono = totalMono == UNSET ? 0 : totalMono / f;
		totalColor = totalColor == UNSET ? 0 : totalColor / f;
		printerMono = printerMono == UNSET ? 0 : printerMono / f;
		printerColor = printerColor == UNSET ? 0 : printerColor / f;
		copierMono = copierMono == UNSET ? 0 : copierMono / f;
		copierColor = copierColor == UNSET ? 0 : copierColor / f;
		faxMono = faxMono == UNSET ? 0 : faxMono / f;
		faxColor = faxColor == UNSET ? 0 : faxColor / f;
		scannerTotal = scannerTotal == UNSET ? 0 : scannerTotal / f;
	}
}
