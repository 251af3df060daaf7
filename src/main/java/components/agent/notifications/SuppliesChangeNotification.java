/*
 * Builds the supplies-change notification for one recipient group. For every device it writes one
 * attachment line and one HTML table row per unsent toner change, using the same source objects
 * for both. It then embeds the finished table text in an HTML body document and stores the body
 * and attachment paths on the notification. setSend runs later with the same devices and a
 * notification id. It marks the reported changes as sent and persists changes, toners and devices.
 * Both methods hold each device's write lock while they read or change its toner data.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerLevel;
import components.core.device.enums.DeviceContractTypes;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class SuppliesChangeNotification extends AgentNotificationBase
{
	/**
	 * Template names given to the renderer, table and document loaders. All three use the same
	 * name, and the sanitized group name is passed along with it.
	 */
	private final String		csvTemplate				= "SuppliesChange";
	private final String		tableTemplate			= "SuppliesChange";
	private final String		bodyTemplate			= "SuppliesChange";

	public SuppliesChangeNotification(String agentId)
	{
		super(agentId);
		this.prefix = "Changes_";
		this.notificationType = NotificationTypes.suppliesChange.getValue();
		// The renderer type is read once from the agent's notification config when the object is
		// built, so later config changes do not affect this instance.
		this.renderType = RenderType.get(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getSuppliesRenderer());
	}

	public void build(RecipientGroup group, List<NetworkDevice> devices) throws SQLException, IOException, Exception
	{
		HTMLTable table;
		HTMLDoc doc;
		FieldRenderer renderer;
		String attachmentFile;
		String bodyFile;
		String recipientGroupName;
		Contact location;
		Contact manager;
		PrintCounter diffCounter;

		// Every character other than ASCII letters, digits, dot or hyphen becomes an underscore,
		// so "Sales Team/North" becomes "Sales_Team_North". The result is used both for template
		// lookup and for output file names.
		recipientGroupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		doc = loadDocTemplate(this.bodyTemplate, recipientGroupName);
		renderer = AgentManager.getInstance().getNotificationHandler(this.agentId).loadRendererTemplate(this.csvTemplate, recipientGroupName, this.renderType);
		renderer.setReportName(this.getExportName());
		table = loadBodyTableTemplate(this.tableTemplate, recipientGroupName);

		// The attachment path is the configured attachment directory plus the group-specific
		// export file name. The body path below adds ".html" to the group-specific export name
		// under the notification directory.
		attachmentFile = AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getAttachmentPath() + "/" + this.getExportFileName(recipientGroupName);
		bodyFile = AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getNotificationPath() + "/" + this.getExportName(recipientGroupName) + ".html";
		// The table is switched to string output, so its rows can be read back with getString when
		// the body is filled. That is why it is opened with an empty path.
		table.setStringWriter(true);

		table.open("");
		table.renderTableStart("");
		table.renderTableHeader();
		((IORenderer) renderer).openOut(attachmentFile);

		// The counter goes up once per device, not once per rendered change row. A device with no
		// unsent changes still adds one.
		this.lines = 0;
		for (NetworkDevice device : devices)
		{
			this.lines++;
			// All field values are cleared for each device, so no value from the previous device
			// carries into this device's rows.
			renderer.clearFieldValues();
			table.clearFieldValues();

			// The write lock covers reading the contact, manager, toners and change lists. The
			// finally block releases it even when rendering throws.
			device.getWriteLock();
			try
			{
				location = device.getContact();
				manager = device.getManager();
				// CSV
				renderer.fillFieldValues(device, null);
				renderer.fillFieldValues(device.printDevice, null);
				// The contract type display text is set explicitly because it comes from looking
				// up device.contractType in the enum, not from a field filled above.
				renderer.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(device.contractType).getDisplayValue());
				renderer.fillFieldValues(device.getGroup(), null);
				renderer.fillFieldValues(AgentManager.getInstance().getContactHandler(this.agentId).getCustomer(), "customer");
				renderer.fillFieldValues(location, "location");
				renderer.fillFieldValues(manager, "manager");
				// The manager is dereferenced directly, so getManager must return a non-null
				// contact here.
				renderer.setFieldValueBySourceName("manager", "fqName", manager.fqName());
				renderer.setFieldValueBySourceName("manager", "fqName2", manager.fqName2());
				renderer.setFieldValueBySourceName("manager", "fqName3", manager.fqName3());

				// TABLE
				table.fillFieldValues(device, null);
				table.fillFieldValues(device.printDevice, null);
				table.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(device.contractType).getDisplayValue());
				table.fillFieldValues(device.getGroup(), null);
				table.fillFieldValues(AgentManager.getInstance().getContactHandler(this.agentId).getCustomer(), "customer");
				table.fillFieldValues(location, "location");
				// Only the table gets the location address parts; the attachment renderer does
				// not. location must be non-null for these calls.
				table.setFieldValueBySourceName("location", "addressPart1", location.getAddressPart1());
				table.setFieldValueBySourceName("location", "addressPart2", location.getAddressPart2());
				table.fillFieldValues(manager, "manager");
				table.setFieldValueBySourceName("manager", "fqName", manager.fqName());
				table.setFieldValueBySourceName("manager", "fqName2", manager.fqName2());
				table.setFieldValueBySourceName("manager", "fqName3", manager.fqName3());

				// Render unsent supply changes
				for (Toner toner : device.printDevice.toners)
				{
					// Only changes returned by getUnsend are rendered, so changes already marked
					// sent by setSend do not appear again.
					for (TonerChange tonerChange : toner.tonerChanges.getUnsend())
					{
						// Four store lookups use the ids stored on the change. They fetch the
						// level and counter recorded at the change and at insertion; any of them
						// may come back null.
						TonerLevel lastLevel = AgentManager.getInstance().getStoreHandler(this.agentId).getTonerLevel(toner, tonerChange.changeLevelId);
						PrintCounter lastCounter = AgentManager.getInstance().getStoreHandler(this.agentId).getPrintCounter(device, tonerChange.changeCounterId);
						TonerLevel insertLevel = AgentManager.getInstance().getStoreHandler(this.agentId).getTonerLevel(toner, tonerChange.insertLevelId);
						PrintCounter insertCounter = AgentManager.getInstance().getStoreHandler(this.agentId).getPrintCounter(device, tonerChange.insertCounterId);
						// diffCounter starts as an empty counter, so the totalCounter fields are
						// always filled. It is only replaced by buildCounterSum when both counters
						// were found.
						diffCounter = new PrintCounter();
						if ((lastCounter != null) && (insertCounter != null))
							diffCounter = PrintCounter.buildCounterSum(insertCounter, lastCounter, null);
						// CSV
						renderer.clearFieldValues("Toner");
						// Each source group (Toner, SupplyPart, TonerChange, TonerLevel,
						// PrintCounter) is cleared before it is refilled. A field missing for this
						// row then keeps no value from the previous row, while the device-level
						// fields set above stay in place.
						renderer.fillFieldValues(toner, null);
						renderer.clearFieldValues("SupplyPart");
						renderer.fillFieldValues(toner.getPart(), null);
						renderer.clearFieldValues("TonerChange");
						renderer.fillFieldValues(tonerChange, null);
						renderer.setFieldValueBySourceName("tonerColorDesc", toner.tonerColorDesc());
						renderer.setFieldValueBySourceName("tonerColorName", toner.tonerColorName());
						renderer.clearFieldValues("TonerLevel");
						// One TonerLevel clear covers two fills under different prefixes,
						// changeLevel and insertLevel. The same pattern applies to the three
						// PrintCounter fills.
						renderer.fillFieldValues(lastLevel, "changeLevel");
						renderer.fillFieldValues(insertLevel, "insertLevel");
						renderer.clearFieldValues("PrintCounter");
						renderer.fillFieldValues(lastCounter, "changeCounter");
						renderer.fillFieldValues(insertCounter, "insertCounter");
						renderer.fillFieldValues(diffCounter, "totalCounter");
						((IORenderer) renderer).renderLine();
						// TABLE
						table.clearFieldValues("Toner");
						table.fillFieldValues(toner, null);
						table.clearFieldValues("SupplyPart");
						table.fillFieldValues(toner.getPart(), null);
						table.clearFieldValues("TonerChange");
						table.fillFieldValues(tonerChange, null);
						table.setFieldValueBySourceName("tonerColorDesc", toner.tonerColorDesc());
						table.setFieldValueBySourceName("tonerColorName", toner.tonerColorName());
						table.clearFieldValues("TonerLevel");
						table.fillFieldValues(lastLevel, "changeLevel");
						table.fillFieldValues(insertLevel, "insertLevel");
						table.clearFieldValues("PrintCounter");
						table.fillFieldValues(lastCounter, "changeCounter");
						table.fillFieldValues(insertCounter, "insertCounter");
						table.fillFieldValues(diffCounter, "totalCounter");
						table.renderTableLine();
					}
				}
			} finally
			{
				device.releaseWriteLock();
			}
		}
		((IORenderer) renderer).closeOut();
		// The table is ended only after all devices are done, because every change row must be in
		// its string before it is embedded.
		table.renderTableEnd();
		table.close();

		// The body is opened after the table is closed, since table.getString feeds the
		// suppliesChangeTable field.
		doc.open(bodyFile);
		doc.fillFieldValues(AgentManager.getInstance().getContactHandler(this.agentId).getCustomer(), "");
		doc.fillFieldValues(group, "");
		doc.setFieldValueBySourceName("suppliesChangeTable", table.getString());
		// The subject is parsed from subjectTpl with the customer, group and table fields already
		// set, and before setHtmlLinefeedsTpl is applied.
		this.subject = doc.parseTemplate(this.subjectTpl);
		doc.setHtmlLinefeedsTpl();
		doc.render();
		doc.close();

		this.recipientGroupId = group.groupId;
		this.bodyFile = bodyFile;
		this.attachment1 = attachmentFile;
		// The attachment display name uses getExportFileName without the group name, while the
		// stored path uses the group-specific variant.
		this.attachment1Name = this.getExportFileName();
	}

	/**
	 * Processes each device under its write lock and handles only toners whose checkChangeSend is
	 * false. Each unsent change with a change date is marked sent, tagged with notificationId and
	 * persisted. Changes without a date stay unsent. After that, clearSend(true) is called, the
	 * timestamps are updated, and both device and toner are persisted; the device is persisted
	 * once per such toner.
	 */
	public void setSend(List<NetworkDevice> devices, String notificationId) throws SQLException, IOException, Exception
	{
		for (NetworkDevice device : devices)
		{
			device.getWriteLock();
			try
			{
				for (Toner toner : device.printDevice.toners)
				{
					if (!toner.checkChangeSend())
					{
						for (TonerChange tonerChange : toner.tonerChanges)
						{
							if (!tonerChange.tonerChangeSend)
								if (tonerChange.tonerchangeDate != null)
								{
									tonerChange.setSend();
									tonerChange.notificationId = notificationId;
									AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerChange(device, tonerChange);
								}
						}
						toner.tonerChanges.clearSend(true);
						device.updateTimestamp();
						toner.updateTimestamp();
						AgentManager.getInstance().getStoreHandler(this.agentId).persistDevice(device);
						AgentManager.getInstance().getStoreHandler(this.agentId).persistToner(device, toner);
					}
				}
			} finally
			{
				device.releaseWriteLock();
			}
		}
	}
}
