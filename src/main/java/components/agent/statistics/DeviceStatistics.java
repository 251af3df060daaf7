/*
 * Builds SQL over devices, alerts, tickets and events for statistics and reports, then turns the
 * rows into counts or history lists. Each query joins devices (or events) to the device groups
 * plus one extra row for group '0'. It then appends optional filters: a date range or year/month,
 * managed-only, a parsed custom filter, and the login's groups. Count methods return IntValue
 * lists, and history methods map rows through StoreMapper and add the group name and, on server
 * sites, customer data. The export methods call a history getter and stream each row through a
 * renderer, between openOut and closeOut.
 */
package components.agent.statistics;

import components.agent.history.AlertHistory;
import components.agent.history.EventHistory;
import components.agent.history.TicketHistory;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.events.FleetEventLevel;
import components.common.mapper.StoreMapper;
import components.common.objects.IntValue;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.Customer;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.enums.AlertServerityLevels;
import components.core.history.HistoryList;
import components.core.interfaces.IDeviceHandler;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The store, trueString and the helpers buildUpperCase, getDateSqlBetween and parseFilter are
 * inherited from BaseStatistics and shared by every query here.
 */
public class DeviceStatistics extends BaseStatistics {
    public DeviceStatistics(IStoreHandler store) {
        super(store);
    }

    /**
     * Counts devices per upper-cased manufacturer, so different spellings of one name in different
     * cases share a row. Each IntValue carries the count and the manufacturer text. With year Y
     * and month 3, the date test is cumulative: a device counts if it was added in any year before
     * Y, or in months 1 to 3 of Y.
     */
    public List<IntValue> getManufacturerRatio(UserLogin login, int year, int month, Date startDate, Date endDate, boolean includeUnmanaged, String filter) throws Exception {
        List<IntValue> values = new ArrayList<>();

        // The union adds a row with groupId '0' so devices in group '0' survive the inner join
        // without a devicegroups row. "where 1=1" lets every appended condition start with " and",
        // and the %s is filled with those conditions before the query runs.
        String sql = "select count(deviceId) as deviceCount, " + buildUpperCase("manufacturer") + " " +
                "from devices " +
                "inner join " +
                "(select groupId, contactId" +
                " from devicegroups" +
                " union" +
                " select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " +
                " where 1=1 %s " +
                "group by " + buildUpperCase("manufacturer") + "";

        String where = "";
        // An explicit range needs both dates. If either is null, year and month apply instead, and
        // if both are zero or less, no date limit is added.
        if (startDate != null && endDate != null) {
            where += getDateSqlBetween(" and deviceAdded between '%s' and '%s'", startDate, endDate);
        } else {
            // With only a month, the test is month <= m in every year, so month 3 matches January
            // to March of all years.
            if (year > 0 && month > 0)
                where += String.format(" and (year(deviceAdded) < %d or (year(deviceAdded) = %d and month(deviceAdded) <= %d))", year, year, month);
            else if (year > 0)
                where += String.format(" and year(deviceAdded) <= %d", year);
            else if (month > 0)
                where += String.format(" and month(deviceAdded) <= %d", month);
        }

        // Unless unmanaged devices are asked for, only rows whose managed column equals the
        // store's true literal are counted.
        if (!includeUnmanaged) where += " and managed = " + trueString;

        // The filter is converted by parseFilter and appended as one further condition, so the
        // result must be a complete boolean expression.
        if (!StringUtils.isNullOrEmpty(filter)) {
            String customFilter = parseFilter(filter);
            where += " and " + customFilter;
        }

        // A login that has groups limits the rows to its groups. A null login or one without
        // groups adds no limit.
        if (login != null && login.hasGroups())
            where += " and devices.groupId in " + login.getGroupInClause();

        sql = String.format(sql, where);

        // Column 1 is the count and column 2 the upper-cased manufacturer, matching the select
        // order.
        ResultSet rs = store.getResultSet(sql, false);
        while (rs.next()) {
            values.add(new IntValue(rs.getInt(1), rs.getString(2)));
        }

        return values;
    }

