/*
 * Builds toner reports for one store: ratios of orders and changes per color, order, order-run,
 * change and level histories, chart series of toner levels, and exports of those histories through
 * report templates. Each query method builds a WHERE fragment from optional date, year and month,
 * managed, filter and login-group conditions. It puts that fragment into a %s placeholder, runs
 * the SQL through store.getResultSet and maps rows with StoreMapper. Order queries then add
 * TonerChange data or in-memory toner state taken from the AgentManager device handler. Export
 * methods run the matching query, load a template from the notification handler and must call
 * openOut before any renderLine and closeOut after the last row.
 */
package components.agent.statistics;

import components.agent.history.TonerChangeHistory;
import components.agent.history.TonerGraphicalHistory;
import components.agent.history.TonerOrderHistory;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.mapper.StoreMapper;
import components.common.objects.IntValue;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.Customer;
import components.core.device.DeviceGroup;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.enums.DeviceContractTypes;
import components.core.history.HistoryList;
import components.core.history.TonerLevelHistory;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The store, trueString, falseString, falseValue, parseFilter and the getDateSql helpers come from
 * the base class hierarchy, and every query here goes through that one store.
 */
public class TonerStatistics extends BaseStatistics {
	/**
	 * When true, which is the starting value, the counters join in the order, order-run and change
	 * histories becomes a left outer join, so orders or changes without a matching counter row
	 * still appear; when false an inner join drops them.
	 */
	public boolean useOuter = true;
	
	public TonerStatistics(
			IStoreHandler aStore)
	{
		super(aStore);
	}
	
	/**
	 * Counts non-canceled orders of colorant toners per toner color and returns one IntValue per
	 * color, highest color code first. An explicit date range wins over year and month, and only
	 * when both dates are given.
	 */
	public List<IntValue> getTonerOrderRatio(
			UserLogin aLogin,
			int aYear,
			int aMonth,
			Date aStartDate,
			Date aEndDate,
			boolean aUnmanaged,
			String aFilter)
			throws Exception
	{
		ArrayList<IntValue> result = new ArrayList<IntValue>();
		
		// The union adds a constant row with groupId '0', so devices in group '0' survive the
		// inner join on devicegroups even if that table has no such row.
		String sql =  "select count(tonerOrderId)  as orderCount, tonerColor" + 
				" from devices inner join toners on devices.deviceId = toners.deviceId inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " + 
				" inner join tonerorders ON toners.tonerId = tonerorders.tonerId" +
				" where toners.isColorant = " + trueString + " and tonerorders.orderCanceled = " + falseString + " %s group by tonerColor order by tonerColor desc";

		// Every condition appended below starts with " and ", because the base query already ends
		// in a where clause with fixed conditions.
		String where = "";
		
		// A range is used only when both dates are set; a single date is ignored here and year and
		// month apply on their own, so aYear 0 with aMonth 3 selects March of every year.
		if (aStartDate != null && aEndDate != null) {
			where += getDateSqlBetween(" and tonerOrderDate between '%s' and '%s'", aStartDate, aEndDate);
		} else {
			if (aYear > 0) {
				where += String.format(" and year(tonerOrderDate) = %d", aYear);
			}
			if (aMonth > 0) {
				where += String.format(" and month(tonerOrderDate) = %d", aMonth);
			}
		}
		
		// With aUnmanaged false only managed devices count; true adds no condition, so managed and
		// unmanaged devices are both included.
		if (!aUnmanaged)
		{
			where += " and managed = " + trueString;
		}
		
		// parseFilter turns the caller's filter string into an SQL condition that is joined to the
		// others with and.
		if (!StringUtils.isNullOrEmpty(aFilter))
		{
			String filterStr =  parseFilter(aFilter);
			where += " and " + filterStr;
		}
		
		// A login with groups limits rows to its groups' devices; a null login, or one without
		// groups, leaves the device set unrestricted.
		if (aLogin != null && aLogin.hasGroups())
		{
			where += " and devices.groupId in " + aLogin.getGroupInClause();
		}
		
		sql = String.format(sql, where);
		
		// The result is read forward once, row by row, in the order the SQL sorts it.
		ResultSet rs = store.getResultSet(sql, false);
		
		while (rs.next()) {
			// Column 1 is the count and column 2 the numeric color code, which TonerColors maps to
			// a name and a display value for the IntValue.
			result.add(new IntValue(rs.getInt(1), TonerColors.get(rs.getInt(2)).getName(), TonerColors.get(rs.getInt(2)).getDisplayValue()));
		}
		
		return result;
	}
	
	/**
	 * Counts changes of colorant toners per toner color in the same way as the order ratio, but
	 * filters on the change date and has no cancellation condition, so every joined change row
	 * counts.
	 */
	public List<IntValue> getTonerChangeRatio(
			UserLogin aLogin,
			int aYear,
			int aMonth,
			Date aStartDate,
			Date aEndDate,
			boolean aUnmanaged,
			String aFilter)
			throws Exception
	{
		ArrayList<IntValue> result = new ArrayList<IntValue>();
		
		String sql =  "select count(tonerChangeId)  as changeCount, tonerColor" + 
				" from devices inner join toners on devices.deviceId = toners.deviceId inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " + 
				" inner join tonerchanges ON toners.tonerId = tonerchanges.tonerId" +
				" where toners.isColorant = " + trueString + " %s group by tonerColor order by tonerColor desc";

		String where = "";
		
		// Same date rule as the order ratio: both dates give a range, otherwise year and month
		// filter independently on tonerChangeDate.
		if (aStartDate != null && aEndDate != null) {
			where += getDateSqlBetween(" and tonerChangeDate between '%s' and '%s'", aStartDate, aEndDate);
		} else {
			if (aYear > 0) {
				where += String.format(" and year(tonerChangeDate) = %d", aYear);
			}
			if (aMonth > 0) {
				where += String.format(" and month(tonerChangeDate) = %d", aMonth);
			}
		}
		
		if (!aUnmanaged)
		{
			where += " and managed = " + trueString;
		}
		
		if (!StringUtils.isNullOrEmpty(aFilter))
		{
			String filterStr =  parseFilter(aFilter);
			where += " and " + filterStr;
		}
		
		if (aLogin != null && aLogin.hasGroups())
		{
			where += " and devices.groupId in " + aLogin.getGroupInClause();
		}
		
		sql = String.format(sql, where);
		
		ResultSet rs = store.getResultSet(sql, false);
		
		while (rs.next()) {
			result.add(new IntValue(rs.getInt(1), TonerColors.get(rs.getInt(2)).getName(), TonerColors.get(rs.getInt(2)).getDisplayValue()));
		}
		
		return result;
	}
	
