/*
 * Computes page-count statistics for devices from stored counter readings and renders history
 * reports from them. The totals, monthly, daily and hourly methods share one pattern. A UNION ALL
 * query returns, for each device and period, the ReadOut reading with the lowest counterId and the
 * one with the highest in the filtered range. A loop then pairs each row with the row before it,
 * first prepending the device's last reading from before the range. Each pair goes through
 * PrintCounter.buildCounterSum and is added into a total or a period bucket. The ratio methods
 * relabel those results for charts, and the two history methods build one entry per device for the
 * export methods to stream.
 */
package components.agent.statistics;

import components.agent.history.CounterHistory;
import components.agent.history.CounterHistoryList;
import components.agent.history.TCounterHistory;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.utils.DateUtils;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.mapper.StoreMapper;
import components.common.objects.IntValue;
import components.common.templates.FieldRenderer;
import components.common.templates.FieldTypes;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.device.DeviceGroup;
import components.core.device.PrintCounter;
import components.core.device.TCounter;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.FetchTypes;
import components.core.device.list.PrintCounterList;
import components.core.device.list.TCounterList;
import components.core.locale.ThreadLocalizer;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no state of its own; every query runs through the store handler held by the base class,
 * and trueString, parseFilter, getDateSqlBetween and buildHour are inherited helpers.
 */
public class CounterStatistics extends BaseStatistics {
	
	/**
	 * The store handler is the source of every query and supplies the agent id used to reach the
	 * AgentManager handlers.
	 */
	public CounterStatistics(IStoreHandler store) {
		super(store);
	}

	/**
	 * Returns one PrintCounter holding the counters summed over all matching devices. Example:
	 * device A has readings 10 before the range and 15, 18, 22 inside it; the query yields rows 15
	 * and 22. Row 15 loads reading 10 as its predecessor and adds the pair 10 and 15, then row 22
	 * adds the pair 15 and 22, so the total spans readings 10 to 22 and reading 18 is never read.
	 */
	public PrintCounter getTotalsCounter(UserLogin login, int year, int month, Date from, Date to, boolean incAll, String filter) throws Exception {
		PrintCounter result = new PrintCounter();
		// Starting from zeroed values lets add() accumulate, and a query with no rows still
		// returns zeros.
		result.zeroUnsetValues();

		// The first half joins each device's lowest counterId, the second half its highest; with
		// UNION ALL a device with a single reading in range appears twice. The group subquery adds
		// a row with groupId '0', so devices in group '0' also pass the inner join. The ordering
		// keeps each device's rows together, lowest id first.
		String sqlFixed = "select counters.*, devices.ipAddress from counters inner join %s on counters.deviceId = t1.deviceId"
				+ " and counters.counterId = t1.counterId"
				+ " inner join devices on t1.deviceId = devices.deviceId"
				+ " inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId "
				+ " %s"
				+ "  UNION ALL "
				+ " select counters.*, devices.ipAddress from counters inner join %s on counters.deviceId = t1.deviceId"
				+ " and counters.counterId = t1.counterId"
				+ " inner join devices on t1.deviceId = devices.deviceId"
				+ " inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId "
				+ " %s"
				+ " order by deviceId, ipAddress, counterId";
		
		// Picks one reading per device, the lowest ReadOut counterId; the %s takes the date
		// condition, so the range decides which readings are chosen.
		String minSubquery = "(select min(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by "
				+ " deviceId) as t1";
		String maxSubquery = "(select max(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by "
				+ " deviceId) as t1";
		// Finds the device's last ReadOut reading before the given counterId, which is the reading
		// just before the range.
		String counterIdSelectSubquery = "select counters.*, devices.ipAddress from counters inner join devices on counters.deviceId = devices.deviceId"
				+ " where counterId = (select MAX(counterId) as counterId from counters where counterId < %d and deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		// Finds the first reading strictly between two counterIds whose total is above zero.
		String betweenSelectSubquery = "select counters.*, devices.ipAddress from counters inner join devices on counters.deviceId = devices.deviceId"
				+ " where counterId = (select MIN(counterId) as counterId from counters where counterId > %d and counterId < %d and deviceId = '%s' and total > 0 and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		
		// A date span needs both from and to; otherwise year and month each filter on their own
		// when above zero, and zero means no limit.
		String datePart = "";
		if (from != null && to != null) {
			datePart += getDateSqlBetween(" and counterDate between '%s' and '%s'", from, to);
		} else {
			if (year > 0)
				datePart += String.format(" and year(counterDate) = %d", year);
			
			if (month > 0)
				datePart += String.format(" and month(counterDate) = %d", month);
		}
		
		String subqueryMin = String.format(minSubquery, datePart);
		String subqueryMax = String.format(maxSubquery, datePart);
		
		// The constant true condition lets every optional clause below start with " and ".
		String where = "where 1=1";
		// Unless incAll is set, only managed devices are counted.
		if (!incAll)
			where += " and managed = " + trueString;
		
		String filterPart = parseFilter(filter);
		if (!StringUtils.isNullOrEmpty(filterPart))
			where += " and " + filterPart;
		
		// A login with groups limits the result to devices in those groups.
		if (login != null && login.hasGroups())
			where += " and devices.groupId in " + login.getGroupInClause();
		
		// The argument order must match the placeholders: min subquery, its where clause, max
		// subquery, its where clause.
		String sql = String.format(sqlFixed, subqueryMin, where, subqueryMax, where);
		ResultSet rs =  store.getResultSet(sql, false);
		
		PrintCounter previous = null;
		PrintCounter current = null;
		// Starting empty makes the first row count as a new device.
		String lastDeviceId = "";
		while (rs.next()) {
			current = new PrintCounter();
			StoreMapper.mapFromResultSet(rs, current);
			
			// On a device's first row the predecessor becomes previous. If none exists, previous
			// keeps the prior device's row, and the deviceId check below then skips this row.
			if (!current.deviceId.equals(lastDeviceId)) {
				lastDeviceId = current.deviceId;
				sql = String.format(counterIdSelectSubquery, current.counterId, current.deviceId);
				ResultSet rsCounterId = store.getResultSet(sql, false);
				if (rsCounterId.next()) {
					previous = new PrintCounter();
					StoreMapper.mapFromResultSet(rsCounterId, previous);
				}
				rsCounterId.close();
			}
			
			if (previous != null && current != null && previous.deviceId.equals(current.deviceId)) {
				// If no reading with a positive total lies between the two, the negative reading
				// stays as previous.
				if (previous.total < 0) {			//if counter is not found, try next
					sql = String.format(betweenSelectSubquery, previous.counterId, current.counterId, previous.deviceId);
					ResultSet rsCounterId = store.getResultSet(sql, false);
					
					if (rsCounterId.next()) {
						previous = new PrintCounter();
						StoreMapper.mapFromResultSet(rsCounterId, previous);
					}
					rsCounterId.close();
				}
				
				// The pair's result is added into the single running total.
				result.add(PrintCounter.buildCounterSum(previous, current));
			}
			// The current row becomes previous, so the device's highest reading is paired with its
			// lowest.
			previous = current;
		}
		rs.close();

		return result;
	}
	