    /**
     * Same filters as the manufacturer ratio, but grouped by manufacturer and model together, so
     * one manufacturer can yield several entries.
     */
    public List<IntValue> getModelRatio(UserLogin login, int year, int month, Date startDate, Date endDate, boolean includeUnmanaged, String filter) throws Exception {
        List<IntValue> values = new ArrayList<>();

        String sql = "select count(deviceId) as deviceCount, " + buildUpperCase("manufacturer") + ", " + buildUpperCase("model") + " " +
                " from devices " +
                "inner join " +
                "(select groupId, contactId" +
                " from devicegroups" +
                " union" +
                " select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " +
                " where 1=1 %s " +
                "group by " + buildUpperCase("manufacturer") + ", " + buildUpperCase("model") + "";

        String where = "";
        if (startDate != null && endDate != null) {
            where += getDateSqlBetween(" and deviceAdded between '%s' and '%s'", startDate, endDate);
        } else {
            if (year > 0 && month > 0)
                where += String.format(" and (year(deviceAdded) < %d or (year(deviceAdded) = %d and month(deviceAdded) <= %d))", year, year, month);
            else if (year > 0)
                where += String.format(" and year(deviceAdded) <= %d", year);
            else if (month > 0)
                where += String.format(" and month(deviceAdded) <= %d", month);
        }

        if (!includeUnmanaged) where += " and managed = " + trueString;

        if (!StringUtils.isNullOrEmpty(filter)) {
            String customFilter = parseFilter(filter);
            where += " and " + customFilter;
        }

        if (login != null && login.hasGroups())
            where += " and devices.groupId in " + login.getGroupInClause();

        sql = String.format(sql, where);

        ResultSet rs = store.getResultSet(sql, false);
        while (rs.next()) {
            // The label joins both columns with a space: manufacturer M and model X give "M X",
            // and a null column appears as "null".
            values.add(new IntValue(rs.getInt(1), rs.getString(2) + " " + rs.getString(3)));
        }

        return values;
    }

    /**
     * Returns a list with at most one entry, the number of devices that pass the same cumulative
     * date, managed, filter and group conditions used by the ratio methods.
     */
    public List<IntValue> getTotalDevices(UserLogin login, int year, int month, Date startDate, Date endDate, boolean includeUnmanaged, String filter) throws Exception {
        List<IntValue> values = new ArrayList<>();

        String sql = "select count(deviceId) as deviceCount " +
                "from devices " +
                "inner join " +
                "(select groupId, contactId" +
                " from devicegroups" +
                " union" +
                " select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " +
                " where 1=1 %s";

        String where = "";
        if (startDate != null && endDate != null) {
            where += getDateSqlBetween(" and deviceAdded between '%s' and '%s'", startDate, endDate);
        } else {
            if (year > 0 && month > 0)
                where += String.format(" and (year(deviceAdded) < %d or (year(deviceAdded) = %d and month(deviceAdded) <= %d))", year, year, month);
            else if (year > 0)
                where += String.format(" and year(deviceAdded) <= %d", year);
            else if (month > 0)
                where += String.format(" and month(deviceAdded) <= %d", month);
        }

        if (!includeUnmanaged) where += " and managed = " + trueString;

        if (!StringUtils.isNullOrEmpty(filter)) {
            String customFilter = parseFilter(filter);
            where += " and " + customFilter;
        }

        if (login != null && login.hasGroups())
            where += " and devices.groupId in " + login.getGroupInClause();

        sql = String.format(sql, where);

        ResultSet rs = store.getResultSet(sql, false);
        if (rs.next()) {
            values.add(new IntValue(rs.getInt(1)));
        }

        return values;
    }