	/**
	 * Returns one TonerOrderHistory per order, canceled ones included, with device, toner and
	 * counter columns. Each record then gets change data, the customer when running on the server
	 * site, and its group name.
	 */
	public HistoryList<TonerOrderHistory> getTonerOrderHistory(
			UserLogin aLogin,
			String aDeviceId,
			String aTonerId,
			int aYear,
			int aMonth,
			Date aStartDate,
			Date aEndDate,
			boolean aUnmanaged,
			String aFilter)
			throws Exception
	{
		// useOuter is read on every call, so changing the field affects later queries only.
		String join = " inner ";
		
		if (useOuter) {
			join = " left outer ";
		}
	
		HistoryList<TonerOrderHistory> result = new HistoryList<TonerOrderHistory>();
		
		// Sorting by ipAddress, tonerIndex and then order date descending lists each toner's
		// newest order first.
		String sql =  "select devices.deviceId, toners.tonerId, tonerorders.tonerOrderId, " +  
				" tonerorders.orderRunId, devices.name, devices.hostName, devices.ipAddress, devices.manufacturer, devices.model, devices.location, devices.servicePartner, devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre, devices.contractNo, devices.contractType," +
				" toners.tonerDescription, toners.tonerColor, tonerorders.supplyPartNo, tonerorders.supplyPartDescription, tonerorders.supplyPagesReach, " +
				" tonerorders.tonerOrderDate, tonerorders.tonerOrderSendDate, tonerorders.deviceLifecount, tonerorders.tonerLevel, tonerorders.manualOrder, tonerorders.packOrder, " +
				" tonerorders.erpHandled, tonerorders.packageSend, tonerorders.packageSendDate, tonerorders.packageNo, tonerorders.trackingLink, tonerorders.transportProvider, tonerorders.deliveryState, " +
				" tonerorders.deliveryDate, tonerorders.deliveryPerson, tonerorders.tonerChanged, tonerorders.tonerChangedDate, tonerorders.tonerChangeId, " +
				" tonerorders.orderCanceled, tonerorders.orderCanceledDate, tonerorders.tonerChangeSerialNo, tonerorders.tonerOrderSerialNo, " +
				" counters.total, counters.totalMono, counters.totalColor from devices inner join toners on devices.deviceId = toners.deviceId inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " + 
				" inner join tonerorders ON toners.tonerId = tonerorders.tonerId" +
				join + "join counters ON tonerorders.counterId = counters.counterId" +
				" where 1=1 %s order by devices.ipAddress, toners.tonerIndex, tonerorders.tonerOrderDate desc";
		
		String where = "";
		
		// Device and toner ids are matched exactly after escapeSql doubles any single quote in
		// them.
		if (!StringUtils.isNullOrEmpty0(aDeviceId))
		{
			where += String.format(" and devices.deviceId = '%s'", escapeSql(aDeviceId));
		}
		
		if (!StringUtils.isNullOrEmpty0(aTonerId)) {
			where += String.format(" and toners.tonerId = '%s'", escapeSql(aTonerId));
		}
		
		// With both dates the between condition is added and the block below also adds the end
		// bound, so both appear; with only a start date it becomes a lower bound.
		if (aStartDate != null && aEndDate != null) {
			where += getDateSqlBetween(" and tonerorders.tonerOrderDate between '%s' and '%s'", aStartDate, aEndDate);
		} else if (aStartDate != null) {
			where += getDateSqlStart(" and tonerorders.tonerOrderDate >= '%s'", aStartDate);
		}
		
		// Year and month apply only when no end date is set, so a start date alone combines with
		// them: a start date with aMonth 3 keeps March orders on or after it.
		if (aEndDate != null) {
			where += getDateSqlEnd(" and tonerorders.tonerOrderDate <= '%s'", aEndDate);
		} else {
			if (aYear > 0) {
				where += String.format(" and year(tonerorders.tonerOrderDate) = %d", aYear);
			}
			if (aMonth > 0) {
				where += String.format(" and month(tonerorders.tonerOrderDate) = %d", aMonth);
			}
		}
		
		if (!aUnmanaged)
		{
			where += " and managed = " + trueString;
		}
		
		if (!StringUtils.isNullOrEmpty(aFilter))
		{
			String filterStr =  parseFilter(aFilter);
			where += " and " + filterStr;
		}
		
		if (aLogin != null && aLogin.hasGroups())
		{
			where += " and devices.groupId in " + aLogin.getGroupInClause();
		}
		
		sql = String.format(sql, where);
		
		ResultSet rs = store.getResultSet(sql, false);
		
		// The customer is read once before the loop and used only when the agent runs on the
		// server site.
		Customer customer = AgentManager.getInstance().getContactHandler(store.getAgentId()).getCustomer();
		
		while (rs.next()) {
			TonerOrderHistory rec = new TonerOrderHistory();
			
			// Copies the row's columns into the record's fields; fields filled in by the steps
			// below must not clash with this mapping.
			StoreMapper.mapFromResultSet(rs, rec);
			
			// Turns the stored contract type code into its display text for reports.
			rec.contractTypeName = DeviceContractTypes.get(rec.contractType).getDisplayValue();
			
			// An order already tied to a change takes lifecount, levels and page coverage from
			// that TonerChange; a null lookup leaves those fields at their defaults.
			if (rec.tonerChangeId > 0) {
				TonerChange change = store.getTonerChange(rec.tonerChangeId);
				
				if (change != null)
				{
					rec.changeLifecount = change.tonerLifecount;
					
					rec.insertTonerLevel = change.insertLevel;
					
					// A difference is computed only when neither counter reading is -99999.
					// Example: insertTotalCount 1000 and changeTotalCount 4500 give changeTotal
					// 3500; if either is -99999 the field keeps its default.
					if (change.insertTotalCount != -99999L && change.changeTotalCount != -99999L)
					{
						rec.changeTotal = change.changeTotalCount - change.insertTotalCount;
					}
					
					if (change.insertColorCount != -99999L && change.changeColorCount != -99999L)
					{
						rec.changeColor = change.changeColorCount - change.insertColorCount;
					}
					
					if (change.insertMonoCount != -99999L && change.changeMonoCount != -99999L)
					{
						rec.changeMono = change.changeMonoCount - change.insertMonoCount;
					}
					
					rec.changeTonerLevel = change.changeLevel;
					
					rec.pageCoverage = change.pageCoverage;
					
					change = null;
				}
			} else {
				// An order with no change yet reads the device's in-memory toner and takes the
				// insert level from its latest unchanged entry, leaving the level unset when
				// getMaxUnChanged returns null.
				Toner toner = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getDeviceById(rec.deviceId).printDevice.toners.getById(rec.tonerId);
				
				TonerChange recChange = toner.tonerChanges.getMaxUnChanged();
				
				if (recChange != null) {
					rec.insertTonerLevel = recChange.insertLevel;
				}
			}
			
			// Customer number and name are copied only on the server site; elsewhere they stay at
			// their defaults.
			if (AgentManager.getInstance().isServerSite()) {
				rec.customerNo = customer.contactNo;
				rec.customerName = customer.company;
			}
			
			// The group is looked up by the row's groupId; a group the device handler does not
			// know, such as '0' from the union row, leaves the group name unset.
			DeviceGroup group = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(rs.getString("groupId"));
			
			if (group != null)
			{
				rec.group = group.groupName;
			}
			
			result.add(rec);
		}
		
		return result;
	}
	
