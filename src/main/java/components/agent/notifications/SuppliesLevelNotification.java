/*
 * Builds the supplies-level notification: for each qualifying device it writes attachment lines
 * and HTML table rows per toner, with the toner's latest level and the device's latest read-out
 * counter. The finished table text goes into an HTML body document. A config flag limits the
 * output to devices with a low supply level and to toners that are low or empty. buildCsvExport
 * writes the same kind of lines for all devices and toners to a caller-supplied stream, with no
 * filter and no body. setSend is empty, and getCsvfileName builds a name from the prefix and the
 * current time.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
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
import components.core.device.enums.CounterTypes;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class SuppliesLevelNotification extends AgentNotificationBase
{
	/**
	 * Template names for body, attachment and table. All three are the same name, and build loads
	 * them per sanitized recipient group.
	 */
	private final String	bodyTemplate	= "SuppliesLevel";
	private final String	csvTemplate		= "SuppliesLevel";
	private final String	tableTemplate	= "SuppliesLevel";

	public SuppliesLevelNotification(String agentId)
	{
		super(agentId);
		this.prefix = "Levels_";
		this.notificationType = NotificationTypes.suppliesLevel.getValue();
		// The renderer type is fixed at construction from the agent's supplies renderer setting.
		this.renderType = RenderType.get(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getSuppliesRenderer());
	}

	@Override
	public void build(RecipientGroup group, List<NetworkDevice> devices) throws SQLException, IOException, Exception
	{
		HTMLTable table;
		HTMLDoc doc;
		FieldRenderer renderer;
		String attachmentFile;
		String bodyFile;
		String recipientGroupName;
		boolean doSuppliesNotificationOnlyLow;
		Contact location;
		Contact manager;
		PrintCounter counter;

		// Sanitizes the group name for template lookup and file names, e.g. "Site A/1" becomes
		// "Site_A_1".
		recipientGroupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		doc = loadDocTemplate(this.bodyTemplate, recipientGroupName);
		renderer = AgentManager.getInstance().getNotificationHandler(this.agentId).loadRendererTemplate(this.csvTemplate, recipientGroupName, this.renderType);
		renderer.setReportName(this.getExportName());
		table = loadBodyTableTemplate(this.tableTemplate, recipientGroupName);

		attachmentFile = AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getAttachmentPath() + "/" + this.getExportFileName(recipientGroupName);
		bodyFile = AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getNotificationPath() + "/" + this.getExportName(recipientGroupName) + ".html";

		// The only-low flag is read once per build, and the same value drives both the device
		// filter and the toner filter.
		doSuppliesNotificationOnlyLow = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesNotificationOnlyLow();

		// The table renders to a string so its rows can be embedded in the body at suppliesTable.
		table.setStringWriter(true);
		table.open("");
		table.renderTableStart("");
		table.renderTableHeader();
		((IORenderer) renderer).openOut(attachmentFile);

		this.lines = 0;
		for (NetworkDevice device : devices)
		{
			try
			{
				// Devices without a print device are always skipped. With the flag on, devices
				// whose hasLowSupplyLevel is false are skipped too; with the flag off, every
				// device with a print device is included.
				if ((device.printDevice == null) || ((!device.printDevice.hasLowSupplyLevel()) && (doSuppliesNotificationOnlyLow)))
					continue;

				// lines counts only devices that passed the filter, not toner rows.
				this.lines++;
				renderer.clearFieldValues();
				table.clearFieldValues();

				// The lock is taken before contact, manager, counters and toners are read. The
				// finally block releases it per device.
				device.getWriteLock();

				location = device.getContact();
				manager = device.getManager();

				// CSV
				renderer.fillFieldValues(device, null);
				renderer.fillFieldValues(device.printDevice, null);
				renderer.fillFieldValues(device.getGroup(), null);
				renderer.fillFieldValues(AgentManager.getInstance().getContactHandler(this.agentId).getCustomer(), "customer");
				renderer.fillFieldValues(location, "location");
				renderer.fillFieldValues(manager, "manager");
				// manager must be non-null, because its names are read directly.
				renderer.setFieldValueBySourceName("manager", "fqName", manager.fqName());
				renderer.setFieldValueBySourceName("manager", "fqName2", manager.fqName2());
				renderer.setFieldValueBySourceName("manager", "fqName3", manager.fqName3());

				// Tabelle
				table.fillFieldValues(device, null);
				table.fillFieldValues(device.printDevice, null);
				table.fillFieldValues(device.getGroup(), null);
				table.fillFieldValues(AgentManager.getInstance().getContactHandler(this.agentId).getCustomer(), "customer");
				table.fillFieldValues(location, "location");
				table.fillFieldValues(manager, "manager");
				table.setFieldValueBySourceName("manager", "fqName", manager.fqName());
				table.setFieldValueBySourceName("manager", "fqName2", manager.fqName2());
				table.setFieldValueBySourceName("manager", "fqName3", manager.fqName3());
				// Only the newest counter of type ReadOut is shown, under the "counter" prefix,
				// for both the attachment and the table.
				counter = device.printDevice.counters.getMaxCounter(CounterTypes.ReadOut);
				renderer.fillFieldValues(counter, "counter");
				table.fillFieldValues(counter, "counter");

				// Lauf über Toner
				for (Toner toner : device.printDevice.toners)
				{
					// A toner gets a row if it is low or empty, or if the filter is off. So with
					// the flag on, a device that passed the device filter still shows only its low
					// or empty toners.
					if (toner.isTonerLevelLow || toner.isTonerLevelEmpty || !doSuppliesNotificationOnlyLow)
					{
						// CSV
						renderer.clearFieldValues("Toner");
						renderer.fillFieldValues(toner, null);
						renderer.clearFieldValues("SupplyPart");
						renderer.fillFieldValues(toner.getPart(), null);
						renderer.setFieldValueBySourceName("tonerColorDesc", toner.tonerColorDesc());
						renderer.setFieldValueBySourceName("tonerColorName", toner.tonerColorName());
						renderer.clearFieldValues("TonerLevel");
						// Only the toner's newest level is rendered, with no prefix, after the
						// TonerLevel group is cleared so no value from the previous toner remains.
						renderer.fillFieldValues(toner.tonerLevels.getMaxLevel(), null);
						((IORenderer) renderer).renderLine();
						// Tabelle

						table.clearFieldValues("Toner");
						table.fillFieldValues(toner, null);
						table.clearFieldValues("SupplyPart");
						table.fillFieldValues(toner.getPart(), null);
						table.setFieldValueBySourceName("tonerColorDesc", toner.tonerColorDesc());
						table.setFieldValueBySourceName("tonerColorName", toner.tonerColorName());
						table.clearFieldValues("TonerLevel");
						table.fillFieldValues(toner.tonerLevels.getMaxLevel(), null);
						table.renderTableLine();
					}
				}
			} finally
			{
				// Runs for every device, including those left by the continue above.
				device.releaseWriteLock();
			}
		}
		((IORenderer) renderer).closeOut();

		// The table is finished only after the attachment is closed and all devices are rendered.
		table.renderTableEnd();
		table.close();

		doc.open(bodyFile);
		doc.fillFieldValues(AgentManager.getInstance().getContactHandler(this.agentId).getCustomer(), "");
		doc.fillFieldValues(group, "");
		doc.setFieldValueBySourceName("suppliesTable", table.getString());
		// onlyLow is empty when all supplies are listed, and holds a fixed word when the filter is
		// on.
		if (!doSuppliesNotificationOnlyLow)
			doc.setFieldValueBySourceName("onlyLow", "");
		else
			doc.setFieldValueBySourceName("onlyLow", "niedrigen");
		// The subject is parsed once all body fields, including the table, are set.
		this.subject = doc.parseTemplate(this.subjectTpl);
		doc.setHtmlLinefeedsTpl();
		doc.render();
		doc.close();

		this.recipientGroupId = group.groupId;
		this.bodyFile = bodyFile;
		this.attachment1 = attachmentFile;
		// The attachment display name uses getExportFileName without the group name, while the
		// stored path uses the group-specific one.
		this.attachment1Name = this.getExportFileName();
	}

	/**
	 * Writes one attachment line per toner for every device to the given stream, using the
	 * template for an empty group name. There is no low-supply filter and no body or table.
	 * device.printDevice and the manager must be non-null, because both are dereferenced without
	 * checks.
	 */
	public void buildCsvExport(List<NetworkDevice> devices, OutputStream out) throws SQLException, IOException, Exception
	{
		Contact location;
		Contact manager;
		FieldRenderer renderer;
		PrintCounter counter;

		renderer = AgentManager.getInstance().getNotificationHandler(this.agentId).loadRendererTemplate(this.csvTemplate, "", this.renderType);
		renderer.setReportName(this.getExportName());

		((IORenderer) renderer).openOut(out);

		this.lines = 0;
		for (NetworkDevice device : devices)
		{
			try
			{
				// Counts every device, since this export has no filter.
				this.lines++;
				renderer.clearFieldValues();

				device.getWriteLock();

				location = device.getContact();
				manager = device.getManager();

				// Daten befüllen
				renderer.fillFieldValues(device, null);
				renderer.fillFieldValues(device.printDevice, null);
				renderer.fillFieldValues(device.getGroup(), null);
				renderer.fillFieldValues(AgentManager.getInstance().getContactHandler(this.agentId).getCustomer(), "customer");
				renderer.fillFieldValues(location, "location");
				renderer.fillFieldValues(manager, "manager");
				renderer.setFieldValueBySourceName("manager", "fqName", manager.fqName());
				renderer.setFieldValueBySourceName("manager", "fqName2", manager.fqName2());
				renderer.setFieldValueBySourceName("manager", "fqName3", manager.fqName3());
				// As in build, only the newest ReadOut counter is attached per device.
				counter = device.printDevice.counters.getMaxCounter(CounterTypes.ReadOut);
				renderer.fillFieldValues(counter, "counter");

				for (Toner toner : device.printDevice.toners)
				{
					// The toner, part and level groups are cleared per toner, so each line carries
					// only the current toner's values on top of the device fields.
					renderer.clearFieldValues("Toner");
					renderer.fillFieldValues(toner, null);
					renderer.clearFieldValues("SupplyPart");
					renderer.fillFieldValues(toner.getPart(), null);
					renderer.setFieldValueBySourceName("tonerColorDesc", toner.tonerColorDesc());
					renderer.setFieldValueBySourceName("tonerColorName", toner.tonerColorName());
					renderer.clearFieldValues("TonerLevel");
					renderer.fillFieldValues(toner.tonerLevels.getMaxLevel(), null);
					((IORenderer) renderer).renderLine();
				}
			} catch (Exception e)
			{
				throw e;
			} finally
			{
				device.releaseWriteLock();
			}
		}
		((IORenderer) renderer).closeOut();

	}

	/**
	 * Level notifications mark nothing as sent, so this method leaves devices and toners
	 * unchanged.
	 */
	@Override
	public void setSend(List<NetworkDevice> devices, String notificationId) throws SQLException, IOException, Exception
	{

	}

	/**
	 * Joins the "Levels_" prefix, the current date and time in the short format, and ".csv", so
	 * the name changes with each call.
	 */
	@Override
	public String getCsvfileName()
	{
		return this.prefix + StringUtils.FormatDateTimeShort(new Date()) + ".csv";
	}

}