    /**
     * Works in two stages: first it selects the matching devices ordered by IP address, then it
     * runs one alert query per device. A device that the device handler cannot resolve contributes
     * no alerts.
     */
    public HistoryList<AlertHistory> getAlertHistory(UserLogin login, String deviceId, int year, int month, Date startDate, Date endDate, boolean includeUnmanaged, String filter) throws Exception {
        HistoryList<AlertHistory> result = new HistoryList<>();

        String sqlDevices = "select devices.deviceId, devices.name, devices.hostName, devices.ipAddress, devices.manufacturer, devices.model, devices.location, devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre from devices " +
                " inner join " +
                "(select groupId, contactId" +
                " from devicegroups" +
                " union" +
                " select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " +
                " where 1=1";
        // The %s is the device id, filled in per device inside the loop. The date clauses are
        // added to this template first and the ordering is appended later.
        String sqlAlarms = "select * from alerts where deviceId = '%s'";

        if (startDate != null && endDate != null) {
            sqlAlarms += getDateSqlBetween(" and alertRealTime between '%s' and '%s'", startDate, endDate);
        } else {
            // Unlike the ratio methods, year and month here match exactly and independently: month
            // 3 alone selects March alerts of every year.
            if (year > 0) sqlAlarms += String.format(" and year(alertRealTime) = %d", year);
            if (month > 0) sqlAlarms += String.format(" and month(alertRealTime) = %d", month);
        }

        String sqlOrderBy = " order by devices.ipAddress";

        String sql = sqlDevices;

        // The id is quoted into the SQL with each single quote doubled, so an id containing a
        // quote stays one string literal.
        if (!StringUtils.isNullOrEmpty0(deviceId)) {
            sql += String.format(" and devices.deviceId = '%s'", deviceId.replace("'", "''"));
        }

        if (!includeUnmanaged) sql += " and managed = " + trueString;

        if (!StringUtils.isNullOrEmpty(filter)) {
            String customFilter = parseFilter(filter);
            sql += " and " + customFilter;
        }

        if (login != null && login.hasGroups())
            sql += " and devices.groupId in " + login.getGroupInClause();

        sql += sqlOrderBy;

        ResultSet rsDevices = store.getResultSet(sql, false);
        // The handler is fetched once for this store's agent and used to turn each device row into
        // a NetworkDevice.
        IDeviceHandler deviceFactory = AgentManager.getInstance().getDeviceHandler(store.getAgentId());
        while (rsDevices.next()) {
            NetworkDevice device = deviceFactory.getDeviceById(rsDevices.getString("deviceId"));
            if (device != null) {
                // The alert query uses the resolved device's own id and orders its alerts by time,
                // so output is grouped by device IP and then chronological.
                ResultSet rsAlerts = store.getResultSet(String.format(sqlAlarms + " order by alertRealTime", device.deviceId), false);
                while (rsAlerts.next()) {
                    AlertHistory history = new AlertHistory(device);
                    // Two result sets fill one history object: the alert row, then the device row,
                    // which stays on the current device while its alerts are read.
                    StoreMapper.mapFromResultSet(rsAlerts, history);

                    StoreMapper.mapFromResultSet(rsDevices, history);

                    // The group name comes from the device object rather than from the groupId
                    // column.
                    history.group = device.getGroupName();

                    result.add(history);
                }
            }
        }

        return result;
    }

    /**
     * Renders the alert history, one line per alert colored by severity. The renderer loaded for
     * the template must be an IORenderer, or the cast throws.
     */
    public void exportAlertHistory(UserLogin login, String deviceId, int year, int month, Date startDate, Date endDate, boolean includeUnmanaged, String filter, OutputStream stream, String reportName, RenderType renderType) throws Exception {
        String templateIdentifier = "AlertHistory";

        List<AlertHistory> alerts = getAlertHistory(login, deviceId, year, month, startDate, endDate, includeUnmanaged, filter);

        FieldRenderer reportRenderer = AgentManager.getInstance().getNotificationHandler(store.getAgentId()).loadRendererTemplate(templateIdentifier, "", renderType);
        reportRenderer.setReportName(reportName);
        ((IORenderer) reportRenderer).openOut(stream);

        //fill renderer with data
        for (AlertHistory history : alerts) {
            // Cleared first so that fields missing from this alert do not keep values from the
            // previous line.
            reportRenderer.clearFieldValues();
            reportRenderer.fillFieldValues(history, null);
            // subUnitDesc is set explicitly from the history object in addition to the fields
            // filled by fillFieldValues.
            reportRenderer.setFieldValueBySourceName("subUnitDesc", history.getSubUnitDesc());
            //select row colors
            String rowColor = "BLACK";
            // Critical alerts render red and warnings orange, and every other level stays black.
            if (history.alertLevel == AlertServerityLevels.critical.getValue())
                rowColor = "RED";
            else if (history.alertLevel == AlertServerityLevels.warning.getValue())
                rowColor = "ORANGE";
            ((IORenderer) reportRenderer).renderLine(rowColor);
        }

        ((IORenderer) reportRenderer).closeOut();
    }


