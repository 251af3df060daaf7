/*
 * Builds a counter report for one recipient group: each device becomes one row in a file
 * attachment written through a field renderer and one row in an HTML table, and that table is then
 * embedded in an HTML message body. buildCsvExport runs the same per-device filling for the
 * renderer only and writes to a stream the caller passes in. When color-level counters are
 * enabled, the csv and table template names are switched to the level variants. When extended
 * counters are enabled, one Long column per extended counter is inserted where the "tCounters"
 * placeholder field sits. Each device is write-locked while its values are read, and its row is
 * rendered in a finally block after the lock is released.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.templates.FieldRenderer;
import components.common.templates.FieldTypes;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.TCounter;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.list.TCounterList;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Notification to send counter report.
 */
@XmlRootElement
@StoreMapper.Entity()
public class CounterNotification extends AgentNotificationBase {
	
	/**
	 * Not final because build and buildCsvExport replace csvTemplate and tableTemplate with the
	 * level names; the switch stays on the instance for later calls.
	 */
	private String bodyTemplate = "Counter";
	private String csvTemplate = "Counter";
	private String tableTemplate = "Counter";
	private final String csvTemplateLevel = "CounterColorLevel";
	private final String tableTemplateLevel = "CounterColorLevel";
	
	
	/**
	 * Sets the file-name prefix and notification type, and reads the render type for the renderer
	 * from this agent's notification config.
	 */
	public CounterNotification(String agentId) {
		super(agentId);
		
		this.prefix = "Counters_";
		this.notificationType = NotificationTypes.counter.getValue();
		this.renderType = RenderType.get(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getCounterRenderer());
	}
	
