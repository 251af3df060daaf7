/*
 * Extends CounterHistory with fifty numbered tc counters and computes per-period differences for
 * them. buildCounterSum first runs the same steps as CounterHistory (identity copy, PrintCounter
 * totals, end date, average) on a TCounterHistory summary. buildTCounterSum then fills each tc
 * field with the difference between the previous and current reading through calculateCounterPair.
 * -99999 marks a counter with no value, both on input and in the result.
 */
package components.agent.history;

import java.sql.Timestamp;
import java.util.Date;

public class TCounterHistory extends CounterHistory {

	/**
	 * Each tc field defaults to -99999, which calculateCounterPair treats as missing, so an unread
	 * counter carries -99999 into the sum.
	 */
	public long tc1 = -99999;
	public long tc2 = -99999;
	public long tc3 = -99999;
	public long tc4 = -99999;
	public long tc5 = -99999;
	public long tc6 = -99999;
	public long tc7 = -99999;
	public long tc8 = -99999;
	public long tc9 = -99999;
	public long tc10 = -99999;
	public long tc11 = -99999;
	public long tc12 = -99999;
	public long tc13 = -99999;
	public long tc14 = -99999;
	public long tc15 = -99999;
	public long tc16 = -99999;
	public long tc17 = -99999;
	public long tc18 = -99999;
	public long tc19 = -99999;
	public long tc20 = -99999;
	public long tc21 = -99999;
	public long tc22 = -99999;
	public long tc23 = -99999;
	public long tc24 = -99999;
	public long tc25 = -99999;
	public long tc26 = -99999;
	public long tc27 = -99999;
	public long tc28 = -99999;
	public long tc29 = -99999;
	public long tc30 = -99999;
	public long tc31 = -99999;
	public long tc32 = -99999;
	public long tc33 = -99999;
	public long tc34 = -99999;
	public long tc35 = -99999;
	public long tc36 = -99999;
	public long tc37 = -99999;
	public long tc38 = -99999;
	public long tc39 = -99999;
	public long tc40 = -99999;
	public long tc41 = -99999;
	public long tc42 = -99999;
	public long tc43 = -99999;
	public long tc44 = -99999;
	public long tc45 = -99999;
	public long tc46 = -99999;
	public long tc47 = -99999;
	public long tc48 = -99999;
	public long tc49 = -99999;
	public long tc50 = -99999;

	/*
	 * Build a new class instance and calculate sum
	 */
	public static TCounterHistory buildCounterSum(
			TCounterHistory lastCounterHistory,
			final TCounterHistory counterHistory) {

		// The summary must be a TCounterHistory so that the cast below holds and the tc fields
		// exist for buildTCounterSum to write.
		final TCounterHistory summary = new TCounterHistory();

		summary.deviceId = counterHistory.deviceId;
		summary.counterId = counterHistory.counterId;

		summary.ipAddress = counterHistory.ipAddress;

		summary.name = counterHistory.name;
		summary.hostName = counterHistory.hostName;
		summary.manufacturer = counterHistory.manufacturer;
		summary.model = counterHistory.model;
		summary.location = counterHistory.location;
		summary.group = counterHistory.group;
		summary.serialNo = counterHistory.serialNo;
		summary.serviceId = counterHistory.serviceId;
		summary.inventoryNo = counterHistory.inventoryNo;
		summary.costCentre = counterHistory.costCentre;

		// This resolves to the three-argument buildCounterSum inherited from PrintCounter, not
		// CounterHistory's two-argument version. That is why the identity copy, end date and
		// average are repeated here for the subclass.
		TCounterHistory sum = (TCounterHistory) CounterHistory
				.buildCounterSum(lastCounterHistory, counterHistory, summary);
		// Records from this time will be used for average count
		sum.counterEndDate = counterHistory.getCounterEndDate();
		// The average uses only the mono and color totals; the tc differences added next do not
		// affect it.
		sum.buildCounterAvarage();
		return buildTCounterSum(lastCounterHistory, counterHistory, sum);
	}

	private static long calculateCounterPair(long lastVal, long currentVal) {
		// Both readings must be non-negative; if either is -99999 or any other negative value, the
		// pair is unknown and -99999 is returned. A drop is clamped to 0: last 1350 and current
		// 1200 gives 0, while last 1200 and current 1350 gives 150.
		if ((currentVal >= 0 && lastVal >= 0)) {
			long tcdif = (currentVal - lastVal);
			return (tcdif >= 0) ? tcdif : 0;
		} else {
			return -99999;
		}
	}