	/**
	 * Returns orders that belong to an order run, because orderruns is inner-joined, filtered on
	 * the run date and sorted oldest run first. Records get change data or live estimates, plus
	 * customer and agent data on the server site.
	 */
	public HistoryList<TonerOrderHistory> getOrderRuns(
			UserLogin aLogin,
			int aYear,
			int aMonth,
			Date aStartDate,
			Date aEndDate,
			boolean aUnmanaged,
			String aFilter)
			throws Exception
	{
		String join = " inner ";
		
		if (useOuter) {
			join = " left outer ";
		}
	
		HistoryList<TonerOrderHistory> result = new HistoryList<TonerOrderHistory>();
		
		// Unlike the order history, contractType, externalOrderId and orderRemark are read from
		// tonerorders, not from devices.
		String sql =  "select devices.deviceId, toners.tonerId, tonerorders.tonerOrderId, "
				+ "tonerorders.orderRunId, devices.name, devices.hostName, devices.ipAddress, devices.manufacturer, devices.model, devices.location, devices.servicePartner, devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre, devices.contractNo, "
				+ "toners.tonerDescription, toners.tonerColor, tonerorders.supplyPartNo, tonerorders.supplyPartDescription, tonerorders.supplyPagesReach, "
				+ "tonerorders.tonerOrderDate, tonerorders.tonerOrderSendDate, tonerorders.deviceLifecount, tonerorders.tonerLevel, tonerorders.manualOrder, tonerorders.packOrder, "
				+ "tonerorders.erpHandled, tonerorders.packageSend, tonerorders.packageSendDate, tonerorders.packageNo, tonerorders.trackingLink, tonerorders.transportProvider, tonerorders.deliveryState, "
				+ "tonerorders.deliveryDate, tonerorders.deliveryPerson, tonerorders.tonerChanged, tonerorders.tonerChangedDate, tonerorders.tonerChangeId, "
				+ "tonerorders.externalOrderId, tonerorders.orderRemark, tonerorders.contractType, "
				+ "tonerorders.tonerChangeSerialNo, tonerorders.tonerOrderSerialNo, "
				+ "orderruns.orderRunDate, tonerorders.orderCanceled, tonerorders.orderCanceledDate, "
				+ "counters.total, counters.totalMono, counters.totalColor from devices inner join toners on devices.deviceId = toners.deviceId inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId "
				+ "inner join tonerorders ON toners.tonerId = tonerorders.tonerId "
				+ "inner join orderruns ON tonerorders.orderRunId = orderruns.orderRunId"
				+ join + "join counters ON tonerorders.counterId = counters.counterId"
				+ " where 1=1 %s order by orderruns.orderRunDate asc";
		
		String where = "";
		
		// The same date rules as the order history apply, but to orderruns.orderRunDate: both
		// dates give a range plus an end bound, and year and month apply only without an end date.
		if (aStartDate != null && aEndDate != null) {
			where += getDateSqlBetween(" and orderruns.orderRunDate between '%s' and '%s'", aStartDate, aEndDate);
		} else if (aStartDate != null) {
			where += getDateSqlStart(" and orderruns.orderRunDate >= '%s'", aStartDate);
		}
		
		if (aEndDate != null) {
			where += getDateSqlEnd(" and orderruns.orderRunDate <= '%s'", aEndDate);
		} else {
			if (aYear > 0) {
				where += String.format(" and year(orderruns.orderRunDate) = %d", aYear);
			}
			if (aMonth > 0) {
				where += String.format(" and month(orderruns.orderRunDate) = %d", aMonth);
			}
		}
		
		if (!aUnmanaged)
		{
			where += " and managed = " + trueString;
		}
		
		if (!StringUtils.isNullOrEmpty(aFilter))
		{
			String filterStr =  parseFilter(aFilter);
			where += " and " + filterStr;
		}
		
		if (aLogin != null && aLogin.hasGroups())
		{
			where += " and devices.groupId in " + aLogin.getGroupInClause();
		}
		
		sql = String.format(sql, where);
		
		ResultSet rs = store.getResultSet(sql, false);
		
		Customer customer = AgentManager.getInstance().getContactHandler(store.getAgentId()).getCustomer();
		
		while (rs.next()) {
			TonerOrderHistory rec = new TonerOrderHistory();
			
			StoreMapper.mapFromResultSet(rs, rec);
			
			rec.contractTypeName = DeviceContractTypes.get(rec.contractType).getDisplayValue();
				
			if (rec.tonerChangeId > 0) {
				TonerChange change = store.getTonerChange(rec.tonerChangeId);
				
				if (change != null)
				{
					rec.changeLifecount = change.tonerLifecount;
					
					rec.insertTonerLevel = change.insertLevel;
					
					if (change.insertTotalCount != -99999L && change.changeTotalCount != -99999L)
					{
						rec.changeTotal = change.changeTotalCount - change.insertTotalCount;
					}
					
					if (change.insertColorCount != -99999L && change.changeColorCount != -99999L)
					{
						rec.changeColor = change.changeColorCount - change.insertColorCount;
					}
					
					if (change.insertMonoCount != -99999L && change.changeMonoCount != -99999L)
					{
						rec.changeMono = change.changeMonoCount - change.insertMonoCount;
					}
					
					rec.changeTonerLevel = change.changeLevel;
					
					rec.pageCoverage = change.pageCoverage;
					// For a completed change there is nothing left to estimate, so estimatedDays
					// is 0 and the estimated date is the change date itself.
					rec.estimatedDays = 0;
					rec.estimatedDate = change.tonerchangeDate;
					
					change = null;
				}
			} else {
				Toner toner = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getDeviceById(rec.deviceId).printDevice.toners.getById(rec.tonerId);
				
				// For an open order the estimate comes from the live toner; an estimatedDays of
				// -99998 is stored as -99999, so records only ever carry the latter value for that
				// case.
				rec.estimatedDate = toner.estimatedDate;
				rec.estimatedDays = (toner.estimatedDays == -99998 ? -99999 : toner.estimatedDays);
				
				TonerChange recChange = toner.tonerChanges.getMaxUnChanged();
				
				if (recChange != null) {
					rec.insertTonerLevel = recChange.insertLevel;
				}
			}
			
			if (AgentManager.getInstance().isServerSite()) {
				// Only this query also records the agent id on the server site, next to the
				// customer data.
				rec.agentId = store.getAgentId();
				rec.customerNo = customer.contactNo;
				rec.customerName = customer.company;
			}
			
			DeviceGroup group = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(rs.getString("groupId"));
			
			if (group != null)
			{
				rec.group = group.groupName;
			}
			
			result.add(rec);
		}
		
		return result;
	}