    /**
     * Runs one query that joins devices to their tickets, so each ticket row also carries device
     * columns. Year and month match exactly, as in the alert history.
     */
    public HistoryList<TicketHistory> getTickets(UserLogin login, String deviceId, int year, int month, Date startDate, Date endDate, boolean includeUnmanaged, String filter) throws Exception {
        HistoryList<TicketHistory> result = new HistoryList<>();

        String sql = "select devices.deviceId, devices.name, devices.hostName, devices.ipAddress, devices.manufacturer, devices.model, devices.location, devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre, tickets.* from devices " +
                " inner join " +
                "(select groupId, contactId" +
                " from devicegroups" +
                " union" +
                " select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " +
                " inner join tickets on devices.deviceId = tickets.deviceId" +
                " where 1=1";

        if (startDate != null && endDate != null) {
            sql += getDateSqlBetween(" and ticketDate between '%s' and '%s'", startDate, endDate);
        } else {
            if (year > 0)
                sql += String.format(" and year(ticketDate) = %d", year);
            if (month > 0)
                sql += String.format(" and month(ticketDate) = %d", month);
        }

        String sqlOrderBy = " order by devices.ipAddress";

        if (!StringUtils.isNullOrEmpty0(deviceId)) {
            sql += String.format(" and devices.deviceId = '%s'", deviceId.replace("'", "''"));
        }

        if (!includeUnmanaged) sql += " and managed = " + trueString;

        if (!StringUtils.isNullOrEmpty(filter)) {
            String customFilter = parseFilter(filter);
            sql += " and " + customFilter;
        }

        if (login != null && login.hasGroups())
            sql += " and devices.groupId in " + login.getGroupInClause();

        sql += sqlOrderBy;

        ResultSet rs = store.getResultSet(sql, false);
        // The customer is read once before the loop and copied into each ticket only when running
        // as a server site.
        Customer customer = AgentManager.getInstance().getContactHandler(store.getAgentId()).getCustomer();
        while (rs.next()) {
            TicketHistory history = new TicketHistory();
            StoreMapper.mapFromResultSet(rs, history);

            // Every ticket is stamped with this store's agent id.
            history.agentId = store.getAgentId();

            if (AgentManager.getInstance().isServerSite()) {
                history.customerNo = customer.contactNo;
                history.customerName = customer.company;
            }

            // The group is looked up by the row's groupId, and if no group is found, the history
            // keeps no group name.
            DeviceGroup group = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(rs.getString("groupId"));
            if (group != null)
                history.group = group.groupName;

            result.add(history);
        }

        return result;
    }


