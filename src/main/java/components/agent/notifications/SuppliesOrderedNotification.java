/*
 * Builds the "supplies ordered" HTML notification for the first device in the list. It writes one
 * table line per toner whose highest-id order exists and is not yet notified for the run, and
 * embeds the table in the body document. setSend then marks the orders of toners not yet notified
 * for a run as notified and persists them.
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
import components.core.device.OrderRun;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class SuppliesOrderedNotification extends AgentNotificationBase {
	private final String tableTemplate = "SuppliesOrdered";
	private final String bodyTemplate = "SuppliesOrdered";
	public OrderRun run;
	
	public SuppliesOrderedNotification(String agentId) {
		super(agentId);
		notificationType = NotificationTypes.suppliesOrdered.getValue();
		prefix = "Ordered_";
	}
	
	public void build(RecipientGroup group, List<NetworkDevice> ndList) throws SQLException, IOException, Exception {
		String fileName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		HTMLDoc doc = loadDocTemplate(bodyTemplate, fileName);
		HTMLTable table = loadBodyTableTemplate(tableTemplate, fileName);
		// Only the first device is used; an empty list makes get(0) throw before any output is
		// opened.
		NetworkDevice nd = ndList.get(0);
		String notificationPath = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + this.getExportName(nd, fileName) + ".html";

		table.setStringWriter(true);
		table.open("");
		table.renderTableStart("");
		table.renderTableHeader();
		nd.getWriteLock();
		try {
			doc.fillFieldValues(nd, null);
			doc.fillFieldValues(nd.printDevice, null);
			table.fillFieldValues(nd, null);
			table.fillFieldValues(nd.printDevice, null);
				
			for (Toner t : nd.printDevice.toners) {
				// Only the order with the highest id is considered for each toner.
				TonerOrder tn = t.tonerOrders.getMaxId();
				if ((tn != null) && !t.checkOrderNotified(run.orderRunId)) {
						table.clearFieldValues("Toner");
						table.fillFieldValues(t, null);
						table.clearFieldValues("TonerOrder");
						table.fillFieldValues(tn, null);
						table.setFieldValueBySourceName("tonerColorDesc", t.tonerColorDesc());
						table.setFieldValueBySourceName("tonerColorName", t.tonerColorName());
						table.renderTableLine();
				}
			}
		} finally {
		    // The finally block releases the lock and still renders the body; if the loop threw,
		    // that exception propagates after the document is written.
		    nd.releaseWriteLock();
			table.renderTableEnd();
			table.close();
			doc.open(notificationPath);
			doc.fillFieldValues(AgentManager.getInstance().getContactHandler(this.agentId).getCustomer(), "");
			doc.fillFieldValues(group, "");
			Contact c = nd.getContact();
			// supplyLocation is set from the contact's name2 only when the device has a contact.
			if (c != null) {
				doc.setFieldValueBySourceName("supplyLocation", c.name2);	
			}
			doc.setFieldValueBySourceName("orderTable", table.getString());
			this.subject = doc.parseTemplate(this.subjectTpl);
			doc.setHtmlLinefeedsTpl();
			doc.render();
			doc.close();
		}
		this.recipientGroupId = group.groupId;
		this.bodyFile = notificationPath;
	}

	public void setSend(List<NetworkDevice> ndList, String runId) throws SQLException, IOException, Exception {
		for (NetworkDevice nd : ndList) {
			nd.getWriteLock();
			try {
				for (Toner t : nd.printDevice.toners) {
					if (!t.checkOrderNotified(runId)) {
						List<TonerOrder> tns = t.tonerOrders;
						for (TonerOrder tn : tns) {
							// Every order of a matching toner is marked, including orders already
							// notified, with no per-order check.
							tn.setNotified();
							AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(nd, tn);
						}
					}
				}
			} finally {
				nd.releaseWriteLock();
			}
		}
	}
}