	/**
	 * Returns completed toner changes, those with a change date, together with the mono and color
	 * counter readings at insertion and at change. Per-change page counts and a combined total are
	 * derived from those readings.
	 */
	public HistoryList<TonerChangeHistory> getTonerChangeHistory(
			UserLogin aLogin,
			String aDeviceId,
			String aTonerId,
			int aYear,
			int aMonth,
			Date aStartDate,
			Date aEndDate,
			boolean aUnmanaged,
			String aFilter)
			throws Exception
	{
		String join = " inner ";
		
		if (useOuter) {
			join = " left outer ";
		}
	
		HistoryList<TonerChangeHistory> result = new HistoryList<TonerChangeHistory>();
		
		// counters is joined twice under the aliases countersinsert and counterschange, and the
		// readings are renamed, for example totalMonoInsert, so both sets can be mapped into
		// separate fields.
		String sql =  "select devices.deviceId, toners.tonerId, tonerchanges.tonerChangeId, devices.name, devices.hostName, devices.ipAddress, devices.manufacturer, devices.model, devices.location, devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre, " + 
				" tonerchanges.tonerDescription, toners.tonerColor, toners.isColorant, tonerchanges.supplyPartNo, tonerchanges.supplyPartDescription, tonerchanges.supplyPagesReach, " +
				" tonerchanges.supplyPagesCoverage, tonerchanges.tonerSerialNo, tonerchanges.tonerInsertDate, tonerchanges.tonerChangeDate, tonerchanges.tonerLifecount, " +
				" tonerchanges.insertLifecount, tonerchanges.changeLifecount, tonerchanges.changeLevel, tonerchanges.insertLevel, tonerchanges.pageCoverage as pagesCoverage, " +
				" tonerchanges.manualChange, countersinsert.totalMono as totalMonoInsert, countersinsert.totalColor as totalColorInsert, counterschange.totalMono as totalMonoChange, counterschange.totalColor as totalColorChange from devices inner join toners on devices.deviceId = toners.deviceId inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " + 
				" inner join tonerchanges ON toners.tonerId = tonerchanges.tonerId" +
				join + "join counters as countersinsert ON tonerchanges.insertCounterId = countersinsert.counterId" +
				join + "join counters as counterschange ON tonerchanges.changeCounterId = counterschange.counterId" +
				" where tonerChangeDate is not null %s order by devices.ipAddress, toners.tonerIndex, tonerchanges.tonerChangeId desc";
		
		String where = "";
		
		if (!StringUtils.isNullOrEmpty0(aDeviceId))
		{
			where += String.format(" and devices.deviceId = '%s'", escapeSql(aDeviceId));
		}
		
		if (!StringUtils.isNullOrEmpty0(aTonerId)) {
			where += String.format(" and toners.tonerId = '%s'", escapeSql(aTonerId));
		}
		
		if (aStartDate != null && aEndDate != null) {
			where += getDateSqlBetween(" and tonerchanges.tonerChangeDate between '%s' and '%s'", aStartDate, aEndDate);
		} else if (aStartDate != null) {
			where += getDateSqlStart(" and tonerchanges.tonerChangeDate >= '%s'", aStartDate);
		}
		
		if (aEndDate != null) {
			where += getDateSqlEnd(" and tonerchanges.tonerChangeDate <= '%s'", aEndDate);
		} else {
			if (aYear > 0) {
				where += String.format(" and year(tonerchanges.tonerChangeDate) = %d", aYear);
			}
			if (aMonth > 0) {
				where += String.format(" and month(tonerchanges.tonerChangeDate) = %d", aMonth);
			}
		}
		
		if (!aUnmanaged)
		{
			where += " and managed = " + trueString;
		}
		
		if (!StringUtils.isNullOrEmpty(aFilter))
		{
			String filterStr =  parseFilter(aFilter);
			where += " and " + filterStr;
		}
		
		if (aLogin != null && aLogin.hasGroups())
		{
			where += " and devices.groupId in " + aLogin.getGroupInClause();
		}
		
		sql = String.format(sql, where);
		
		ResultSet rs = store.getResultSet(sql, false);
		
		while (rs.next()) {
			TonerChangeHistory rec = new TonerChangeHistory();
			
			StoreMapper.mapFromResultSet(rs, rec);
			
			DeviceGroup group = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(rs.getString("groupId"));
			
			if (group != null)
			{
				rec.group = group.groupName;
			}
			
			// A missing reading on either side, marked -99999, makes the whole difference -99999
			// rather than a wrong number. Example: totalMonoInsert 200 and totalMonoChange 1200
			// give totalMono 1000.
			if (rec.totalMonoInsert != -99999L && rec.totalMonoChange != -99999L)
			{
				rec.totalMono = rec.totalMonoChange - rec.totalMonoInsert;
			} else {
				rec.totalMono = -99999L;
			}
			
			if (rec.totalColorInsert != -99999L && rec.totalColorChange != -99999L)
			{
				rec.totalColor = rec.totalColorChange - rec.totalColorInsert;
			} else {
				rec.totalColor = -99999L;
			}
			
			// The total adds whichever parts are known: mono 1000 with color -99999 gives total
			// 1000, and only when both parts are -99999 is the total -99999.
			if (rec.totalMono != -99999L && rec.totalColor != -99999L)
			{
				rec.total = rec.totalMono + rec.totalColor;
			} else if (rec.totalMono != -99999L && rec.totalColor == -99999L)
			{
				rec.total = rec.totalMono;
			} else if (rec.totalMono == -99999L && rec.totalColor != -99999L)
			{
				rec.total = rec.totalColor;
			}  else {
				rec.total = -99999L;
			}
			
			result.add(rec);
		}
		
		return result;
	}
	