	public static TCounterHistory buildTCounterSum(
			TCounterHistory lastCounterHistory,
			final TCounterHistory counterHistory, TCounterHistory sum) {
		// A null sum is replaced by a fresh instance, so the method never returns null.
		if (sum == null)
			sum = new TCounterHistory();
		// If either reading is null, sum is returned as passed in, with no tc field or
		// recordTimestamp touched. A freshly created sum then keeps every tc field at -99999.
		if ((counterHistory != null) && (lastCounterHistory != null)) {

			// Fields are paired one by one by number; a new tc field needs a matching line here,
			// or its value stays at the default.
			sum.tc1 = calculateCounterPair(lastCounterHistory.tc1, counterHistory.tc1);
			sum.tc2 = calculateCounterPair(lastCounterHistory.tc2, counterHistory.tc2);
			sum.tc3 = calculateCounterPair(lastCounterHistory.tc3, counterHistory.tc3);
			sum.tc4 = calculateCounterPair(lastCounterHistory.tc4, counterHistory.tc4);
			sum.tc5 = calculateCounterPair(lastCounterHistory.tc5, counterHistory.tc5);
			sum.tc6 = calculateCounterPair(lastCounterHistory.tc6, counterHistory.tc6);
			sum.tc7 = calculateCounterPair(lastCounterHistory.tc7, counterHistory.tc7);
			sum.tc8 = calculateCounterPair(lastCounterHistory.tc8, counterHistory.tc8);
			sum.tc9 = calculateCounterPair(lastCounterHistory.tc9, counterHistory.tc9);
			sum.tc10 = calculateCounterPair(lastCounterHistory.tc10, counterHistory.tc10);
			sum.tc11 = calculateCounterPair(lastCounterHistory.tc11, counterHistory.tc11);
			sum.tc12 = calculateCounterPair(lastCounterHistory.tc12, counterHistory.tc12);
			sum.tc13 = calculateCounterPair(lastCounterHistory.tc13, counterHistory.tc13);
			sum.tc14 = calculateCounterPair(lastCounterHistory.tc14, counterHistory.tc14);
			sum.tc15 = calculateCounterPair(lastCounterHistory.tc15, counterHistory.tc15);
			sum.tc16 = calculateCounterPair(lastCounterHistory.tc16, counterHistory.tc16);
			sum.tc17 = calculateCounterPair(lastCounterHistory.tc17, counterHistory.tc17);
			sum.tc18 = calculateCounterPair(lastCounterHistory.tc18, counterHistory.tc18);
			sum.tc19 = calculateCounterPair(lastCounterHistory.tc19, counterHistory.tc19);
			sum.tc20 = calculateCounterPair(lastCounterHistory.tc20, counterHistory.tc20);
			sum.tc21 = calculateCounterPair(lastCounterHistory.tc21, counterHistory.tc21);
			sum.tc22 = calculateCounterPair(lastCounterHistory.tc22, counterHistory.tc22);
			sum.tc23 = calculateCounterPair(lastCounterHistory.tc23, counterHistory.tc23);
			sum.tc24 = calculateCounterPair(lastCounterHistory.tc24, counterHistory.tc24);
			sum.tc25 = calculateCounterPair(lastCounterHistory.tc25, counterHistory.tc25);
			sum.tc26 = calculateCounterPair(lastCounterHistory.tc26, counterHistory.tc26);
			sum.tc27 = calculateCounterPair(lastCounterHistory.tc27, counterHistory.tc27);
			sum.tc28 = calculateCounterPair(lastCounterHistory.tc28, counterHistory.tc28);
			sum.tc29 = calculateCounterPair(lastCounterHistory.tc29, counterHistory.tc29);
			sum.tc30 = calculateCounterPair(lastCounterHistory.tc30, counterHistory.tc30);
			sum.tc31 = calculateCounterPair(lastCounterHistory.tc31, counterHistory.tc31);
			sum.tc32 = calculateCounterPair(lastCounterHistory.tc32, counterHistory.tc32);
			sum.tc33 = calculateCounterPair(lastCounterHistory.tc33, counterHistory.tc33);
			sum.tc34 = calculateCounterPair(lastCounterHistory.tc34, counterHistory.tc34);
			sum.tc35 = calculateCounterPair(lastCounterHistory.tc35, counterHistory.tc35);
			sum.tc36 = calculateCounterPair(lastCounterHistory.tc36, counterHistory.tc36);
			sum.tc37 = calculateCounterPair(lastCounterHistory.tc37, counterHistory.tc37);
			sum.tc38 = calculateCounterPair(lastCounterHistory.tc38, counterHistory.tc38);
			sum.tc39 = calculateCounterPair(lastCounterHistory.tc39, counterHistory.tc39);
			sum.tc40 = calculateCounterPair(lastCounterHistory.tc40, counterHistory.tc40);
			sum.tc41 = calculateCounterPair(lastCounterHistory.tc41, counterHistory.tc41);
			sum.tc42 = calculateCounterPair(lastCounterHistory.tc42, counterHistory.tc42);
			sum.tc43 = calculateCounterPair(lastCounterHistory.tc43, counterHistory.tc43);
			sum.tc44 = calculateCounterPair(lastCounterHistory.tc44, counterHistory.tc44);
			sum.tc45 = calculateCounterPair(lastCounterHistory.tc45, counterHistory.tc45);
			sum.tc46 = calculateCounterPair(lastCounterHistory.tc46, counterHistory.tc46);
			sum.tc47 = calculateCounterPair(lastCounterHistory.tc47, counterHistory.tc47);
			sum.tc48 = calculateCounterPair(lastCounterHistory.tc48, counterHistory.tc48);
			sum.tc49 = calculateCounterPair(lastCounterHistory.tc49, counterHistory.tc49);
			sum.tc50 = calculateCounterPair(lastCounterHistory.tc50, counterHistory.tc50);

			// Marks when the differences were computed, using the current clock rather than either
			// reading's date.
			sum.recordTimestamp = new Timestamp(new Date().getTime());
		}
		return sum;
	}
}