	/**
	 * Returns one PrintCounter per year and month, each holding the sum of all devices' pairs
	 * whose later reading falls in that month. A bucket's counterId is the year's digits followed
	 * by the month's without padding, so for a four-digit year month 3 gives a five-digit id and
	 * month 11 a six-digit one. With addInvalid, zeroed buckets are created up front so months
	 * without readings still appear.
	 */
	public PrintCounterList getTotalsCounterMonthly(UserLogin login, int year, int month,  Date from, Date to, boolean incAll, String filter, boolean addInvalid) throws Exception {
		PrintCounterList result = new PrintCounterList(null);
		String sqlFixed = "select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, devices.ipAddress from counters"
				+ " inner join %s on counters.deviceId = t1.deviceId"
				+ " and counters.counterId = t1.counterId"
				+ " inner join devices on t1.deviceId = devices.deviceId"
				+ " inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId "
				+ " %s"
				+ "  UNION ALL "
				+ " select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, devices.ipAddress from counters inner join %s on counters.deviceId = t1.deviceId"
				+ " and counters.counterId = t1.counterId"
				+ " inner join devices on t1.deviceId = devices.deviceId"
				+ " inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId "
				+ " %s"
				+ " order by deviceId, ipAddress, counterYear, counterMonth, counterId";
		
		// Grouping by year, month and device yields one lowest and one highest reading per device
		// and month.
		String minSubquery = "(select min(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by year(counterDate), month(counterDate),"
				+ " deviceId) as t1";
		String maxSubquery = "(select max(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by year(counterDate), month(counterDate),"
				+ " deviceId) as t1";
		String counterIdSelectSubquery = "select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, devices.ipAddress from counters inner join devices on counters.deviceId = devices.deviceId"
				+ " where counterId = (select MAX(counterId) as counterId from counters where counterId < %d and deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		String betweenSelectSubquery = "select counters.*, devices.ipAddress from counters inner join devices on counters.deviceId = devices.deviceId"
				+ " where counterId = (select MIN(counterId) as counterId from counters where counterId > %d and counterId < %d and deviceId = '%s' and total > 0 and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		
		String datePart = "";
		
		if (from != null && to != null) {
			datePart += getDateSqlBetween(" and counterDate between '%s' and '%s'", from, to);
			// Creates zeroed buckets for every month from the month of from through the month of
			// to, inclusive.
			if (addInvalid) {
				Calendar ca = new GregorianCalendar();
				ca.setTime(from);
				Calendar cb = new GregorianCalendar();
				cb.setTime(to);
				
				// The first loop covers all months in the years before to's year; adding one month
				// moves the calendar across year ends.
				while (ca.get(Calendar.YEAR) < cb.get(Calendar.YEAR)) {
					PrintCounter pc = new PrintCounter(); pc.zeroUnsetValues();
					pc.counterYear = ca.get(Calendar.YEAR);
					pc.counterMonth = ca.get(Calendar.MONTH) + 1;
					pc.counterId = Integer.parseInt(String.valueOf(pc.counterYear) + String.valueOf(pc.counterMonth));
					result.add(pc);
					
					ca.add(Calendar.MONTH, +1);
				}
				
				// The second loop covers to's year up to to's month. If from lies after to,
				// neither loop adds a bucket.
				while (ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.MONTH) <= cb.get(Calendar.MONTH)) {
					PrintCounter pc = new PrintCounter(); pc.zeroUnsetValues();
					pc.counterYear = ca.get(Calendar.YEAR);
					pc.counterMonth = ca.get(Calendar.MONTH) + 1;
					pc.counterId = Integer.parseInt(String.valueOf(pc.counterYear) + String.valueOf(pc.counterMonth));
					result.add(pc);
					
					ca.add(Calendar.MONTH, +1);
				}
				
			}
		} else {
			if (year > 0) {
				datePart += String.format(" and year(counterDate) = %d", year);
				
				// A year with no month gets all twelve months pre-created.
				if (addInvalid && month == 0) {
					for (int i=1; i<=12; i++) {
						PrintCounter pc = new PrintCounter(); pc.zeroUnsetValues();
						pc.counterYear = year;
						pc.counterMonth = i;
						pc.counterId = Integer.parseInt(String.valueOf(pc.counterYear) + String.valueOf(pc.counterMonth));
						result.add(pc);
					}
				}
			}
			
			// A month filter always adds that month's bucket, even without addInvalid, and its
			// year is zero when no year was given.
			if (month > 0) {
				datePart += String.format(" and month(counterDate) = %d", month);
				
				PrintCounter pc = new PrintCounter(); pc.zeroUnsetValues();
				pc.counterYear = year;
				pc.counterMonth = month;
				pc.counterId = Integer.parseInt(String.valueOf(pc.counterYear) + String.valueOf(pc.counterMonth));
				result.add(pc);
			}
		}
		
		String sqlMin = String.format(minSubquery, datePart);
		String sqlMax = String.format(maxSubquery, datePart);
		
		String where = "where 1=1";
		
		if (!incAll)
			where += " and managed = " + trueString;
		
		String filterPart = parseFilter(filter);
		if (!StringUtils.isNullOrEmpty(filterPart))
			where += " and " + filterPart;
		
		if (login != null && login.hasGroups())
			where += " and devices.groupId in " + login.getGroupInClause();
		
		String sql = String.format(sqlFixed, sqlMin, where, sqlMax, where);
		ResultSet rs =  store.getResultSet(sql, false);
		
