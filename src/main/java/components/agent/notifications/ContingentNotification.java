/*
 * Builds one contingent report notification for a recipient group as an HTML body with up to two
 * attachments. build fills two outputs, each written both to an attachment file through an
 * IORenderer and to an in-memory HTML table. The first pair gets a row for the agent-wide contract
 * and one for each device group whose contract has a global contingent. The second pair gets one
 * row for each passed device with its own non-global contingent contract. A table is placed into
 * the body, and its file attached, only if at least one row went into it; setSend is empty, so no
 * state is changed after sending.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroup;
import components.core.device.Contract;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.locale.ThreadLocalizer;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contingent notification generator
 *
 */
@XmlRootElement
@StoreMapper.Entity
public class ContingentNotification extends AgentNotificationBase {

	/**
	 * Template names: the CSV and table templates share names, but they are loaded through
	 * different loaders, so each name picks both a renderer template and a body table template.
	 */
	private final String csvTemplateGlobal = "ContingentGlobal";
	private final String tableTemplateGlobal = "ContingentGlobal";
	private final String csvTemplateDevice = "ContingentDevice";
	private final String tableTemplateDevice = "ContingentDevice";
	/**
	 * Each export name is a prefix, an optional sanitized group name with an underscore, a short
	 * timestamp and, for file names, an extension.
	 */
	private final String prefixGlobal = "ContingentGlobal_";
	private final String prefixDevice = "ContingentDevice_";
	private final String bodyTemplate = "Contingent";

	/**
	 * The render type, which picks the attachment format and file extension, is read from the
	 * agent's notification config when the object is constructed.
	 */
	public ContingentNotification(String agentId) {
		super(agentId);
		prefix = "Contingent_";
		notificationType = NotificationTypes.contingent.getValue();
		renderType = RenderType.get(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getContingentRenderer());
	}