	/**
	 * Returns level readings from tonerlevels and inctonerlevels combined with union all and
	 * sorted together by address, toner index and newest level id. Rows from inctonerlevels are
	 * marked inconsistent and carry fixed false flags and estimatedDays -99998.
	 */
	public HistoryList<TonerLevelHistory> getTonerLevelHistory(
			UserLogin aLogin,
			String aDeviceId,
			String aTonerId,
			int aYear,
			int aMonth,
			Date aStartDate,
			Date aEndDate,
			boolean aUnmanaged,
			String aFilter)
			throws Exception
	{
		HistoryList<TonerLevelHistory> result = new HistoryList<TonerLevelHistory>();
		

		// Both branches must return the same columns in the same order for union all, hence the
		// constant columns in the second branch and inconsistentFake 0 or 1 telling them apart.
		String sql = "select devices.deviceId, toners.tonerId, toners.tonerIndex, tonerlevels.tonerLevelId  as tonerLevelId, devices.name, devices.hostName, devices.ipAddress as ipAddress, devices.manufacturer, devices.model, devices.location, devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre, toners.tonerDescription, toners.tonerColor, toners.isColorant, parts.supplyPartNo, parts.supplyPartDescription, parts.supplyPagesReach, " +
				"parts.supplyPagesCoverage, tonerlevels.levelLifecount, tonerlevels.levelMonocount, tonerlevels.levelColorcount, tonerlevels.tonerMaxLevel, tonerlevels.tonerLevel, tonerlevels.tonerPercentLevel, tonerlevels.interpolated, tonerlevels.tonerLevelDate, " +
				"tonerlevels.tonerLevelCheckDate, tonerlevels.changeSuppressed, tonerLevels.orderSuppressed, tonerlevels.changeInitiated, tonerLevels.orderInitiated, tonerLevels.estimatedDays, tonerLevels.tonerSerialNo, 0 as inconsistentFake from devices inner join toners on devices.deviceId = toners.deviceId " + 
				"inner join parts on toners.partId = parts.partId " +
				"inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " + 
				"inner join tonerlevels ON toners.tonerId = tonerlevels.tonerId " +
				"where 1=1 %s " +
				"union all " + 
				" select devices.deviceId, toners.tonerId, toners.tonerIndex, inctonerlevels.tonerLevelId as tonerLevelId, devices.name, devices.hostName, devices.ipAddress as ipAddress, devices.manufacturer, devices.model, devices.location, devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre, toners.tonerDescription, toners.tonerColor, toners.isColorant, parts.supplyPartNo, parts.supplyPartDescription, parts.supplyPagesReach, " +
				"parts.supplyPagesCoverage, inctonerlevels.levelLifecount, inctonerlevels.levelMonocount, inctonerlevels.levelColorcount, inctonerlevels.tonerMaxLevel, inctonerlevels.tonerLevel, inctonerlevels.tonerPercentLevel, inctonerlevels.interpolated, inctonerlevels.tonerLevelDate, " +
				"inctonerlevels.tonerLevelCheckDate, " + falseValue + " as changeSuppressed, " + falseValue + " as orderSuppressed, " + falseValue + " as changeInitiated, " + falseValue + " as orderInitiated, -99998 as estimatedDays, inctonerlevels.tonerSerialNo, 1 as inconsistentFake from devices inner join toners on devices.deviceId = toners.deviceId " +
				"inner join parts on toners.partId = parts.partId " +
				"inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " + 
				"inner join inctonerlevels ON toners.tonerId = inctonerlevels.tonerId " +
				"where 1=1 %s " +
				"order by ipAddress, tonerIndex, tonerLevelId desc";
		
		String where = "";
		
		if (!StringUtils.isNullOrEmpty0(aDeviceId))
		{
			where += String.format(" and devices.deviceId = '%s'", escapeSql(aDeviceId));
		}
		
		if (!StringUtils.isNullOrEmpty0(aTonerId)) {
			where += String.format(" and toners.tonerId = '%s'", escapeSql(aTonerId));
		}
		
		// Unqualified names such as tonerLevelDate resolve to tonerlevels in the first branch and
		// to inctonerlevels in the second, so the same fragment works in both.
		if (aStartDate != null && aEndDate != null) {
			where += getDateSqlBetween(" and tonerLevelDate between '%s' and '%s'", aStartDate, aEndDate);
		} else if (aStartDate != null) {
			where += getDateSqlStart(" and tonerLevelDate >= '%s'", aStartDate);
		}
		
		if (aEndDate != null) {
			where += getDateSqlEnd(" and tonerLevelDate <= '%s'", aEndDate);
		} else {
			if (aYear > 0) {
				where += String.format(" and year(tonerLevelDate) = %d", aYear);
			}
			if (aMonth > 0) {
				where += String.format(" and month(tonerLevelDate) = %d", aMonth);
			}
		}
		
		if (!aUnmanaged)
		{
			where += " and managed = " + trueString;
		}
		
		if (!StringUtils.isNullOrEmpty(aFilter))
		{
			String filterStr =  parseFilter(aFilter);
			// Every occurrence of tonerId is rewritten to toners.tonerId, because toners and the
			// level table in each branch both have a tonerId column.
			filterStr = filterStr.replaceAll("tonerId", "toners.tonerId");
			where += " and " + filterStr;
		}
		
		if (aLogin != null && aLogin.hasGroups())
		{
			where += " and devices.groupId in " + aLogin.getGroupInClause();
		}
		
		// The fragment is passed twice, once for each branch's %s placeholder.
		sql = String.format(sql, where, where);
		
		ResultSet rs = store.getResultSet(sql, false);
		
		while (rs.next()) {
			TonerLevelHistory level = new TonerLevelHistory();
			
			StoreMapper.mapFromResultSet(rs, level);
			
			// Only rows from inctonerlevels have inconsistentFake 1, so this flag tells the two
			// sources apart after the union.
			if (rs.getInt("inconsistentFake") == 1)
			{
				level.inconsistent = true;
			}
			
			DeviceGroup group = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(rs.getString("groupId"));
			
			if (group != null)
			{
				level.group = group.groupName;
			}
			
			result.add(level);
		}
		
		return result;
	}
	