    /**
     * Reads events joined to device groups through the event's own groupId. Devices are joined
     * only when the filter contains the exact text "devices.contractType > 0", so that condition
     * can refer to device columns.
     */
    public HistoryList<EventHistory> getEvents(UserLogin login, String deviceId, int year, int month, Date startDate, Date endDate, boolean includeUnmanaged, String filter) throws Exception {
        HistoryList<EventHistory> result = new HistoryList<>();

        String sql = "select events.* from events ";
        if (filter != null && filter.contains("devices.contractType > 0"))
            sql += " inner join devices on events.deviceId = devices.deviceId";

        sql += " inner join " +
                "(select groupId, contactId" +
                " from devicegroups" +
                " union" +
                " select '0' as groupId, '-1' as contactId from version) as devicegroups on events.groupId = devicegroups.groupId " +
                " where 1=1";

        if (startDate != null && endDate != null) {
            sql += getDateSqlBetween(" and eventDate between '%s' and '%s'", startDate, endDate);
        } else {
            if (year > 0)
                sql += String.format(" and year(eventDate) = %d", year);
            if (month > 0)
                sql += String.format(" and month(eventDate) = %d", month);
        }

        String sqlOrderBy = " order by ipAddress";

        // The device id is quoted the same way as in the other getters, with single quotes
        // doubled.
        if (!StringUtils.isNullOrEmpty0(deviceId)) {
            sql += String.format(" and events.deviceId = '%s'", deviceId.replace("'", "''"));
        }

        if (!StringUtils.isNullOrEmpty(filter)) {
            // A filter on event type 50 is widened to include 52, and one on 51 to include 53,
            // before parsing: "eventType = 50" becomes "(eventType = 50 or eventType = 52)". The
            // match is on exact text, so other spacing is left unchanged.
            if (filter.contains("eventType = 50")) filter = filter.replace("eventType = 50", "(eventType = 50 or eventType = 52)");
            if (filter.contains("eventType = 51")) filter = filter.replace("eventType = 51", "(eventType = 51 or eventType = 53)");
            String customFilter = parseFilter(filter);
            sql += " and " + customFilter;
        }

        if (login != null && login.hasGroups())
            sql += " and events.groupId in " + login.getGroupInClause();

        sql += sqlOrderBy;

        ResultSet rs = store.getResultSet(sql, false);
        // As in getTickets, the customer is read once and applied only on a server site.
        Customer customer = AgentManager.getInstance().getContactHandler(store.getAgentId()).getCustomer();
        while (rs.next()) {
            EventHistory history = new EventHistory(store.getAgentId());
            StoreMapper.mapFromResultSet(rs, history);
            // The description is built right after mapping, so it reflects the row's mapped
            // fields.
            history.buildEventDescription(null);

            if (AgentManager.getInstance().isServerSite()) {
                history.customerNo = customer.contactNo;
                history.customerName = customer.company;
            }

            DeviceGroup group = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(rs.getString("groupId"));
            if (group != null)
                history.group = group.groupName;

            result.add(history);
        }

        return result;
    }


    /**
     * Exports all events for the period, passing an empty device id so no single device is
     * selected. fieldValues must not be null, because its size is read before any filtering.
     */
    public void exportEvents(UserLogin login, int year, int month, Date startDate, Date endDate, String filter, OutputStream stream, String reportName, RenderType renderType, Map<String, Object> fieldValues) throws Exception {
        String templateIdentifier = "EventHistory";

        HistoryList<EventHistory> eventsDS = getEvents(login, "", year, month, startDate, endDate, false, filter);
        // An empty map skips the filtering, and otherwise getFiltered narrows the list to the
        // given field values.
        if (fieldValues.size() > 0) {
            eventsDS = eventsDS.getFiltered(fieldValues);
        }

        FieldRenderer reportRenderer = AgentManager.getInstance().getNotificationHandler(store.getAgentId()).loadRendererTemplate(templateIdentifier, "", renderType);
        reportRenderer.setReportName(reportName);
        ((IORenderer) reportRenderer).openOut(stream);

        //fill renderer with data
        for (EventHistory history : eventsDS) {
            reportRenderer.clearFieldValues();
            reportRenderer.fillFieldValues(history, null);
            //select row colors
            String rowColor = "BLACK";
            // These tests run one after another and the last match wins. Info is green, warning
            // orange, error red and critical error violet, and a reviewed event is always blue,
            // for example a reviewed error.
            if (history.eventLevel == FleetEventLevel.info.getValue())
                rowColor = "GREEN";
            if (history.eventLevel == FleetEventLevel.warning.getValue())
                rowColor = "ORANGE";
            if (history.eventLevel == FleetEventLevel.error.getValue())
                rowColor = "RED";
            if (history.eventLevel == FleetEventLevel.criticalError.getValue())
                rowColor = "VIOLET";
            if (history.reviewed)
                rowColor = "BLUE";
            ((IORenderer) reportRenderer).renderLine(rowColor);
        }

        ((IORenderer) reportRenderer).closeOut();
    }
}
