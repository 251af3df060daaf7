/*
 * Renders an HTML message announcing a newly added device to a recipient group. It reads only the
 * first device in the list, filling device, print device, read-out counter and address values
 * under the device's write lock. In a finally block it writes the document, adds customer and
 * group values, and parses the subject. setSend does nothing, so sending changes no state.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.tplRenderer.HTMLDoc;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.enums.CounterTypes;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Notification to send new added device.
 */
@XmlRootElement
@StoreMapper.Entity()
public class NewDeviceNotification extends AgentNotificationBase{

	private final String bodyTemplate = "NewDeviceAdded"; 
	
	public NewDeviceNotification(String agentId){
		super(agentId);
		this.prefix = "NewDevice_";
		this.notificationType = NotificationTypes.newDeviceNotification.getValue();
	}
	
	@Override
	public void build(RecipientGroup group,List<NetworkDevice> devices) throws SQLException, IOException, Exception {
		
		String groupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		HTMLDoc body = loadDocTemplate(this.bodyTemplate, groupName);
		// The list must not be empty; only its first element is reported.
		NetworkDevice nd = devices.get(0);
		String docPath = AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getNotificationPath()+"/"+this.getExportName(nd, groupName)+".html";
		Contact location;
		
		try {
			
			nd.getWriteLock();
			body.fillFieldValues(nd, null);
			body.fillFieldValues(nd.printDevice, null);
			// Passes the highest read-out counter even when none exists.
			body.fillFieldValues(nd.printDevice.counters.getMaxCounter(CounterTypes.ReadOut), "counter"); 
			
			location = nd.getContact();
			if (location != null) {
				body.setFieldValueBySourceName("addressPart1",location.getAddressPart1());
				body.setFieldValueBySourceName("addressPart2",location.getAddressPart2());
			}
		} finally {
			// Releasing the lock before rendering keeps file output outside the lock; the document
			// is still written if filling threw.
			nd.releaseWriteLock();
			body.open(docPath);
			
			body.fillFieldValues(AgentManager.getInstance().getContactHandler(this.agentId).getCustomer(),"");
			body.fillFieldValues(group, "");
			
			this.subject = body.parseTemplate(subjectTpl);
			body.setHtmlLinefeedsTpl();
			body.render();
			body.close();
		}
		
		this.recipientGroupId = group.groupId;
		this.bodyFile = docPath;
	}
	
	
	@Override
	public void setSend(List<NetworkDevice> devices, String recipients) throws SQLException, IOException, Exception {
		// do nothing here
	}
	
}