	/**
	 * Builds chart points of toner percent levels, one series per color code. aIncremental also
	 * pulls in readings from inctonerlevels. The device-group limit is applied through a subquery
	 * because this query does not join devices.
	 */
	public HistoryList<TonerGraphicalHistory> getTonerGraphicalHistory(
			UserLogin aLogin,
			String aDeviceId,
			String aTonerId,
			int aYear,
			int aMonth,
			Date aStartDate,
			Date aEndDate,
			String aFilter,
			boolean aIncremental)
			throws Exception
	{
		HistoryList<TonerGraphicalHistory> result = new HistoryList<TonerGraphicalHistory>();
		

		String sql = "";
		
		String where = "";
		
		if (!aIncremental)
		{
		
			// The query reads toners directly, which is why the device and group conditions below
			// use toners.deviceId.
			sql = "select toners.deviceId, toners.tonerId, toners.tonerIndex, toners.tonerType, toners.tonerDescription, toners.tonerColor, toners.isColorant, tonerlevels.tonerPercentLevel AS tonerPercentLevel, "
				+" tonerlevels.tonerLevelDate AS tonerLevelDate, tonerlevels.tonerLevelCheckDate AS tonerLevelCheckDate "
				+" from toners inner join tonerlevels ON toners.tonerId = tonerlevels.tonerId " 
				+" where 1=1 %s order by tonerIndex, tonerLevelDate asc";
		} else {
			sql = "select toners.deviceId, toners.tonerId, toners.tonerIndex, toners.tonerType, toners.tonerDescription, toners.tonerColor, toners.isColorant, tonerlevels.tonerPercentLevel AS tonerPercentLevel, "
				+" tonerlevels.tonerLevelDate AS tonerLevelDate, tonerlevels.tonerLevelCheckDate AS tonerLevelCheckDate "
				+" from toners inner join tonerlevels ON toners.tonerId = tonerlevels.tonerId " 
				+" where 1=1 %s"
				+ " union all "
				+ " select toners.deviceId, toners.tonerId, toners.tonerIndex, toners.tonerType, toners.tonerDescription, toners.tonerColor, toners.isColorant, inctonerlevels.tonerPercentLevel AS tonerPercentLevel, " 
				+" \tinctonerlevels.tonerLevelDate AS tonerLevelDate, inctonerlevels.tonerLevelCheckDate AS tonerLevelCheckDate"
				+"\tfrom toners inner join inctonerlevels ON toners.tonerId = inctonerlevels.tonerId"
				+"\twhere 1=1 %s"
				+ " order by tonerIndex, tonerLevelDate asc";
		}
		
		if (!StringUtils.isNullOrEmpty0(aDeviceId))
		{
			where += String.format(" and toners.deviceId = '%s'", escapeSql(aDeviceId));
		}
		
		if (!StringUtils.isNullOrEmpty0(aTonerId)) {
			where += String.format(" and toners.tonerId = '%s'", escapeSql(aTonerId));
		}
		
		if (aStartDate != null && aEndDate != null) {
			where += getDateSqlBetween(" and tonerLevelDate between '%s' and '%s'", aStartDate, aEndDate);
		} else if (aStartDate != null) {
			where += getDateSqlStart(" and tonerLevelDate >= '%s'", aStartDate);
		}
		
		if (aEndDate != null) {
			where += getDateSqlEnd(" and tonerLevelDate <= '%s'", aEndDate);
		} else {
			if (aYear > 0) {
				where += String.format(" and year(tonerLevelDate) = %d", aYear);
			}
			if (aMonth > 0) {
				where += String.format(" and month(tonerLevelDate) = %d", aMonth);
			}
		}
		
		if (!StringUtils.isNullOrEmpty(aFilter))
		{
			parseFilter(aFilter);
		}
		
		// The group limit becomes a subquery on devices, since devices is not joined here.
		if (aLogin != null && aLogin.hasGroups())
		{
			where += " and toners.deviceId in (select deviceId from devices where groupId in " + aLogin.getGroupInClause() + ")";
		}
		
		// The non-incremental query has one placeholder; Java's String.format ignores the second,
		// unused argument.
		sql = String.format(sql, where, where);
		
		ResultSet rs = store.getResultSet(sql, false);
		
		// last holds the toner id of the current series, dataId numbers every emitted point from
		// 1, rec holds the closing point still pending for the current toner, and lastWaste
		// remembers the first waste toner seen.
		String last = "";
		int dataId = 0;
		
		TonerGraphicalHistory rec = null;
		
		String lastWaste = "";
		
		int lastDataId = 0;
		
		while (rs.next()) {
			TonerLevelHistory level = new TonerLevelHistory();
			
			StoreMapper.mapFromResultSet(rs, level);
			
			// Rows arrive sorted by tonerIndex and then date, and a change of tonerId starts a new
			// series.
			if (!last.equals(level.tonerId)) 
			{
				// closes the previous toner with its last check-date record
				if (!StringUtils.isNullOrEmpty(last) && rec != null)
				{
					dataId += 1;
					rec.dataId = dataId;
					result.add(rec);
				}
				
				last = level.tonerId;
			}
			
			TonerTypes type = TonerTypes.get(level.tonerType);
			
			boolean push = false;
			
			// Colored toners are charted only for color codes 1 to 8; any other code leaves push
			// false and the row is skipped.
			if (Toner.coloredTonerSet.contains(type) && (level.tonerColor > 0 && level.tonerColor < 9)) {
				push = true;
			}
		
			// only the first waste toner is charted, under the pseudo color 99
			if (Toner.wasteTonerSet.contains(type)) {
				if (StringUtils.isNullOrEmpty(lastWaste))
				{
					lastWaste = level.tonerId;
				}
				
				if (lastWaste.equals(level.tonerId))
				{
					push = true;
					// Forcing the color to 99 sends the waste reading to tonerPercentLevel99 in
					// the switch below.
					level.tonerColor = 99;
				}
			}
			
			if (push)
			{
				// Each charted row adds a point at the reading date at once and replaces rec with
				// a point at the check date. Only the last row's rec is added when the toner ends,
				// extending the line to the last check. Example: three readings of toner A give
				// points 1, 2 and 3, and the closing point becomes 4 when toner B starts.
				TonerGraphicalHistory chart = new TonerGraphicalHistory();
				
				dataId += 1;
				chart.dataId = dataId;
				
				chart.tonerColor = level.tonerColor;
				chart.tonerName = level.tonerDescription;
				chart.levelDate = level.tonerLevelDate;
				
				rec = new TonerGraphicalHistory();
				
				rec.tonerColor = level.tonerColor;
				rec.tonerName = level.tonerDescription;
				rec.levelDate = level.tonerLevelCheckDate;
				
				// push is only true for codes 1 to 8 or 99, so every pushed row hits one case and
				// sets exactly one percent field.
				switch (chart.tonerColor)
				{
					case 1:
						chart.tonerPercentLevel1 = level.tonerPercentLevel;
						rec.tonerPercentLevel1 = level.tonerPercentLevel;
						
						result.add(chart);
						break;
					case 2:
						chart.tonerPercentLevel2 = level.tonerPercentLevel;	
						rec.tonerPercentLevel2 = level.tonerPercentLevel;
	
						result.add(chart);
						break;
					case 3:
						chart.tonerPercentLevel3 = level.tonerPercentLevel;
						rec.tonerPercentLevel3 = level.tonerPercentLevel;
	
						result.add(chart);
						break;
					case 4:
						chart.tonerPercentLevel4 = level.tonerPercentLevel;
						rec.tonerPercentLevel4 = level.tonerPercentLevel;
	
						result.add(chart);
						break;
					case 5:
						chart.tonerPercentLevel5 = level.tonerPercentLevel;
						rec.tonerPercentLevel5 = level.tonerPercentLevel;
	
						result.add(chart);
						break;
					case 6:
						chart.tonerPercentLevel6 = level.tonerPercentLevel;
						rec.tonerPercentLevel6 = level.tonerPercentLevel;
	
						result.add(chart);
						break;
					case 7:
						chart.tonerPercentLevel7 = level.tonerPercentLevel;
						rec.tonerPercentLevel7 = level.tonerPercentLevel;
	
						result.add(chart);
						break;
					case 8:
						chart.tonerPercentLevel8 = level.tonerPercentLevel;
						rec.tonerPercentLevel8 = level.tonerPercentLevel;
	
						result.add(chart);
						break;
					case 99:
						chart.tonerPercentLevel99 = level.tonerPercentLevel;
						rec.tonerPercentLevel99 = level.tonerPercentLevel;
	
						result.add(chart);
						break;
				}
			}
		}
		
		// The last toner's closing point has no following toner to trigger it, so it is added
		// after the loop.
		if (!StringUtils.isNullOrEmpty(last) && rec != null)
		{
			dataId += 1;
			rec.dataId = dataId;
			result.add(rec);
		}
		
		return result;
	}
	
	
	/**
	 * Writes the order history to aStream through the "TonerOrderHistory" template, one line per
	 * record. The line color reflects the order's state.
	 */
	public void exportTonerOrderHistory(
			UserLogin aLogin,
			String aDeviceId,
			String aTonerId,
			int aYear,
			int aMonth,
			Date aStartDate,
			Date aEndDate,
			boolean aUnmanaged,
			String aFilter,
			OutputStream aStream,
			String aName,
			RenderType aRender)
			throws Exception
	{
		String templateName = "TonerOrderHistory";
		
		List<TonerOrderHistory> list = getTonerOrderHistory(aLogin, aDeviceId, aTonerId, aYear, aMonth, aStartDate, aEndDate, aUnmanaged, aFilter);
		
		// The casts to IORenderer below need the loaded renderer to be an IORenderer; any other
		// type throws ClassCastException.
		FieldRenderer renderer = AgentManager.getInstance().getNotificationHandler(store.getAgentId()).loadRendererTemplate(templateName, "", aRender);
		renderer.setReportName(aName);
		
		((IORenderer)renderer).openOut(aStream);
		
		for (TonerOrderHistory hist: list)
		{
			// Clearing first keeps values from the previous record out of fields this record
			// leaves empty.
			renderer.clearFieldValues();
			
			renderer.fillFieldValues(hist, null);
		
			// The color name is not a mapped field, so it is set by source name after the
			// automatic fill.
			renderer.setFieldValueBySourceName("tonerColorName", (hist).getTonerColorName());
			
			String rowColor = "BLACK";
			
			// Later checks override earlier ones: canceled beats sent, sent beats ERP-handled, and
			// that beats pack order and then manual. Example: a manual order that is ERP-handled
			// but not sent renders ORANGE.
			if (hist.manualOrder) {
				rowColor = "BLUE";
			}
			
			if (hist.packageSend) {
				rowColor = "DARK BLUE";
			} else {
				if (hist.erpHandled) {
					rowColor = "ORANGE";
				} else {
					if (hist.packOrder) {
						rowColor = "GREEN";
					}
				}
			}
			
			if (hist.orderCanceled)
			{
				rowColor = "RED";
			}
			
			((IORenderer)renderer).renderLine(rowColor);
		}
		
		((IORenderer)renderer).closeOut();
	}
	
