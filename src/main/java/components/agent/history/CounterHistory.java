/*
 * Turns two counter readings of a device into a period summary. buildCounterSum copies the current
 * reading's identity fields into a fresh record and lets PrintCounter.buildCounterSum fill in the
 * totals. It then stamps an end date chosen by getCounterEndDate, and buildCounterAvarage scales
 * the totals to a monthly figure using daysDifference. Counter and average fields start at -99999
 * and keep that value when no figure can be worked out.
 */
package components.agent.history;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;
import components.core.device.PrintCounter;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class CounterHistory extends PrintCounter {

	private static final long serialVersionUID = 1L;

	public String name;
	public String hostName;
	public String ipAddress;
	public String manufacturer;
	public String model;
	public String location;
	public String group;
	public String serialNo;
	public String serviceId;
	public String inventoryNo;
	public String costCentre;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp counterEndDate;

	/**
	 * These stay -99999 unless buildCounterAvarage sees a positive total and both dates.
	 */
	public long totalMonoAvarage = -99999;
	public long totalColorAvarage = -99999;

	public long totalCounterMono = -99999;
	public long totalCounterColor = -99999;

	/*
	 * Build a new class instance and calculate sum
	 */
	public static CounterHistory buildCounterSum(
			CounterHistory lastCounterHistory, final CounterHistory counterHistory) {
		final CounterHistory summary = new CounterHistory();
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

		// The cast requires PrintCounter.buildCounterSum to return a CounterHistory.
		// buildCounterAvarage reads counterEndDate, so the end date must be set before the average
		// is built.
		CounterHistory sum = (CounterHistory) PrintCounter.buildCounterSum(
				lastCounterHistory, counterHistory, summary);
		// Records from this time will be used for average count
		sum.counterEndDate = counterHistory.getCounterEndDate();
		sum.buildCounterAvarage();
		return sum;
	}

	/*
	 * Calculate Counter average
	 */
	public void buildCounterAvarage() {
		if ((counterDate != null) && (counterEndDate != null)) {
			// Only whole days count, so a span under one day gives 0 and is raised to 1 to avoid
			// dividing by zero; a negative span is also treated as 1 day.
			double dayCount = daysDifference(counterEndDate, counterDate);
			if (dayCount <= 0)
				dayCount = 1;

			if (this.totalMono > 0)
				this.totalMonoAvarage = (long) (((this.totalMono / dayCount) * 30.416));

			if (this.totalColor > 0)
				this.totalColorAvarage = (long) (((this.totalColor / dayCount) * 30.416));
		}
	}

	protected int daysDifference(Date endDate, Date startDate) {
		// Integer division truncates toward zero, so two dates 47 hours apart yield 1.
		return (int) ((endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24));
	}

	/*
	 * Check date if counter and check fall on the same day of year, otherwise the counter date
	 */
	protected Timestamp getCounterEndDate() {
		Timestamp ts = null;
		// With no counterDate the result is null, which makes buildCounterAvarage skip the
		// average.
		if (counterDate != null) {
			Calendar startCal = Calendar.getInstance();
			startCal.setTime(counterDate);
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(counterCheckDate);
			// Only the day-of-year field is compared, so the check date is used when both readings
			// carry the same day number.
			if (startCal.get(Calendar.DAY_OF_YEAR) == endCal
					.get(Calendar.DAY_OF_YEAR))
				ts = counterCheckDate;
			else
				ts = counterDate;
		}
		return ts;
	}

}