		PrintCounter previous = null;
		PrintCounter current = null;
		String lastDeviceId = "";
		
		while (rs.next()) {
			current = new PrintCounter();
			StoreMapper.mapFromResultSet(rs, current);
			
			// Same predecessor step as in getTotalsCounter, pulling the device's reading just
			// before the range into the first pair.
			if (!current.deviceId.equals(lastDeviceId)) {
				lastDeviceId = current.deviceId;
				sql = String.format(counterIdSelectSubquery, current.counterId, current.deviceId);
				ResultSet rsCounterId = store.getResultSet(sql, false);

				if (rsCounterId.next()) {
					previous = new PrintCounter();
					StoreMapper.mapFromResultSet(rsCounterId, previous);
				}
				rsCounterId.close();
			}
			
			// Rows of consecutive months follow each other, so the pair from one month's highest
			// reading to the next month's lowest is also counted, in the later month's bucket.
			if (previous != null && current != null && previous.deviceId.equals(current.deviceId)) {
				if (previous.total < 0) {			//if counter is not found, try next
					sql = String.format(betweenSelectSubquery, previous.counterId, current.counterId, previous.deviceId);
					ResultSet rsCounterId = store.getResultSet(sql, false);
					
					if (rsCounterId.next()) {
						previous = new PrintCounter();
						StoreMapper.mapFromResultSet(rsCounterId, previous);
					}
					
					rsCounterId.close();
				}
				
				// The bucket is found by the later reading's year and month. A missing one is
				// created and appended, so months outside the pre-created set still show up.
				PrintCounter pc = result.getByYearMonth(current.counterYear, current.counterMonth);
				if (pc == null) {
					pc = new PrintCounter();
					pc.zeroUnsetValues();
					pc.counterMonth = current.counterMonth;
					pc.counterYear = current.counterYear;
					pc.counterId = Integer.parseInt(String.valueOf(pc.counterYear) + String.valueOf(pc.counterMonth));
					
					result.add(pc);
				}
				
				PrintCounter sumCounter = PrintCounter.buildCounterSum(previous, current);
				pc.add(sumCounter);
			}
			
			// Keeping the last row lets the next month's lowest reading pair with this month's
			// highest.
			previous = current;
		}
		rs.close();
		