	/**
	 * Writes the change history through the "TonerChangeHistory" template, marking manually
	 * recorded changes BLUE and all others BLACK.
	 */
	public void exportTonerChangeHistory(
			UserLogin aLogin,
			String aDeviceId,
			String aTonerId,
			int aYear,
			int aMonth,
			Date aStartDate,
			Date aEndDate,
			boolean aUnmanaged,
			String aFilter,
			OutputStream aStream,
			String aName,
			RenderType aRender)
			throws Exception
	{
		String templateName = "TonerChangeHistory";
		
		List<TonerChangeHistory> list = getTonerChangeHistory(aLogin, aDeviceId, aTonerId, aYear, aMonth, aStartDate, aEndDate, aUnmanaged, aFilter);
		
		FieldRenderer renderer = AgentManager.getInstance().getNotificationHandler(store.getAgentId()).loadRendererTemplate(templateName, "", aRender);
		renderer.setReportName(aName);
		
		((IORenderer)renderer).openOut(aStream);
		
		for (TonerChangeHistory hist: list)
		{
			renderer.clearFieldValues();
			
			renderer.fillFieldValues(hist, null);
		
			renderer.setFieldValueBySourceName("tonerColorName", ((TonerChangeHistory)hist).tonerColorName());
			
			String rowColor = "BLACK";
			
			if (hist.manualChange) {
				rowColor = "BLUE";
			}
			
			((IORenderer)renderer).renderLine(rowColor);
		}
		
		((IORenderer)renderer).closeOut();
	}
	
