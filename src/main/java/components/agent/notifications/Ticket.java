/*
 * Renders a manual ticket for one device as an HTML body file under the ticket path and an export
 * attachment under the attachment path. buildManualTicket looks the device up by the ticket's
 * device id and fills four line templates: display lines, toners, ticket recipients of the
 * device's first manager group, and alerts. The parsed rows are then inserted into the document
 * template. Each alert also produces one export line, filled from the device, its group, customer,
 * location and manager. build and setSend are empty, so output comes only from buildManualTicket.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.common.contacts.Contact;
import components.common.notifications.NotificationTypes;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroup;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.tickets.ManualTicket;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class Ticket extends AgentNotificationBase {
 
	/**
	 * Renderer template name for the export attachment, loaded per recipient group name.
	 */
	private final String csvTemplate = "Alert";

	public Ticket(String agentId) {
		super(agentId);
		prefix = "Alert_";
		notificationType = NotificationTypes.ticket.getValue();
		// The render type is read from the alerts renderer setting once, when the object is
		// constructed.
		renderType = RenderType.get(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getAlertsRenderer());
	}
	
	/**
	 * Left empty; a ticket is built only through buildManualTicket, which needs the ManualTicket.
	 */
	@Override
	public void build(RecipientGroup recipientGroup,
			List<NetworkDevice> devices)
			throws SQLException,IOException,Exception {
		
	}
	
	public void buildManualTicket(RecipientGroup recipientGroup,ManualTicket ticket) throws SQLException, IOException, Exception {
		
		NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(ticket.deviceId);
		// Assumes the device has at least one manager group; only the first group's ticket
		// recipients are listed.
		RecipientGroup manGruop = (RecipientGroup) device.getManagerGroups().get(0);
		String recipientGroupName = "";

		// recipientGroup may be null; templates are then loaded with an empty group name and
		// recipientGroupId is left as it was.
		if(recipientGroup != null) {
			// Every character outside letters, digits, dot and hyphen becomes an underscore, e.g.
			// "Site A/B" gives "Site_A_B".
			recipientGroupName = recipientGroup.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		}
		
	    HTMLDoc body = this.loadDocTemplate("Ticket", recipientGroupName);
	    HTMLDoc managerLineTpl = loadTableLineTemplate("ManagerLine", recipientGroupName);
	    HTMLDoc tonerLineTpl = loadTableLineTemplate("TonerLine", recipientGroupName);
	    HTMLDoc displayLineTpl = loadTableLineTemplate("DisplayLine", recipientGroupName);
	    HTMLDoc alertLineTpl = loadTableLineTemplate("AlertLine", recipientGroupName);
	    
		
	    //CSV
	    FieldRenderer csvRenderer = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplate,recipientGroupName, renderType);
	    csvRenderer.setReportName(getExportName());
	    String noticedAlerts = "";
	    // Export file path built from the ticket id and the sanitised group name.
	    String csvFileBody = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + getExportFileName(ticket.ticketId,recipientGroupName);
	    String textBody = "";
	    String bodyFile = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTicketPath() + "/" + getExportName(ticket.ticketId,recipientGroupName) + ".html";
		
	    ((IORenderer)csvRenderer).openOut(csvFileBody);
	    
	    // Row ids are 1-based running counters; each row clears the previous values, sets its own
	    // and is parsed, and the rows are read back with getParsed when the body is filled.
	    int displayId = 1;
	    for (String line : device.printDevice.console.displayLines) {
	    	displayLineTpl.clearFieldValues();
	    	displayLineTpl.setFieldValueBySourceName("id", displayId);
	    	displayLineTpl.setFieldValueBySourceName("displayLine",line);
	    	displayLineTpl.parseTemplate();
	    	displayId++;
		}
	    
	    int tonerId = 1;
	    for (Toner toner : device.printDevice.toners) {
	    	tonerLineTpl.clearFieldValues();
	    	tonerLineTpl.fillFieldValues(toner, null);
	    	tonerLineTpl.setFieldValueBySourceName("id", tonerId);
	    	tonerLineTpl.fillFieldValues(toner.tonerLevels.getMaxLevel(), null);
	    	// SupplyPart fields are cleared just before filling from toner.getPart(), so the
	    	// part's values replace whatever the earlier fills put there.
	    	tonerLineTpl.clearFieldValues("SupplyPart");
	    	tonerLineTpl.fillFieldValues(toner.getPart(), null);
	    	tonerLineTpl.setFieldValueBySourceName("tonerColorDesc", toner.tonerColorDesc());
	    	tonerLineTpl.setFieldValueBySourceName("tonerColorName", toner.tonerColorName());
	    	tonerLineTpl.parseTemplate();
	    	tonerId++;
		}
	    
	    int managerId = 1;
	    for (Contact contact : manGruop.getRecipientsTicket()) {	
	    	managerLineTpl.clearFieldValues();
	    	managerLineTpl.fillFieldValues(contact, null);
	    	managerLineTpl.setFieldValueBySourceName("id", managerId);
	    	managerLineTpl.setFieldValueBySourceName("fqName",contact.fqName());
	    	managerLineTpl.setFieldValueBySourceName("fqName2",contact.fqName2());
	    	managerLineTpl.setFieldValueBySourceName("fqName3",contact.fqName3());
	    	managerLineTpl.parseTemplate();
	    	managerId++;
		}
	    
	    int alertId = 1;
	    // Each alert yields both a table row and one export line, so the export holds exactly one
	    // line per alert.
	    for (DeviceAlert alert : device.printDevice.alerts) {
			alertLineTpl.clearFieldValues();
			alertLineTpl.setFieldValueBySourceName("id",alertId);	
			alertLineTpl.setFieldValueBySourceName("alertCode",alert.alertCode);	
			alertLineTpl.setFieldValueBySourceName("alertCodeDesc",alert.alertCodeDesc());
			alertLineTpl.setFieldValueBySourceName("alertsubUnitDesc",alert.getSubUnitDesc());
			alertLineTpl.setFieldValueBySourceName("alertLevelDesc",alert.alertLevelDesc());
			alertLineTpl.setFieldValueBySourceName("alertDescription",alert.alertDescription);
			alertLineTpl.parseTemplate();
			
			// Cleared per alert so no field from the previous alert's line carries over.
			csvRenderer.clearFieldValues();
			Contact location = device.getContact();
			Contact manager = device.getManager();
			csvRenderer.fillFieldValues(device, null);
			csvRenderer.fillFieldValues(device.printDevice, null);
			csvRenderer.fillFieldValues(alert, null);
			csvRenderer.fillFieldValues(device.getGroup(), null);
			// Customer, location and manager fields are filled under their own prefixes so their
			// names do not clash with device fields.
			csvRenderer.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
			csvRenderer.fillFieldValues(location,"location");
			csvRenderer.fillFieldValues(manager,"manager");
			csvRenderer.setFieldValueBySourceName("manager", "fqName", manager.fqName());
			csvRenderer.setFieldValueBySourceName("manager", "fqName2", manager.fqName2());
			csvRenderer.setFieldValueBySourceName("manager", "fqName3", manager.fqName3());
			csvRenderer.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(device.contractType).getDisplayValue());
			((IORenderer)csvRenderer).renderLine();

			alertId++;
		}		
	    ((IORenderer)csvRenderer).closeOut();

	    // The body is opened only after the export file is closed; both are complete before the
	    // attachment paths are stored.
	    body.open(bodyFile);
		body.fillFieldValues(device, null);
		body.fillFieldValues(device.printDevice,null);
		body.fillFieldValues(device.printDevice.counters.getMaxCounter(CounterTypes.ReadOut),"counter");
		body.fillFieldValues(ticket,"ticket");
		body.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(),"");
		Contact location = device.getContact();
		String phoneSuffix = "";
	    // The phone number is added only when present, e.g. phone "123" turns "Main St 1" into
	    // "Main St 1 (123)".
	    if(!StringUtils.isNullOrEmpty(location.phone)){
	    	phoneSuffix = " (" + location.phone + ")";
		}
		body.setFieldValueBySourceName("addressPart1", location.getAddressPart1() + phoneSuffix);
		body.setFieldValueBySourceName("addressPart2", location.getAddressPart2());
		body.setFieldValueBySourceName("display", displayLineTpl.getParsed());
		body.setFieldValueBySourceName("toners", tonerLineTpl.getParsed());
		body.setFieldValueBySourceName("managers", managerLineTpl.getParsed());
		body.setFieldValueBySourceName("alerts", alertLineTpl.getParsed());
		body.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(device.contractType).getDisplayValue());
		// The subject is parsed from subjectTpl with the same field values as the body, before the
		// body itself is parsed.
		this.subject = body.parseTemplate(subjectTpl);
		body.parseTemplate();
		body.setHtmlLinefeeds();
		body.renderParsed();
		body.close();
	
		if(recipientGroup != null) {
			this.recipientGroupId = recipientGroup.groupId;
		}
		this.bodyFile = bodyFile;
		this.attachment1 = csvFileBody;
		// The attachment's display name comes from the no-argument getExportFileName, while the
		// file on disk uses the ticket id and group name variant.
		this.attachment1Name = getExportFileName();
	}
	
	/**
	 * Nothing is marked as sent for manual tickets.
	 */
	@Override
	public void setSend(List<NetworkDevice> devices, String recipient)throws SQLException, IOException, Exception {
		return;
	}

}