		return result;
	}
	
	/**
	 * Returns one PrintCounter per day of the month, keyed only by the day number, so the same day
	 * in different months adds into one bucket. After summing, each bucket gets applyAvarageFaktor
	 * with the number of months between the earliest and latest counted readings, as computed by
	 * DateUtils.getMonthsDifference.
	 */
	public PrintCounterList getTotalsCounterDaily(UserLogin login, int year, int month, Date from, Date to, boolean incAll, String filter, boolean addInvalid) throws Exception {
		PrintCounterList result = new PrintCounterList(null);
		String sqlFixed = "select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, day(counters.counterDate) as counterDay, devices.ipAddress from counters"
				+ " inner join %s on counters.deviceId = t1.deviceId"
				+ " and counters.counterId = t1.counterId"
				+ " inner join devices on t1.deviceId = devices.deviceId "
				+ " inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId "
				+ " %s"
				+ "  UNION ALL"
				+ " select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, day(counters.counterDate) as counterDay, devices.ipAddress from counters inner join %s on counters.deviceId = t1.deviceId"
				+ " and counters.counterId = t1.counterId"
				+ " inner join devices on t1.deviceId = devices.deviceId "
				+ " inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId "
				+ " %s"
				+ " order by deviceId, ipAddress, counterYear, counterMonth, counterDay, counterId";
		
		String minSubquery = "(select min(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by year(counterDate), month(counterDate), day(counterDate),"
				+ " deviceId) as t1";
		String maxSubquery = "(select max(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by year(counterDate), month(counterDate), day(counterDate),"
				+ " deviceId) as t1";
		String counterIdSelectSubquery = "select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, day(counters.counterDate) as counterDay, devices.ipAddress from counters inner join devices on counters.deviceId = devices.deviceId"
				+ " where counterId = (select MAX(counterId) as counterId from counters where counterId < %d and deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		String betweenSelectSubquery = "select counters.*, devices.ipAddress from counters inner join devices on counters.deviceId = devices.deviceId"
				+ " where counterId = (select MIN(counterId) as counterId from counters where counterId > %d and counterId < %d and deviceId = '%s' and total > 0 and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		
		String datePart = "";
		// Pre-creates days 1 to 31 with counterId equal to the day, so every day appears even
		// without readings.
		if (addInvalid) {
			for (int i=1; i<=31; i++) {
				PrintCounter pc = new PrintCounter(); pc.zeroUnsetValues();
				pc.counterDay = i;
				pc.counterId = i;
				result.add(pc);
			}
		}
		
		if (from != null && to != null) {
			datePart += getDateSqlBetween(" and counterDate between '%s' and '%s'", from, to);
		} else {
			if (year > 0)
				datePart += String.format(" and year(counterDate) = %d", year);
			
			if (month > 0)
				datePart += String.format(" and month(counterDate) = %d", month);
		}
		
		String sqlMin = String.format(minSubquery, datePart);
		String sqlMax = String.format(maxSubquery, datePart);
		
		String where = "where 1=1";

		if (!incAll)
			where += " and managed = " + trueString;
		
		String filterPart = parseFilter(filter);
		if (!StringUtils.isNullOrEmpty(filterPart))
			where += " and " + filterPart;
		
		if (login != null && login.hasGroups())
			where += " and devices.groupId in " + login.getGroupInClause();
		
		String sql = String.format(sqlFixed, sqlMin, where, sqlMax, where);
		ResultSet rs =  store.getResultSet(sql, false);
		
		PrintCounter previous = null;
		PrintCounter current = null;
		// The earliest earlier reading and the latest later reading across counted pairs set the
		// averaging span.
		Timestamp firstDate = null;
		Timestamp lastDate = null;
		// Set to false only when a predecessor was loaded for a device's first row, so that pair
		// adds to a bucket but not to the span.
		boolean firstInSeries = true;
		String lastDeviceId = "";
		
		while (rs.next()) {
			current = new PrintCounter();
			StoreMapper.mapFromResultSet(rs, current);
			
			if (!current.deviceId.equals(lastDeviceId)) {
				lastDeviceId = current.deviceId;
				sql = String.format(counterIdSelectSubquery, current.counterId, current.deviceId);
				ResultSet rsCounterId = store.getResultSet(sql, false);
				
				if (rsCounterId.next()) {
					firstInSeries = false;
					previous = new PrintCounter();
					StoreMapper.mapFromResultSet(rsCounterId, previous);
				}
				rsCounterId.close();
			}
			
			if (previous != null && current != null) {
				if (previous.deviceId.equals(current.deviceId)) {
					if (previous.total < 0) {			//if counter is not found, try next
						sql = String.format(betweenSelectSubquery, previous.counterId, current.counterId, previous.deviceId);
						ResultSet rsCounterId = store.getResultSet(sql, false);
						
						if (rsCounterId.next()) {
							previous = new PrintCounter();
							StoreMapper.mapFromResultSet(rsCounterId, previous);
						}
						
						rsCounterId.close();
					}
					
					// The bucket lookup uses only the day of the later reading.
					PrintCounter pc = result.getByDay(current.counterDay);
					if (pc == null) {
						pc = new PrintCounter();
						pc.zeroUnsetValues();
						pc.counterDay = current.counterDay;
						pc.counterId = current.counterDay;
						
						result.add(pc);
					}
					
					PrintCounter sumCounter = PrintCounter.buildCounterSum(previous, current);
					pc.add(sumCounter);
				}
				
				// This runs even when the two rows belong to different devices, in which case
				// previous is the prior device's last row.
				if (firstInSeries) {
					if (firstDate == null) {
						firstDate = previous.counterDate;
					} else {
						if (previous.counterDate.before((Date) firstDate))
							firstDate = previous.counterDate;
					}
					
					if (lastDate == null) {
						lastDate = current.counterDate;
					} else {
						if (current.counterDate.after((Date) lastDate))
							lastDate = current.counterDate;
					}
				}
			}
			
			// Reset each row so only the predecessor pair is kept out of the span.
			firstInSeries = true;
			previous = current;
		}
		
		rs.close();
		// Without any counted pair the factor stays 1.
		int monthDifference = 1;
		if (firstDate != null && lastDate != null) {
			monthDifference = DateUtils.getMonthsDifference(firstDate, lastDate);
		}
		
		for (PrintCounter pc : result) {	// divide the sum counters by month diff
			pc.applyAvarageFaktor(monthDifference);
		}
		
		return result;
	}
	
	/**
	 * Returns one PrintCounter per hour of the day, summed over all days and devices. It follows
	 * getTotalsCounterDaily except that no lookup replaces a reading with a negative total, and
	 * the averaging factor is the number of days between the earliest and latest counted readings,
	 * from DateUtils.getDaysDifference.
	 */
	public PrintCounterList getTotalsCounterHourly(UserLogin login, int year, int month, Date from, Date to, boolean incAll, String filter, boolean addInvalid) throws Exception {
		PrintCounterList result = new PrintCounterList(null);
		// The hour column comes from the inherited buildHour expression, and ordering by it keeps
		// each day's hours in sequence.
		String sqlFixed = "select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, day(counters.counterDate) as counterDay, " + buildHour("counters.counterDate") + " as counterHour, devices.ipAddress from counters"
				+ " inner join %s on counters.deviceId = t1.deviceId"
				+ " and counters.counterId = t1.counterId"
				+ " inner join devices on t1.deviceId = devices.deviceId "
				+ " inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId "
				+ " %s"
				+ "  UNION ALL "
				+ " select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, day(counters.counterDate) as counterDay, " + buildHour("counters.counterDate") + " as counterHour, devices.ipAddress from counters inner join %s on counters.deviceId = t1.deviceId"
				+ " and counters.counterId = t1.counterId"
				+ " inner join devices on t1.deviceId = devices.deviceId "
				+ " inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId "
				+ " %s"
				+ " order by deviceId, ipAddress, counterYear, counterMonth, counterDay, counterHour, counterId";
		
		// Grouping adds the hour, giving one lowest and one highest reading per device and hour.
		String minSubquery = "(select min(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by year(counterDate), month(counterDate), day(counterDate),"
				+ " " + buildHour("counterDate") + ", deviceId) as t1";
		String maxSubquery = "(select max(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by year(counterDate), month(counterDate), day(counterDate),"
				+ " " + buildHour("counterDate") + ", deviceId) as t1";
		String counterIdSelectSubquery = "select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, day(counters.counterDate) as counterDay, " + buildHour("counters.counterDate") + " as counterHour, devices.ipAddress from counters inner join devices on counters.deviceId = devices.deviceId"
				+ " where counterId = (select MAX(counterId) as counterId from counters where counterId < %d and deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		
		String datePart = "";
		if (addInvalid) {
			// Pre-created buckets cover hours 0 to 23 and carry the hour plus one as counterId, so
			// hour 0 gets 1.
			for (int i=0; i<=23; i++) {
				PrintCounter pc = new PrintCounter(); pc.zeroUnsetValues();
				pc.counterHour = i;
				pc.counterId = i+1;
				result.add(pc);
			}
		}
		
		if (from != null && to != null) {
			datePart += getDateSqlBetween(" and counterDate between '%s' and '%s'", from, to);
		} else {
			if (year > 0)
				datePart += String.format(" and year(counterDate) = %d", year);
			
			if (month > 0)
				datePart += String.format(" and month(counterDate) = %d", month);
		}
		
		String sqlMin = String.format(minSubquery, datePart);
		String sqlMax = String.format(maxSubquery, datePart);
		
		String where = "where 1=1";

		if (!incAll)
			where += " and managed = " + trueString;
		
		String filterPart = parseFilter(filter);
		if (!StringUtils.isNullOrEmpty(filterPart))
			where += " and " + filterPart;
		
		if (login != null && login.hasGroups())
			where += " and devices.groupId in " + login.getGroupInClause();
		
		String sql = String.format(sqlFixed, sqlMin, where, sqlMax, where);

		// Writes the full query to standard output before running it.
		System.out.println(sql);
		ResultSet rs =  store.getResultSet(sql, false);
		
		PrintCounter previous = null;
		PrintCounter current = null;
		Timestamp firstDate = null;
		Timestamp lastDate = null;
		boolean firstInSeries = true;
		String lastDeviceId = "";
		
		while (rs.next()) {
			current = new PrintCounter();
			StoreMapper.mapFromResultSet(rs, current);
			
			if (!current.deviceId.equals(lastDeviceId)) {
				lastDeviceId = current.deviceId;
				sql = String.format(counterIdSelectSubquery, current.counterId, current.deviceId);
				ResultSet rsCounterId = store.getResultSet(sql, false);

				if (rsCounterId.next()) {
					// A device whose predecessor exists keeps that first pair out of the day span,
					// as in the daily method.
					firstInSeries = false;
					previous = new PrintCounter();
					StoreMapper.mapFromResultSet(rsCounterId, previous);
				}
				rsCounterId.close();
			}
			
			if (previous != null && current != null) {
				if (previous.deviceId.equals(current.deviceId)) {
					// Buckets are found by hour only; one created here takes the hour itself as
					// counterId.
					PrintCounter pc = result.getByHour(current.counterHour);
					if (pc == null) {
						pc = new PrintCounter();
						pc.zeroUnsetValues();
						pc.counterHour = current.counterHour;
						pc.counterId = current.counterHour;
						
						result.add(pc);
					}
					
					PrintCounter sumCounter = PrintCounter.buildCounterSum(previous, current);
					pc.add(sumCounter);
				}
				
				// The span is widened with the earlier row's date and the later row's date of each
				// pair, predecessor pairs excluded.
				if (firstInSeries) {
					if (firstDate == null) {
						firstDate = previous.counterDate;
					} else {
						if (previous.counterDate.before((Date) firstDate))
							firstDate = previous.counterDate;
					}
					
					if (lastDate == null) {
						lastDate = current.counterDate;
					} else {
						if (current.counterDate.after((Date) lastDate))
							lastDate = current.counterDate;
					}
				}
			}
			
			firstInSeries = true;
			previous = current;
		}
		
		rs.close();
		int monthDifference = 1;
		if (firstDate != null && lastDate != null) {
			// The factor is a day count even though the variable keeps its month name.
			monthDifference = DateUtils.getDaysDifference(firstDate, lastDate);
		}
		
		for (PrintCounter pc : result) {	// divide the counters by day diff
			pc.applyAvarageFaktor(monthDifference);
		}
		
		return result;
	}
	
	/**
	 * Returns six labelled values in a fixed order: printer mono, printer colour, copier mono,
	 * copier colour, scanner total, and fax with mono and colour added together. Values come from
	 * getTotalsCounter and are cast to int, with labels from the thread's localizer.
	 */
	public List<IntValue> getCounterRatioFormat(UserLogin login, int year, int month, Date from, Date to, boolean incAll, String filter) throws Exception{
		List<IntValue> values = new ArrayList<IntValue>();
		
		PrintCounter total = getTotalsCounter(login, year,month, from, to, incAll, filter);
		
		values.add(new IntValue((int) total.printerMono, ThreadLocalizer.getRestLocalizer().printerMono));
		values.add(new IntValue((int) total.printerColor, ThreadLocalizer.getRestLocalizer().printerColor));
		values.add(new IntValue((int) total.copierMono, ThreadLocalizer.getRestLocalizer().copierMono));
		values.add(new IntValue((int) total.copierColor, ThreadLocalizer.getRestLocalizer().copierColor));
		values.add(new IntValue((int) total.scannerTotal, ThreadLocalizer.getRestLocalizer().scannerTotal));
		values.add(new IntValue((int) (total.faxMono+total.faxColor), ThreadLocalizer.getRestLocalizer().fax));
		
		return values;
	}
	
	/**
	 * Returns a map with three keys: 1 holds the six labelled usage values, 2 holds total mono and
	 * total colour, and 3 holds the monthly list they were summed from. The totals come from the
	 * monthly buckets via getCounterTotals rather than from getTotalsCounter, so pairs that cross
	 * month ends are counted as well.
	 */
	public Map<Integer, Object> getCounterRatios(UserLogin login, int year, int month, Date from, Date to, boolean incAll, String filter) throws Exception{
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		
		List<IntValue> values = new ArrayList<IntValue>();
		List<IntValue> colorRatio = new ArrayList<IntValue>();
		
		PrintCounterList clist = getCounterMonthly(login, year, month, from, to, incAll, filter);
		PrintCounter total = getCounterTotals(clist);
		
		values.add(new IntValue((int) total.printerMono, ThreadLocalizer.getRestLocalizer().printerMono));
		values.add(new IntValue((int) total.printerColor, ThreadLocalizer.getRestLocalizer().printerColor));
		values.add(new IntValue((int) total.copierMono, ThreadLocalizer.getRestLocalizer().copierMono));
		values.add(new IntValue((int) total.copierColor, ThreadLocalizer.getRestLocalizer().copierColor));
		values.add(new IntValue((int) total.scannerTotal, ThreadLocalizer.getRestLocalizer().scannerTotal));
		values.add(new IntValue((int) (total.faxMono+total.faxColor), ThreadLocalizer.getRestLocalizer().fax));
		
		colorRatio.add(new IntValue((int) total.totalMono, ThreadLocalizer.getRestLocalizer().totalMono));
		colorRatio.add(new IntValue((int) total.totalColor, ThreadLocalizer.getRestLocalizer().totalColor));
		
		map.put(1, values);
		map.put(2, colorRatio);
		map.put(3, clist);
		
		return map;
	}
	
	/**
	 * Returns total mono and total colour from getTotalsCounter as two labelled values.
	 */
	public List<IntValue> getClickRatioColor(UserLogin login, int year, int month, Date from, Date to, boolean incAll, String filter) throws Exception{
		List<IntValue> values = new ArrayList<IntValue>();
		
		PrintCounter total = getTotalsCounter(login, year,month, from, to, incAll, filter);
		
		values.add(new IntValue((int) total.totalMono, ThreadLocalizer.getRestLocalizer().totalMono));
		values.add(new IntValue((int) total.totalColor, ThreadLocalizer.getRestLocalizer().totalColor));
		
		return values;
	}
	
	/**
	 * Adds every entry of the list into a zeroed counter; an empty list gives all zeros, and zero
	 * buckets add nothing.
	 */
	public PrintCounter getCounterTotals(PrintCounterList list) throws Exception{
		PrintCounter total = new PrintCounter(); total.zeroUnsetValues();
		
		for(PrintCounter counter : list)
			total.add(counter);
		
		return total;
	}
	
	/**
	 * Calls the monthly method with addInvalid set, so every month in the range has a bucket.
	 */
	public PrintCounterList getCounterMonthly(UserLogin login, int year, int month, Date from, Date to, boolean incAll, String filter) throws Exception {
		return getTotalsCounterMonthly(login,  year,  month, from, to, incAll, filter, true);
	}
	
	/**
	 * Calls the daily method with addInvalid set, so all 31 day buckets are present.
	 */
	public PrintCounterList getCounterDaily(UserLogin login, int year, int month, Date from, Date to, boolean incAll, String filter) throws Exception {
		return getTotalsCounterDaily(login,  year,  month, from, to, incAll, filter, true);
	}
	
	/**
	 * Calls the hourly method with addInvalid set, so all 24 hour buckets are present.
	 */
	public PrintCounterList getCounterHourly(UserLogin login, int year, int month, Date from, Date to, boolean incAll, String filter) throws Exception {
		return getTotalsCounterHourly(login,  year,  month, from, to, incAll, filter, true);
	}
	
	/**
	 * Builds one history entry per matching device, ordered by IP address. Each entry pairs the
	 * device's reading just before the range with its last reading in the range. When the device
	 * has no reading, the entry is built from the device's own columns. The flags for colour
	 * levels and extended counters apply to the whole list and decide the entry type and the
	 * report template.
	 */
	public CounterHistoryList getCounterHistory(UserLogin login, int year, int month, Date from, Date to, boolean incAll, String filter) throws Exception {
		CounterHistoryList countersList = new CounterHistoryList();
		// Both flags start from the agent's tracking settings and are only ever switched on inside
		// the loop, never off.
		countersList.incColorLevels = AgentManager.getInstance().getConfigHandler(store.getAgentId()).getTrackingConfig().isTrackColorLevelCounters();
		countersList.incTCounters = AgentManager.getInstance().getConfigHandler(store.getAgentId()).getTrackingConfig().isTrackExtendedCounters();
		
		// The parenthesis opened here is closed once the date conditions have been appended.
		String counterIdSelectMinSubquery = "select * from counters where counterId = (select min(counterId) from counters where deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue();
		String counterIdSelectMaxSubquery = "select * from counters where counterId = (select max(counterId) from counters where deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue();
		
		// Finds the reading just before a given counterId for the device.
		String counterIdSelectSubquery = "select * from counters where counterId = (select MAX(counterId) as counterId from counters where counterId < %d and deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		// Finds the first reading with a positive total strictly between two counterIds.
		String betweenSelectSubquery = "select * from counters where counterId = (select MIN(counterId) as counterId from counters where counterId > %d and counterId < %d and deviceId = '%s' and total > 0 and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		
		
		if (from != null && to != null) {
			counterIdSelectMinSubquery += getDateSqlBetween(" and counterDate between '%s' and '%s'", from, to);
			counterIdSelectMaxSubquery += getDateSqlBetween(" and counterDate between '%s' and '%s'", from, to);
		} else {
			if (year > 0) {
				counterIdSelectMinSubquery += String.format(" and year(counterDate) = %d", year);
				counterIdSelectMaxSubquery += String.format(" and year(counterDate) = %d", year);
			}
			
			if (month > 0) {
				counterIdSelectMinSubquery += String.format(" and month(counterDate) = %d", month);
				counterIdSelectMaxSubquery += String.format(" and month(counterDate) = %d", month);
			}
		}
		
		counterIdSelectMinSubquery += ")";
		counterIdSelectMaxSubquery += ")";
		
		String order = " order by devices.ipAddress";
		// Selects the device columns copied into each entry; unlike the totals methods, the filter
		// clause is added only when the raw filter text is not empty.
		String sqlDevices = "select deviceId, name, hostName, ipAddress, model, manufacturer, location, fetchColorLevelCounters, devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre from devices "
				+ " inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId "
				+ " where 1=1";

		if (!incAll)
			sqlDevices += " and managed = " + trueString;
		if (!StringUtils.isNullOrEmpty(filter)) {
			String filterPart = parseFilter(filter);
			sqlDevices += " and " + filterPart;
		}
		
		if (login != null && login.hasGroups())
			sqlDevices += " and devices.groupId in " + login.getGroupInClause();
		
		ResultSet rs =  store.getResultSet(sqlDevices + order, false);
		while (rs.next()) {
			CounterHistory first = null;
			CounterHistory last = null;
			CounterHistory result = null;
			String deviceId = rs.getString(1);
			
			// Both the lowest and the highest reading for the device are queried before either is
			// read, and both result sets are closed after the two branches.
			String sql = String.format(counterIdSelectMinSubquery, deviceId);
			ResultSet rsMin = store.getResultSet(sql, false);
			
			sql = String.format(counterIdSelectMaxSubquery, deviceId);
			ResultSet rsMax = store.getResultSet(sql, false);
			
			DeviceGroup deviceGroup = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(rs.getString("groupId"));
					
			if (!countersList.incColorLevels) {
				// A device or its group asking for colour levels turns the flag on for the rest of
				// the list.
				countersList.incColorLevels = isFetchColorLevelCounters(rs.getInt("fetchColorLevelCounters"), deviceGroup);
			}
			
			if (!countersList.incTCounters) {
				// Passing systemDefault skips the device level, so the group's setting decides
				// first and the tracking config second.
				countersList.incTCounters = isFetchExtendedCounters(FetchTypes.systemDefault.getValue(), deviceGroup);
			}
			
			// A reading in the range exists, so first starts as the earliest one.
			if (rsMin.next()) {
				if (countersList.incTCounters)
					first = new TCounterHistory();
				else
					first = new CounterHistory();
				
				if (deviceGroup != null)
					first.group = deviceGroup.groupName;
				
				// The device row is mapped first and the reading second, so the entry carries both
				// the device details and the counter values.
				StoreMapper.mapFromResultSet(rs, first);
				StoreMapper.mapFromResultSet(rsMin, first);
				
				// If a reading exists before the earliest one in range, it replaces first, so the
				// span starts just before the range.
				sql = String.format(counterIdSelectSubquery, first.counterId, deviceId);
				ResultSet rsCounterId = store.getResultSet(sql, false);
				if (rsCounterId.next()) {
					if (countersList.incTCounters)
						first = new TCounterHistory();
					else
						first = new CounterHistory();
					
					StoreMapper.mapFromResultSet(rs, first);
					StoreMapper.mapFromResultSet(rsCounterId, first);
				}
				rsCounterId.close();
				
				// Colour levels and extended counters are loaded from the store for that reading.
				if (countersList.incColorLevels)
					store.getStore().fillColorLevelCounter(first);
				
				if (countersList.incTCounters)
					store.getStore().fillTCounter((TCounterHistory)first);
			}
			
			// last is the latest reading in range; no predecessor step applies to it.
			if (rsMax.next()) {
				if (countersList.incTCounters)
					last = new TCounterHistory();
				else
					last = new CounterHistory();
				
				if (deviceGroup != null)
					last.group = deviceGroup.groupName;
				
				StoreMapper.mapFromResultSet(rs, last);
				StoreMapper.mapFromResultSet(rsMax, last);
				
				if (countersList.incColorLevels)
					store.getStore().fillColorLevelCounter(last);
				
				if (countersList.incTCounters)
					store.getStore().fillTCounter((TCounterHistory)last);
			}
			
			rsMin.close();
			rsMax.close();
			
			if (first != null && last != null) {
				// A negative total on the first reading is replaced by the first positive reading
				// before last, if there is one.
				if (first.total < 0) {			//if counter is not found, try next
					sql = String.format(betweenSelectSubquery, first.counterId, last.counterId, first.deviceId);
					ResultSet rsCounterId = store.getResultSet(sql, false);

					if (rsCounterId.next()) {
						if (countersList.incTCounters)
							first = new TCounterHistory();
						else
							first = new CounterHistory();
						
						StoreMapper.mapFromResultSet(rs, first);
						StoreMapper.mapFromResultSet(rsCounterId, first);
						
						if (countersList.incColorLevels)
							store.getStore().fillColorLevelCounter(first);
						
						if (countersList.incTCounters)
							store.getStore().fillTCounter((TCounterHistory)first);
					}
					
					rsCounterId.close();
				}
				
				// The extended variant is used when extended counters are on, which also relies on
				// first and last having been created as TCounterHistory.
				if (countersList.incTCounters)
					result = TCounterHistory.buildCounterSum((TCounterHistory)first, (TCounterHistory)last);
				else
					result = CounterHistory.buildCounterSum(first, last);
			} else {
				// With no reading at one or both ends, both sides come from the device columns
				// alone, so the device still gets an entry.
				if (countersList.incTCounters)
					first = new TCounterHistory();
				else
					first = new CounterHistory();
				
				if (deviceGroup != null)
					first.group = deviceGroup.groupName;
				
				StoreMapper.mapFromResultSet(rs, first);
				
				if (countersList.incTCounters)
					last = new TCounterHistory();
				else
					last = new CounterHistory();
				
				if (deviceGroup != null)
					last.group = deviceGroup.groupName;
						
				StoreMapper.mapFromResultSet(rs, last);
				
				if (countersList.incTCounters) {
					result = TCounterHistory.buildCounterSum((TCounterHistory)first, (TCounterHistory)last);					
				} else {
					result = CounterHistory.buildCounterSum(first, last);
				}
			}
			
			if (result != null)
				countersList.add(result);
			
			// The entry also carries the last reading's absolute mono and colour totals beside the
			// pair result.
			if (last != null) {
				result.totalCounterMono = last.totalMono;
				result.totalCounterColor = last.totalColor;
			}
		}
		rs.close();
		
		return countersList;
	}

	/**
	 * Streams the history from getCounterHistory through a renderer template, one line per device.
	 * The colour-level template is chosen when any device turned colour levels on, and extended
	 * counter columns are inserted when that flag is set.
	 */
	public void exportCounterHistory(UserLogin login, int year, int month, Date from, Date to, boolean incAll, String filter, OutputStream reportOut, String title, RenderType format) throws Exception 	{
		CounterHistoryList data = getCounterHistory(login, year, month, from, to, incAll, filter);
		String templateName;

		templateName = "ClicksHistory";
		if (data.incColorLevels)
			templateName = "ClicksHistoryColorLevel";

		FieldRenderer rendererTpl = AgentManager.getInstance().getNotificationHandler(store.getAgentId()).loadRendererTemplate(templateName, "", format);
		rendererTpl.setReportName(title);

		// Counter columns are inserted before the output is opened and before any line is filled.
		if (data.incTCounters) {
			TCounterList tcnt = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getTCounterNames();
			appendTCounters(rendererTpl, tcnt);
		}

		((IORenderer)rendererTpl).openOut(reportOut);
		for (CounterHistory ch : data) {
			// Clearing before each fill keeps one device's values from carrying into the next
			// line.
			rendererTpl.clearFieldValues();
			rendererTpl.fillFieldValues(ch, null);
			((IORenderer)rendererTpl).renderLine();
		}
		((IORenderer)rendererTpl).closeOut();
	}
	
	/**
	 * Decides colour-level fetching in three steps: an explicit yes or no on the device wins, then
	 * an explicit yes or no on the group, and otherwise the agent's tracking setting. Example: a
	 * device value that is neither yes nor no in a group set to no returns false without reading
	 * the config.
	 */
	public boolean isFetchColorLevelCounters(int value, DeviceGroup deviceGroup) {
		if (value == FetchTypes.yes.getValue())
			return true;
		else if (value == FetchTypes.no.getValue())
			return false;
		else {
			if (deviceGroup != null) {
				if (deviceGroup.fetchColorLevelCounters == FetchTypes.yes.getValue())
					return true;
				else if (deviceGroup.fetchColorLevelCounters == FetchTypes.no.getValue())
					return false;
			}
			
			return AgentManager.getInstance().getConfigHandler(store.getAgentId()).getTrackingConfig().isTrackColorLevelCounters();
		}
	}
	
	/**
	 * Uses the same three steps for extended counters, reading the group's fetchExtendedCounters
	 * field.
	 */
	public boolean isFetchExtendedCounters(int value, DeviceGroup deviceGroup) {
		if (value == FetchTypes.yes.getValue())
			return true;
		else if (value == FetchTypes.no.getValue())
			return false;
		else {
			if (deviceGroup != null) {
				if (deviceGroup.fetchExtendedCounters == FetchTypes.yes.getValue())
					return true;
				else if (deviceGroup.fetchExtendedCounters == FetchTypes.no.getValue())
					return false;
			}
			
			return AgentManager.getInstance().getConfigHandler(store.getAgentId()).getTrackingConfig().isTrackExtendedCounters();
		}
	}

	/**
	 * Builds one entry per matching device from its latest ReadOut reading up to the cut-off,
	 * ordered by IP address. A device without such a reading is listed with its device columns
	 * only. The flags work as in getCounterHistory.
	 */
	public CounterHistoryList getCounterLevelHistory(UserLogin login, int year, int month, Date from, Date to, boolean incAll, String filter) throws Exception {
		CounterHistoryList countersList = new CounterHistoryList();
		countersList.incColorLevels = AgentManager.getInstance().getConfigHandler(store.getAgentId()).getTrackingConfig().isTrackColorLevelCounters();
		countersList.incTCounters = AgentManager.getInstance().getConfigHandler(store.getAgentId()).getTrackingConfig().isTrackExtendedCounters();

		String counterIdSelectMaxSubquery = "select * from counters where counterId = (select max(counterId) from counters where deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue();

		// When from is given it is the only cut-off: the pattern writes its date with a literal
		// end-of-day time, to is not read, and year and month are used only when from is null.
		if (from != null) {
			counterIdSelectMaxSubquery += String.format(" and counterDate <= '%s'", new SimpleDateFormat("yyyy-MM-dd 23:59:59").format(from));
		} else {
			if (year > 0) {
				counterIdSelectMaxSubquery += String.format(" and year(counterDate) = %d", year);
			}
			
			if (month > 0) {
				counterIdSelectMaxSubquery += String.format(" and month(counterDate) = %d", month);
			}
		}

		counterIdSelectMaxSubquery += ")";

		String order = " order by devices.ipAddress";
		String sqlDevices = "select deviceId, name, hostName, ipAddress, model, manufacturer, location, fetchColorLevelCounters, "
				+ " devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre from devices "
				+ " inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId "
				+ " where 1=1";

		if (!incAll)
			sqlDevices += " and managed = " + trueString;
		if (!StringUtils.isNullOrEmpty(filter)) {
			String filterPart = parseFilter(filter);
			sqlDevices += " and " + filterPart;
		}

		if (login != null && login.hasGroups())
			sqlDevices += " and devices.groupId in " + login.getGroupInClause();
		
		ResultSet rs =  store.getResultSet(sqlDevices + order, false);
		while (rs.next()) {
			String deviceId = rs.getString(1);

			String sql = String.format(counterIdSelectMaxSubquery, deviceId);
			ResultSet rsMax = store.getResultSet(sql, false);
			DeviceGroup deviceGroup = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(rs.getString("groupId"));
			
			if (!countersList.incColorLevels) {
				countersList.incColorLevels = isFetchColorLevelCounters(rs.getInt("fetchColorLevelCounters"), deviceGroup);
			}
			
			if (!countersList.incTCounters) {
				countersList.incTCounters = isFetchExtendedCounters(FetchTypes.systemDefault.getValue(), deviceGroup);
			}

			// The latest reading is mapped after the device columns and enriched with colour
			// levels and extended counters when the flags are set.
			if (rsMax.next()) {
				CounterHistory ch;

				if (countersList.incTCounters)
					ch = new TCounterHistory();
				else
					ch = new CounterHistory();
				
				if (deviceGroup != null)
					ch.group = deviceGroup.groupName;
				
				StoreMapper.mapFromResultSet(rs, ch);
				StoreMapper.mapFromResultSet(rsMax, ch);

				if (countersList.incColorLevels)
					store.getStore().fillColorLevelCounter(ch);
				
				if (countersList.incTCounters)
					store.getStore().fillTCounter((TCounterHistory)ch);
				
				countersList.add(ch);
			} else {
				// Without a reading the device is still listed, with counter values left as set by
				// the entry's constructor.
				CounterHistory ch;
				if (countersList.incTCounters)
					ch = new TCounterHistory();
				else
					ch = new CounterHistory();
				
				if (deviceGroup != null)
					ch.group = deviceGroup.groupName;
				
				StoreMapper.mapFromResultSet(rs, ch);
				countersList.add(ch);
			}
			rsMax.close();
		}
		rs.close();
		
		return countersList;
	}
	
	/**
	 * Streams the level history through a renderer template, one line per device. The template and
	 * extra columns are chosen the same way as in exportCounterHistory.
	 */
	public void exportCounterLevelHistory(UserLogin login, int year, int month, Date from, Date to, boolean incAll, String filter, OutputStream reportOut, String title, RenderType format) throws Exception {
		CounterHistoryList data = getCounterLevelHistory(login, year, month, from, to, incAll, filter);
		String templateName;

		templateName = "CounterHistory";
		if (data.incColorLevels)
			templateName = "CounterHistoryColorLevel";
		FieldRenderer rendererTpl = AgentManager.getInstance().getNotificationHandler(store.getAgentId()).loadRendererTemplate(templateName, "", format);
		rendererTpl.setReportName(title);
		
		if (data.incTCounters) {
			TCounterList tcnt = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getTCounterNames();
			appendTCounters(rendererTpl, tcnt);
		}
	
		((IORenderer)rendererTpl).openOut(reportOut);
		for (CounterHistory ch : data) {
			rendererTpl.clearFieldValues();
			rendererTpl.fillFieldValues(ch, null);
			((IORenderer)rendererTpl).renderLine();
		}
		((IORenderer)rendererTpl).closeOut();
	}

	/**
	 * Inserts one Long column per extended counter at the position of the field whose source is
	 * tCounters, raising the index after each so the columns keep the list's order. An index of
	 * zero or below adds nothing.
	 */
	private void appendTCounters(FieldRenderer rendererBase, TCounterList tcnt) {
		int insertIndex = rendererBase.getFieldIndex(rendererBase.getFieldBySourceName("tCounters"));
		
		if (insertIndex > 0) {
			for (TCounter counter : tcnt) {
				rendererBase.addField(insertIndex, counter.counterName, counter.counterField, "TCounterHistory", "", FieldTypes.Long, "");
				insertIndex++;
			}
		}
	}
}
