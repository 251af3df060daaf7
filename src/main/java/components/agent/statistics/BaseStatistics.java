/*
 * Base for statistics queries over a store. It builds SQL fragments by filling date strings and
 * database-specific function templates from the store's data store into format strings. It also
 * rewrites filter text into qualified column expressions and offers date-difference helpers.
 */
package components.agent.statistics;

import components.agent.interfaces.IStoreHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BaseStatistics {

    protected IStoreHandler store;

    /**
     * Resolves a device's contact: the group's contactId when the device's is '-1', otherwise the
     * device's own.
     */
    protected static final String contactIdWhere = "case when devices.contactId = '-1' then devicegroups.contactId else devices.contactId end";
    /**
     * These static values are shared by every instance, and each constructor call overwrites them
     * with the latest store's true and false strings and values.
     */
    protected static String trueString = "";
    protected static String falseString = "";
    protected static String trueValue = "";
    protected static String falseValue = "";

    protected BaseStatistics(IStoreHandler store) {
        this.store = store;
        trueString = store.getStore().getDataStore().trueString;
        falseString = store.getStore().getDataStore().falseString;
        trueValue = store.getStore().getDataStore().trueValue;
        falseValue = store.getStore().getDataStore().falseValue;
    }

    protected String getDateSqlBetween(String sqlBase, Date startDate, Date endDate) {
        // Digits and colons are not pattern letters, so the time part is literal: the start is the
        // day at 00:00:00 and the end the day at 23:59:59, which covers both whole days.
        SimpleDateFormat formatterStart = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        SimpleDateFormat formatterEnd = new SimpleDateFormat("yyyy-MM-dd 23:59:59");

        String startValue = formatterStart.format(startDate);
        String endValue = formatterEnd.format(endDate);

        return String.format(sqlBase, startValue, endValue);
    }

    protected String getDateSql(String sqlBase, Date date) {
        String dateString = new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(date);
        return String.format(sqlBase, dateString);
    }

    protected String getDateSqlStart(String sqlBase, Date date) {
        String dateString = new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(date);
        return String.format(sqlBase, dateString);
    }

    protected String getDateSqlEnd(String sqlBase, Date date) {
        String dateString = new SimpleDateFormat("yyyy-MM-dd 23:59:59").format(date);
        return String.format(sqlBase, dateString);
    }

    protected String buildUpperCase(String valueBase) {
        return String.format(store.getStore().getDataStore().upperCaseFunc, valueBase);
    }

    protected String buildLowerCase(String valueBase) {
        return String.format(store.getStore().getDataStore().lowerCaseFunc, valueBase);
    }

    protected String buildHour(String valueBase) {
        return String.format(store.getStore().getDataStore().hourFunc, valueBase);
    }

    protected String parseFilter(String filter) {
        // replaceAll treats each name as a regex and matches it anywhere, and the replacements run
        // in sequence, so each later one also scans text inserted by the earlier ones.
        return filter.replaceAll("contactId", contactIdWhere)
               .replaceAll("deviceId", "devices.deviceId")
               .replaceAll("groupId", "devices.groupId")
               .replaceAll("manufacturer", buildUpperCase("manufacturer"))
               .replaceAll("model", buildUpperCase("model"));
    }

    protected double hoursDifference(Date date1, Date date2) {
        // The result is fractional and signed: date1 90 minutes after date2 gives 1.5, and
        // swapping them gives -1.5.
        return (((double) date1.getTime() - date2.getTime()) / (60 * 60 * 1000));
    }

    protected double minuteDifference(Date date1, Date date2) {
        return (((double) date1.getTime() - date2.getTime()) / (60 * 1000));
    }

    protected int daysDifference(Date date1, Date date2) {
        // Elapsed milliseconds divided by one day, truncated toward zero: 47 hours gives 1.
        return (int) ((date1.getTime() - date2.getTime()) / (24 * 60 * 60 * 1000));
    }

    protected int monthDifference(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        // Both end months are counted: the same month gives 1, and January to March of one year
        // gives 3.
        return (cal1.get(Calendar.YEAR) * 12 + cal1.get(Calendar.MONTH))
           - (cal2.get(Calendar.YEAR) * 12 + cal2.get(Calendar.MONTH)) + 1;
    }

    // Julian day number of a Gregorian date; month is 1-based
    protected int julianDay(int year, int month, int day) {
        // monthTemp is 1 for January and February and 0 otherwise (for month 3, 11 / 12 = 0), so
        // those two months count as the last months of the previous year.
        int monthTemp = (14 - month) / 12;
        int yearTemp = year + 4800 - monthTemp;

        return day + (153 * (month + 12 * monthTemp - 3) + 2) / 5 + 365 * yearTemp + yearTemp / 4 - yearTemp / 100 + yearTemp / 400 - 32045;
    }

    protected int julianDayDiff(int year1, int month1, int day1, int year2, int month2, int day2) {
        return (julianDay(year1, month1, day1) - julianDay(year2, month2, day2));
    }

    protected int julianDayDiff(Date date1, Date date2) {
        Calendar dateCal1 = Calendar.getInstance();
        dateCal1.setTime(date1);
        Calendar dateCal2 = Calendar.getInstance();
        dateCal2.setTime(date2);
        // Compares calendar days in the default time zone and ignores time of day: 23:00 and 01:00
        // the next day give 1, where daysDifference gives 0.
        return (julianDay(dateCal1.get(Calendar.YEAR), dateCal1.get(Calendar.MONTH) + 1, dateCal1.get(Calendar.DAY_OF_MONTH)) - julianDay(dateCal2.get(Calendar.YEAR), dateCal2.get(Calendar.MONTH) + 1, dateCal2.get(Calendar.DAY_OF_MONTH)));
    }

}