	/**
	 * Writes the level history through the "TonerLevelHistory" template, coloring each line by the
	 * first matching state.
	 */
	public void exportTonerLevelHistory(
			UserLogin aLogin,
			String aDeviceId,
			String aTonerId,
			int aYear,
			int aMonth,
			Date aStartDate,
			Date aEndDate,
			boolean aUnmanaged,
			String aFilter,
			OutputStream aStream,
			String aName,
			RenderType aRender)
			throws Exception
	{
		String templateName = "TonerLevelHistory";
		
		List<TonerLevelHistory> list = getTonerLevelHistory(aLogin, aDeviceId, aTonerId, aYear, aMonth, aStartDate, aEndDate, aUnmanaged, aFilter);
		
		FieldRenderer renderer = AgentManager.getInstance().getNotificationHandler(store.getAgentId()).loadRendererTemplate(templateName, "", aRender);
		renderer.setReportName(aName);
		
		((IORenderer)renderer).openOut(aStream);
		
		for (TonerLevelHistory hist: list)
		{
			renderer.clearFieldValues();
			
			renderer.fillFieldValues(hist, null);
		
			renderer.setFieldValueBySourceName("tonerColorName", ((TonerLevelHistory)hist).tonerColorName());
			
			String rowColor = "BLACK";
			
			// The first match wins: a percent of -99999 gives ORANGE before any flag is checked,
			// and an inconsistent row that is also order-suppressed renders RED.
			if (hist.tonerPercentLevel == -99999)
			{
				rowColor = "ORANGE";
			} else if (hist.inconsistent) {
				rowColor = "RED";
			} else if (hist.orderSuppressed) {
				rowColor = "VIOLET";
			} else if (hist.changeSuppressed) {
				rowColor = "BLUE";
			} else if (hist.changeInitiated) {
				rowColor = "GREEN";
			} else if (hist.orderInitiated) {
				rowColor = "YELLOW_GREEN";
			}
			
			((IORenderer)renderer).renderLine(rowColor);
		}
		
		((IORenderer)renderer).closeOut();
	}
	

	/**
	 * Exports order runs through the "TonerOrderRunHistory" template, always for managed devices
	 * only because aUnmanaged is passed as false. The list is narrowed further by the session map
	 * when that map has entries.
	 */
	public void exportOrders(
			UserLogin aLogin,
			int aYear,
			int aMonth,
			Date aStartDate,
			Date aEndDate,
			String aFilter,
			OutputStream aStream,
			String aName,
			RenderType aRender,
			Map<String, Object> aSessionMap
			)
			throws Exception
	{
		String templateName = "TonerOrderRunHistory";
		
		HistoryList<TonerOrderHistory> list = getOrderRuns(aLogin, aYear, aMonth, aStartDate, aEndDate, false, aFilter);
		
		// aSessionMap must not be null, since size() is called on it; an empty map leaves the list
		// unfiltered.
		if (aSessionMap.size() > 0)
		{
			list = list.getFiltered(aSessionMap);
		}
		
		FieldRenderer renderer = AgentManager.getInstance().getNotificationHandler(store.getAgentId()).loadRendererTemplate(templateName, "", aRender);
		renderer.setReportName(aName);
		
		((IORenderer)renderer).openOut(aStream);
		
		Iterator it = list.iterator();
		
		while (it.hasNext()) {
			TonerOrderHistory hist = (TonerOrderHistory)it.next();
			
			renderer.clearFieldValues();
			
			renderer.fillFieldValues(hist, null);
		
			renderer.setFieldValueBySourceName("tonerColorName", ((TonerOrderHistory)hist).getTonerColorName());
			
			String rowColor = "BLACK";
			
			// Later checks override earlier ones here too, but erpHandled plays no part: canceled
			// beats sent, sent beats pack order, and that beats manual.
			if (hist.manualOrder) {
				rowColor = "BLUE";
			}
			
			if (hist.packOrder) {
				rowColor = "GREEN";
			}
			
			if (hist.packageSend) {
				rowColor = "DARK BLUE";
			}
			
			if (hist.orderCanceled)
			{
				rowColor = "RED";
			}
			
			((IORenderer)renderer).renderLine(rowColor);
		}
		
		((IORenderer)renderer).closeOut();
	}

	/**
	 * Builds an OR-joined condition that keeps each toner's level readings from a point aCount
	 * changes back from its latest insert. It covers all of the device's toners, or only aToner
	 * when given, and returns an empty string when aCount is 0.
	 */
	public String getStartTonerLevelFilter(
			String aDevice,
			String aToner,
			int aCount)
			throws Exception
	{
		if (aCount == 0)
		{
			return "";
		}
		
		String result = "";
		
		String tonerFilter = "select tonerId from toners where deviceId = '%s'";
		String sql = "select max(insertLevelId) as insertLevelId from tonerchanges where deviceId ='%s' and tonerId = '%s'";
		String sql2 = "select max(insertLevelId) as insertLevelId from tonerchanges where deviceId ='%s' and tonerId = '%s' and insertLevelId < %d";
		
		
		tonerFilter = String.format(tonerFilter, escapeSql(aDevice));
		
		ResultSet rsToner = store.getResultSet(tonerFilter, false);
		
		while(rsToner.next())
		{
			// An empty or null aToner selects every toner of the device.
			if (StringUtils.isNullOrEmpty(aToner) || aToner.equals(rsToner.getString(1)))
			{
				String filter = String.format(sql, escapeSql(aDevice), rsToner.getString(1));
				
				ResultSet rsLevel = store.getResultSet(filter, false);
				
				int levelId = 0;
				
				// max over no rows still returns one row holding NULL, and JDBC getInt reads NULL
				// as 0, so a toner without changes keeps levelId 0.
				if (rsLevel.next())
				{
					levelId =  rsLevel.getInt(1);
				}

				rsLevel.close();
				
				// steps back aCount toner changes from the latest insert level
				if (levelId > 0)
				{
					// Example: insert level ids 10, 25 and 40 with aCount 1 step from 40 to 25.
					// With aCount 5 the steps reach 10 and then NULL, read as 0, so every level is
					// kept.
					for (int i = 1; i <= aCount; i++)
					{
						filter = String.format(sql2, escapeSql(aDevice), rsToner.getString(1), levelId);
					
						rsLevel = store.getResultSet(filter, false);
						
						if (rsLevel.next())
						{
							levelId =  rsLevel.getInt(1);
						}
						
						rsLevel.close();
					}
				}
				
				// Each toner adds its own clause with a leading " or ", which is removed once
				// after the loop.
				result += String.format(" or (deviceId = '%s' and tonerId = '%s' and tonerLevelId >= %d)", escapeSql(aDevice), rsToner.getString(1), levelId);
			}
		}
		
		// Dropping the first " or " and wrapping the rest in parentheses keeps the clauses grouped
		// when the caller adds the result to other conditions; no matching toner yields "".
		aToner = result.isEmpty() ? "" : "(" + result.replaceFirst(" or ", "") + ")";
		
		return aToner;
	}
	
	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(
			String aValue)
	{
		// A null value passes through as null, which String.format would then print as the text
		// null.
		return aValue == null ? null : aValue.replace("'", "''");
	}
}
