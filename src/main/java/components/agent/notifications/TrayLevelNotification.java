/*
 * Builds a tray-level mail for one device and, after sending, records which trays were reported.
 * build renders a table of the first device's input trays into a string. It then writes the HTML
 * body file under the notification path, using empty or low wording depending on hastEmptyTray.
 * setSend flags each tray needing a low or empty notice with a timestamp and persists the trays.
 * Both methods hold the device's write lock while they touch device data.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.common.notifications.NotificationTypes;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.core.contacts.RecipientGroup;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.locale.ThreadLocalizer;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class TrayLevelNotification extends AgentNotificationBase {

	public TrayLevelNotification(String agentId) {
		super(agentId);
		notificationType = NotificationTypes.trayLevelNotification.getValue();
		prefix = "TrayLevel_";
	}

	private final String tableTemplate = "TrayLevel";
	private final String bodyTemplate = "TrayLevel";

	@Override
	public void build(RecipientGroup recipientGroup,
			List<NetworkDevice> devices)
			throws SQLException, IOException, Exception {

		// recipientGroup must not be null here, unlike in the manual ticket.
		String recipientGroupName = recipientGroup.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		HTMLDoc body = this.loadDocTemplate(bodyTemplate, recipientGroupName);
		HTMLTable table = this.loadBodyTableTemplate(tableTemplate, recipientGroupName);
		// Only the first device is rendered; an empty list throws.
		NetworkDevice device = devices.get(0);
		String bodyFile = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + getExportName(device, recipientGroupName) + ".html";

		// The table is written to a string, so open gets an empty path and the result is read back
		// with getString.
		table.setStringWriter(true);
		table.open("");
		table.renderTableStart("");
		table.renderTableHeader();
		device.getWriteLock();
		try {
			body.fillFieldValues(device, null);
			body.fillFieldValues(device.printDevice,null);
			table.fillFieldValues(device, null);
			table.fillFieldValues(device.printDevice, null);

			for (InputTray tray : device.printDevice.inputTrays) {
				// InputTray fields are cleared per row so a tray lacking a value does not show the
				// previous tray's value.
				table.clearFieldValues("InputTray");
				table.fillFieldValues(tray, null);
				table.renderTableLine();
			}
		} finally {
			// The finally block releases the lock and still closes the table and writes the body
			// if filling fails; the exception then propagates and the fields below are not set.
			device.releaseWriteLock();

			table.renderTableEnd();
			table.close();

			body.open(bodyFile);
			body.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(),"");
			body.fillFieldValues(recipientGroup,null);
			
			// trayState gets the localised empty text when hastEmptyTray is true, otherwise the
			// low text.
			if(device.printDevice.inputTrays.hastEmptyTray()){
				body.setFieldValueBySourceName("trayState", ThreadLocalizer.getRestLocalizer().empty);
			}else{
				body.setFieldValueBySourceName("trayState", ThreadLocalizer.getRestLocalizer().low);
			}
			body.setFieldValueBySourceName("trayLevelTable", table.getString());
			this.subject= body.parseTemplate(subjectTpl);		
			body.setHtmlLinefeedsTpl();
			body.render();
			body.close();
		}
		this.recipientGroupId = recipientGroup.groupId;
		this.bodyFile = bodyFile;
	}

	@Override
	public void setSend(List<NetworkDevice> devices, String recipient)
			throws SQLException, IOException, Exception {

		for (NetworkDevice device : devices) {
			device.getWriteLock();
			try {
				for (InputTray tray : device.printDevice.inputTrays) {
					// Low takes precedence: a tray that needs both notices gets only the low flag
					// in this pass.
					if (tray.needsLowLevelNotify()) {
						tray.trayLowReported = true;
						tray.trayLowReportedTime = new Timestamp(new Date().getTime());
					} else if (tray.needsEmptyLevelNotify()) {
						tray.trayEmptyReported = true;
						tray.trayEmptyReportedTime = new Timestamp(new Date().getTime());
					}
				}

				// Persisted while the lock is still held, so the stored flags match the in-memory
				// trays.
				AgentManager.getInstance().getStoreHandler(agentId).persistInputTrays(device);
			} finally {
				device.releaseWriteLock();
			}
		}
	}
}