	@Override
	public void build(RecipientGroup group,List<NetworkDevice> devices) throws SQLException, IOException, Exception {
		
		// Read once per build, but the extended counter list itself is fetched again for every
		// device below.
		boolean extendedCounter = AgentManager.getInstance().getDeviceHandler(this.agentId).isExtendedCounterEnabled(); 
		if (AgentManager.getInstance().getDeviceHandler(this.agentId).isColorLevelCounterEnabled()) {
			this.csvTemplate = this.csvTemplateLevel;
			this.tableTemplate = this.tableTemplateLevel;
		}
		// Every character other than letters, digits, dot and hyphen becomes an underscore, so
		// "Sales Dept/2" turns into "Sales_Dept_2"; the result is used both for template lookup
		// and for file names.
		String groupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		
		HTMLDoc body = loadDocTemplate(this.bodyTemplate, groupName);
		FieldRenderer renderer =  AgentManager.getInstance().getNotificationHandler(this.agentId).loadRendererTemplate(this.csvTemplate, groupName, this.renderType);
		renderer.setReportName(this.getExportName());
		HTMLTable bodyTable = this.loadBodyTableTemplate(this.tableTemplate, groupName);
		// The attachment goes under the attachment path and the HTML body under the notification
		// path; both names are specific to the group.
		String fullFileName = AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getAttachmentPath()+"/"+this.getExportFileName(groupName);
		String docPath = AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getNotificationPath()+"/"+this.getExportName(groupName)+".html";
		
		// Columns must be inserted before the table header is rendered and before the renderer
		// output is opened, because both are driven by the field list.
		if (extendedCounter) {
			this.appendExtendedCounters(renderer, AgentManager.getInstance().getDeviceHandler(this.agentId).getTCounterNames());
			this.appendExtendedCounters(bodyTable, AgentManager.getInstance().getDeviceHandler(this.agentId).getTCounterNames());
		}
		
		// The table renders into a string rather than a file; bodyTable.getString() later places
		// that string into the body document.
		bodyTable.setStringWriter(true);
		bodyTable.open("");
		bodyTable.renderTableStart("");
		bodyTable.renderTableHeader();
		
		((IORenderer)renderer).openOut(fullFileName);
		// Counts devices, not successful rows: the counter is incremented before any filling, so a
		// device whose filling throws is still counted.
		this.lines = 0;
			
		for (NetworkDevice nd:devices) {
			try {
				this.lines++;
				renderer.clearFieldValues();
				bodyTable.clearFieldValues();
				// Everything read from nd until the finally block happens under its write lock.
				nd.getWriteLock();
				Contact location = nd.getContact();
				Contact manager = nd.getManager();
			
				renderer.fillFieldValues(nd, null);
				renderer.fillFieldValues(nd.printDevice, null);
				// Combined display value, for example manufacturer "Acme" and model "X100" give
				// "Acme X100".
				renderer.setFieldValueBySourceName("", "manufacturerModel", nd.manufacturer+" "+nd.model);
				renderer.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(nd.contractType).getDisplayValue());
				
				renderer.fillFieldValues(nd.getGroup(), null);
				renderer.fillFieldValues(AgentManager.getInstance().getContactHandler(this.agentId).getCustomer(),"customer");
				renderer.fillFieldValues(location, "location");
				renderer.fillFieldValues(manager, "manager");
				// Unlike location, the manager is dereferenced directly here to supply the three
				// qualified-name variants.
				renderer.setFieldValueBySourceName("manager","fqName", manager.fqName());
				renderer.setFieldValueBySourceName("manager","fqName2", manager.fqName2());
				renderer.setFieldValueBySourceName("manager","fqName3", manager.fqName3());
				
				bodyTable.fillFieldValues(nd, null);
				bodyTable.fillFieldValues(nd.printDevice, null);
				bodyTable.setFieldValueBySourceName("", "manufacturerModel", nd.manufacturer+" "+nd.model);
				bodyTable.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(nd.contractType).getDisplayValue());
				
				bodyTable.fillFieldValues(nd.getGroup(), null);
				bodyTable.fillFieldValues(AgentManager.getInstance().getContactHandler(this.agentId).getCustomer(),"customer");
				bodyTable.fillFieldValues(location, "location");
				bodyTable.fillFieldValues(manager, "manager");
				bodyTable.setFieldValueBySourceName("manager","fqName", manager.fqName());
				bodyTable.setFieldValueBySourceName("manager","fqName2", manager.fqName2());
				bodyTable.setFieldValueBySourceName("manager","fqName3", manager.fqName3());
				
				// Only the highest read-out counter is reported; when none exists the counter
				// columns keep their cleared values.
				PrintCounter counter = nd.printDevice.counters.getMaxCounter(CounterTypes.ReadOut);
				if (counter != null) {
					
					renderer.fillFieldValues(counter, "counter"); 
					bodyTable.fillFieldValues(counter, "counter");
					
					if (extendedCounter) {
						for (TCounter tc : AgentManager.getInstance().getDeviceHandler(this.agentId).getTCounterNames()) {
							// A device whose counter has no extended row gets -99999 in every
							// extended column instead of a real reading.
							if (counter.tCounter != null) {
								renderer.setFieldValueBySourceName(tc.counterName, Long.valueOf(tc.getRowValue(counter.tCounter)));
								bodyTable.setFieldValueBySourceName( tc.counterName, Long.valueOf(tc.getRowValue(counter.tCounter)));
							} else {
								renderer.setFieldValueBySourceName(tc.counterName, Integer.valueOf(-99999));
								bodyTable.setFieldValueBySourceName(tc.counterName,  Integer.valueOf(-99999));
							}
						}
					}
				}
				
			} finally {
				// The lock is released before output, and the row is rendered even when filling
				// threw; the exception still propagates afterwards and ends the loop.
				nd.releaseWriteLock();		
				((IORenderer)renderer).renderLine();
				bodyTable.renderTableLine();
			}
		}
		
		((IORenderer)renderer).closeOut();
		
		// The table must be finished and closed before its string is placed into the body.
		bodyTable.renderTableEnd();
		bodyTable.close();
		
		// The body file is opened only after all rows exist, because one of its fields holds the
		// whole table.
		body.open(docPath);
		body.fillFieldValues(AgentManager.getInstance().getContactHandler(this.agentId).getCustomer(),"");
		body.fillFieldValues(group, "");
		body.setFieldValueBySourceName("counterTable", bodyTable.getString());
		
		// The subject is parsed only after the customer, group and table values are filled, so its
		// placeholders can resolve against them.
		this.subject = body.parseTemplate(subjectTpl);
		body.setHtmlLinefeedsTpl();
		body.render();
		body.close();
	
		// These fields hand the result to the sender: the body file path, the attachment's path on
		// disk, and the display name, which uses the export name without the group.
		this.recipientGroupId = group.groupId;
		this.bodyFile = docPath;
		this.attachment1 = fullFileName;
		this.attachment1Name = this.getExportFileName();
		
	}
	
	// Inserts one Long field per extended counter at the position of the "tCounters" placeholder field
	private void appendExtendedCounters(FieldRenderer renderer, TCounterList tcounters) {
		// Insertion happens only when the placeholder's index is greater than zero. Each new field
		// takes the next index so the counters keep list order: with the placeholder at 5 and
		// counters A and B, A is added at 5 and B at 6.
		int sIdx = renderer.getFieldIndex(renderer.getFieldBySourceName("tCounters"));
		if (sIdx > 0) {
			for (TCounter tc : tcounters) {
				renderer.addField(sIdx, tc.counterName, tc.counterName,"", FieldTypes.Long,"");
				sIdx++;
			}
		}
	}
	
	@Override
	public void setSend(List<NetworkDevice> devices, String recipients) throws SQLException,IOException, Exception {
		// nothing to mark for counter reports
	}
	
	/**
	 * Same per-device filling as build, but only for the renderer. It uses the template lookup
	 * with an empty group name, adds no manufacturer or contract columns, and produces no HTML
	 * body.
	 */
	public void buildCsvExport(List<NetworkDevice> devices,OutputStream os) throws SQLException, IOException, Exception {
		
		boolean extendedCounter = AgentManager.getInstance().getDeviceHandler(this.agentId).isExtendedCounterEnabled(); 
		if (AgentManager.getInstance().getDeviceHandler(this.agentId).isColorLevelCounterEnabled()) {
			this.csvTemplate = this.csvTemplateLevel;
			this.tableTemplate = this.tableTemplateLevel;
		}
		
		FieldRenderer renderer =  AgentManager.getInstance().getNotificationHandler(this.agentId).loadRendererTemplate(this.csvTemplate, "", this.renderType);
		renderer.setReportName(this.getExportName());
		
		if (extendedCounter) {
			this.appendExtendedCounters(renderer, AgentManager.getInstance().getDeviceHandler(this.agentId).getTCounterNames());
		}
		
		((IORenderer)renderer).openOut(os);
		// Counted the same way as in build, one per device whether or not filling succeeds.
		this.lines = 0;
			
		for (NetworkDevice nd:devices) {
			try {
				this.lines++;
				renderer.clearFieldValues();
				nd.getWriteLock();
				Contact location = nd.getContact();
				Contact manager = nd.getManager();
			
				renderer.fillFieldValues(nd, null);
				renderer.fillFieldValues(nd.printDevice, null);
				
				renderer.fillFieldValues(nd.getGroup(), null);
				renderer.fillFieldValues(AgentManager.getInstance().getContactHandler(this.agentId).getCustomer(),"customer");
				renderer.fillFieldValues(location, "location");
				renderer.fillFieldValues(manager, "manager");
				renderer.setFieldValueBySourceName("manager","fqName", manager.fqName());
				renderer.setFieldValueBySourceName("manager","fqName2", manager.fqName2());
				renderer.setFieldValueBySourceName("manager","fqName3", manager.fqName3());
				
				PrintCounter counter = nd.printDevice.counters.getMaxCounter(CounterTypes.ReadOut);
				if (counter != null) {
					
					renderer.fillFieldValues(counter, "counter"); 
					
					if (extendedCounter) {
						for (TCounter tc : AgentManager.getInstance().getDeviceHandler(this.agentId).getTCounterNames()) {
							if (counter.tCounter != null) {
								renderer.setFieldValueBySourceName(tc.counterName, Long.valueOf(tc.getRowValue(counter.tCounter)));
							} else {
								renderer.setFieldValueBySourceName(tc.counterName, Integer.valueOf(-99999));
							}
						}
					}
				}
				
			} finally {
				// Same order as in build: unlock first, then emit the row even if filling failed.
				nd.releaseWriteLock();		
				((IORenderer)renderer).renderLine();
			}
		}
		
		((IORenderer)renderer).closeOut();
	}
}