	/**
	 * recipientGroup.groupName must not be null, because replaceAll is called on it. On success
	 * this sets subject, bodyFile, recipientGroupId and, when rows exist, the attachment fields.
	 */
	public void build(RecipientGroup recipientGroup, List<NetworkDevice> deviceList) throws SQLException, IOException, Exception {
		// Every character other than an ASCII letter, digit, dot or hyphen becomes an underscore,
		// so "Sales Team/Nord" turns into "Sales_Team_Nord" and can be used in file names.
		String recipientGroupName = recipientGroup.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");

		// Loading the body HTML document template
		HTMLDoc htmlDoc = this.loadDocTemplate(bodyTemplate, recipientGroupName);

		// Loading the CSV template
		FieldRenderer csvRenderer1 = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplateGlobal, recipientGroupName, renderType);
		// The report names leave out the group name, while the file paths built below include it.
		csvRenderer1.setReportName(getExportName1());
		FieldRenderer csvRenderer2 = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplateDevice, recipientGroupName, renderType);
		csvRenderer2.setReportName(getExportName2());

		// Loading the HTML table template
		HTMLTable tableTpl1 = this.loadBodyTableTemplate(tableTemplateGlobal, recipientGroupName);
		// With the string writer on, the rendered table is collected in memory and is later read
		// with getString to fill a body placeholder.
		tableTpl1.setStringWriter(true);
		HTMLTable tableTpl2 = this.loadBodyTableTemplate(tableTemplateDevice, recipientGroupName);
		tableTpl2.setStringWriter(true);

		// create a csv and excel attachment
	    String filename1 = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" +	getExportFileName1(recipientGroupName);
	    String filename2 = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" +	getExportFileName2(recipientGroupName);

	    // create the body html document
		String htmlFileName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" +	
				getExportName(recipientGroupName) + ".html";
		htmlDoc.open(htmlFileName);
	    
	    ((IORenderer)csvRenderer1).openOut(filename1);
		// These flags record whether any row was rendered into each pair, and they decide later
		// whether the table and attachment are used.
		boolean addTableLine1 = false;
		boolean addTableLine2 = false;
		tableTpl1.setStringWriter(true);
		tableTpl1.open("");
		tableTpl1.renderTableStart("");
		tableTpl1.renderTableHeader();
		// Values are cleared before the first row so that nothing left in either template is
		// written into it.
		csvRenderer1.clearFieldValues();
		tableTpl1.clearFieldValues();
		
		// devices without device contigent 
		if (AgentManager.getInstance().getDeviceHandler(agentId).getContract().hasContingent() && AgentManager.getInstance().getDeviceHandler(agentId).getContract().isGlobal) {
			// Agent-wide contract row: a new DeviceGroup labelled with the localized "all devices"
			// text provides the group fields, and the counter comes from the system contingent
			// counter.
			Contract contract = AgentManager.getInstance().getDeviceHandler(agentId).getContract();
			PrintCounter contingent = AgentManager.getInstance().getNotificationHandler(agentId).getSystemContingentCounter();
			DeviceGroup devGroup = new DeviceGroup(agentId);
			devGroup.groupName = ThreadLocalizer.getRestLocalizer().allDevices;
			// The CSV renderer and the table get the same four sources with the same second
			// arguments, so both outputs show identical rows.
			csvRenderer1.fillFieldValues(contract,"");
			csvRenderer1.fillFieldValues(devGroup,"");
			csvRenderer1.fillFieldValues(contingent,"contingentSum");
			csvRenderer1.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(),"customer");
			tableTpl1.fillFieldValues(contract,"");
			tableTpl1.fillFieldValues(devGroup,"");
			tableTpl1.fillFieldValues(contingent,"contingentSum");
			tableTpl1.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(),"customer");
		    ((IORenderer)csvRenderer1).renderLine();
		    tableTpl1.renderTableLine();
		    addTableLine1 = true;
		}
		
		// groups with global contigent 
		for (DeviceGroup devGroup : AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups()) {
			// devGroup.contract is dereferenced without a null check here, unlike the device
			// contract check below.
			if (devGroup.contract.hasContingent() && devGroup.contract.isGlobal) {
				// Cleared for every group, because the agent-wide row or an earlier group may have
				// filled values.
				csvRenderer1.clearFieldValues();
				tableTpl1.clearFieldValues();

				Contract contract = devGroup.contract;
				// The counter is looked up by groupId, so a group with no entry in the map passes
				// null to fillFieldValues.
				PrintCounter contingent = AgentManager.getInstance().getNotificationHandler(agentId).getGroupContingentCounters().get(devGroup.groupId);
				csvRenderer1.fillFieldValues(contract,"");
				csvRenderer1.fillFieldValues(devGroup,"");
				csvRenderer1.fillFieldValues(contingent,"contingentSum");
				csvRenderer1.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(),"customer");
				tableTpl1.fillFieldValues(contract,"");
				tableTpl1.fillFieldValues(devGroup,"");
				tableTpl1.fillFieldValues(contingent,"contingentSum");
				tableTpl1.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(),"customer");
			    ((IORenderer)csvRenderer1).renderLine();
			    tableTpl1.renderTableLine();
			    addTableLine1 = true;
			}			
		}
		
	    ((IORenderer)csvRenderer1).closeOut();
		// The table is ended and closed, but its text stays readable through getString when the
		// body is filled.
		tableTpl1.renderTableEnd();
		tableTpl1.close();

		
		((IORenderer)csvRenderer2).openOut(filename2);
		tableTpl2.setStringWriter(true);
		tableTpl2.open("");
		tableTpl2.renderTableStart("");
		tableTpl2.renderTableHeader();
		csvRenderer2.clearFieldValues();
		tableTpl2.clearFieldValues();
		
		// Only devices whose contract is non-null, has a contingent and is not global get a row;
		// global contracts are reported through the group or agent-wide rows above.
		for (NetworkDevice device : deviceList) {
			Contract contract = device.getContract();
			if (contract != null && contract.hasContingent() && ! contract.isGlobal) {
				csvRenderer2.clearFieldValues();
				tableTpl2.clearFieldValues();
				// device.printDevice and its counters must be non-null for any device that passes
				// the filter.
				PrintCounter contingent = device.printDevice.counters.getContingentSum();
				csvRenderer2.fillFieldValues(contract,"");
				csvRenderer2.fillFieldValues(device,"");
				csvRenderer2.fillFieldValues(contingent,"contingentSum");
				csvRenderer2.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(),"customer");
				tableTpl2.fillFieldValues(contract,"");
				tableTpl2.fillFieldValues(device,"");
				tableTpl2.fillFieldValues(contingent,"contingentSum");
				tableTpl2.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(),"customer");
			    ((IORenderer)csvRenderer2).renderLine();
			    tableTpl2.renderTableLine();
			    addTableLine2 = true;
			}			
		}
		
	    ((IORenderer)csvRenderer2).closeOut();
		tableTpl2.renderTableEnd();
		tableTpl2.close();

		// render the body document
		htmlDoc.open(htmlFileName);
		htmlDoc.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
		htmlDoc.fillFieldValues(recipientGroup, "");
		this.subject = htmlDoc.parseTemplate(this.subjectTpl);
		htmlDoc.setHtmlLinefeedsTpl();
		// With no rows, attachment1 and its name are not assigned and the contingentGlobal
		// placeholder stays unset, even though the output file was opened and closed.
		if (addTableLine1) {
			this.attachment1 = filename1;
			// The displayed name comes from the no-argument variant, which has no group name and a
			// new timestamp. For example, the stored file may be ContingentGlobal_Sales_<time>.csv
			// while the attachment is named ContingentGlobal_<time>.csv.
			this.attachment1Name = getExportFileName1();
			htmlDoc.setFieldValueBySourceName("contingentGlobal", tableTpl1.getString());
		}
		if (addTableLine2) {
			this.attachment2 = filename2;
			this.attachment2Name = getExportFileName2();
			htmlDoc.setFieldValueBySourceName("contingentDevice", tableTpl2.getString());
		}
		htmlDoc.render();
		htmlDoc.close();
		
		// These are assigned last, so they are only set if every step above completes without an
		// exception.
		this.recipientGroupId = recipientGroup.groupId;
		this.bodyFile = htmlFileName;
	}
	
	/**
	 * Empty, so sending this notification leaves no mark on any contract and the same rows can
	 * appear in every later build.
	 */
	public void setSend(List<NetworkDevice> deviceList, String recipientGroupName) throws SQLException, IOException, Exception {
	}
	
	/**
	 * The extension is ".xlsx" only when the render type is excel; any other render type gives
	 * ".csv".
	 */
	public String getExportFileName1() {
		String fileExtension = ".csv";
		if (renderType == RenderType.excel) fileExtension = ".xlsx";
		return prefixGlobal + StringUtils.FormatDateTimeShort(new Date()) + fileExtension;
	}
	
	public String getExportName1() {
		return prefixGlobal + StringUtils.FormatDateTimeShort(new Date());
	}

	/**
	 * Same as the no-argument form, with the sanitized group name and an underscore placed before
	 * the timestamp.
	 */
	public String getExportName1(String groupName) {
		return prefixGlobal + groupName + "_" + StringUtils.FormatDateTimeShort(new Date());
	}

	public String getExportFileName1(String groupName) {
		String fileExtension = ".csv";
		if (renderType == RenderType.excel) fileExtension = ".xlsx";
		return prefixGlobal + groupName + "_" + StringUtils.FormatDateTimeShort(new Date()) + fileExtension;
	}

	/**
	 * The device variants below mirror the global ones but use the device prefix.
	 */
	public String getExportFileName2() {
		String fileExtension = ".csv";
		if (renderType == RenderType.excel) fileExtension = ".xlsx";
		return prefixDevice + StringUtils.FormatDateTimeShort(new Date()) + fileExtension;
	}
	
	public String getExportName2() {
		return prefixDevice + StringUtils.FormatDateTimeShort(new Date());
	}

	public String getExportName2(String groupName) {
		return prefixDevice + groupName + "_" + StringUtils.FormatDateTimeShort(new Date());
	}

	public String getExportFileName2(String groupName) {
		String fileExtension = ".csv";
		if (renderType == RenderType.excel) fileExtension = ".xlsx";
		return prefixDevice + groupName + "_" + StringUtils.FormatDateTimeShort(new Date()) + fileExtension;
	}


	
}
