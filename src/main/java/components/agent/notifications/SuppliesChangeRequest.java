/*
 * Builds a supplies change-request notification as an HTML body with an embedded table and no
 * attachment. build uses only the first device of the list. It adds a row for each toner that has
 * requests and whose checkChangeRequestSend is false, showing that toner's request with the
 * highest id. The body also gets device, customer, group and supply-location fields. setSend then
 * goes over every device in the list and marks every unsent request on those toners as sent.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerChangeRequest;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class SuppliesChangeRequest extends AgentNotificationBase
{
	/**
	 * There is no CSV template, unlike the other supplies notifications, because build produces no
	 * attachment.
	 */
	private final String		tableTemplate			= "SuppliesChangeRequest";
	private final String		bodyTemplate			= "SuppliesChangeRequest";

	public SuppliesChangeRequest(String agentId)
	{
		super(agentId);
		this.prefix = "ChangeRequest_";
		this.notificationType = NotificationTypes.suppliesChangeRequest.getValue();
	}

	public void build(RecipientGroup group, List<NetworkDevice> devices) throws SQLException, IOException, Exception
	{
		HTMLTable table;
		HTMLDoc doc;
		String bodyFile;
		String recipientGroupName;
		Contact address;
		NetworkDevice device;
		TonerChangeRequest tonerChangeRequest;

		// Sanitizes the group name as in the other supplies notifications: anything outside
		// letters, digits, dot and hyphen becomes "_".
		recipientGroupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		doc = loadDocTemplate(this.bodyTemplate, recipientGroupName);
		table = loadBodyTableTemplate(this.tableTemplate, recipientGroupName);

		// Only the first device is read, so the list must be non-empty; an empty list throws
		// before any output file is opened. Further devices are ignored here but are still
		// processed by setSend.
		device = devices.get(0);
		// The body file name also depends on the device, through getExportName(device, groupName).
		bodyFile = AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getNotificationPath() + "/" + this.getExportName(device, recipientGroupName) + ".html";
		table.setStringWriter(true);

		table.open("");
		table.renderTableStart("");
		table.renderTableHeader();
		try
		{
			device.getWriteLock();

			// Device and print-device fields go into the body document as well as the table, so
			// the body template can show device data directly.
			doc.fillFieldValues(device, null);
			doc.fillFieldValues(device.printDevice, null);
			table.fillFieldValues(device, null);
			table.fillFieldValues(device.printDevice, null);

			for (Toner toner : device.printDevice.toners)
			{
				// Only the request with the highest id is shown per toner, and a null result skips
				// the toner. A toner whose checkChangeRequestSend is true is also skipped, so its
				// requests are not repeated.
				tonerChangeRequest = toner.tonerChangeRequests.getMaxId();
				if ((tonerChangeRequest != null) && !toner.checkChangeRequestSend())
				{
					table.clearFieldValues("Toner");
					table.fillFieldValues(toner, null);
					table.clearFieldValues("SupplyPart");
					table.fillFieldValues(toner.getPart(), null);
					table.clearFieldValues("TonerChangeRequest");
					table.fillFieldValues(tonerChangeRequest, null);
					table.setFieldValueBySourceName("tonerColorDesc", toner.tonerColorDesc());
					table.setFieldValueBySourceName("tonerColorName", toner.tonerColorName());
					table.renderTableLine();
				}
			}
		} finally
		{
			// The finally block still ends the table and writes the body if the loop throws. The
			// exception then propagates past the assignments below, so recipientGroupId and
			// bodyFile stay unset.
			device.releaseWriteLock();

			table.renderTableEnd();
			table.close();

			doc.open(bodyFile);
			doc.fillFieldValues(AgentManager.getInstance().getContactHandler(this.agentId).getCustomer(), "");
			doc.fillFieldValues(group, "");
			// supplyLocation is set from the contact's name2 only when the device has a contact;
			// otherwise the field is left unset.
			address = device.getContact();
			if (address != null)
				doc.setFieldValueBySourceName("supplyLocation", address.name2);
			doc.setFieldValueBySourceName("changeTable", table.getString());
			// The subject is parsed after all body fields, including the table text, have been
			// set.
			this.subject = doc.parseTemplate(this.subjectTpl);
			doc.setHtmlLinefeedsTpl();
			doc.render();
			doc.close();
		}
		this.recipientGroupId = group.groupId;
		this.bodyFile = bodyFile;
	}

	/**
	 * Mirrors the change notification's setSend, except that every unsent request is marked, with
	 * no date condition. Only toners whose checkChangeRequestSend is false are touched, and each
	 * such toner is persisted together with its device.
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
					if (!toner.checkChangeRequestSend())
					{
						for (TonerChangeRequest tonerChangeRequest : toner.tonerChangeRequests)
						{
							if (!tonerChangeRequest.tonerRequestSend)
							{
								tonerChangeRequest.setSend();
								tonerChangeRequest.notificationId = notificationId;
								AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerChangeRequest(device, tonerChangeRequest);
							}
						}
						toner.tonerChangeRequests.clearSend(true);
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
