/*
 * Renders one HTML message about a single device event, optionally tied to a toner, for a
 * recipient group. Once sent, it marks the event as notified and stores it. build reads device,
 * toner, event and counter values under the device's write lock, then renders the document in a
 * finally block. The document is therefore written even when filling throws, and the exception
 * still propagates. Only the first device in the list is used.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.common.contacts.Contact;
import components.common.events.FleetEventLevel;
import components.common.events.FleetEventTypes;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.tplRenderer.HTMLDoc;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceContractTypes;
import components.core.events.DeviceEvent;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity()
public class DeviceEventNotification extends AgentNotificationBase {
	
	private final String bodyTemplate = "DeviceEvent";
	/**
	 * May be null for events that concern no toner; build checks for null before using it.
	 */
	private Toner toner;
	private DeviceEvent event;
	
	public DeviceEventNotification(String agentId, DeviceEvent event, Toner toner) {
		super(agentId);
		this.prefix = "DeviceEvent_";
		this.toner = toner;
		this.event = event;
		this.notificationType = NotificationTypes.eventNotification.getValue();
	}
	
	
	@Override
	public void build(RecipientGroup group, List<NetworkDevice>devices) throws SQLException, IOException, Exception {
		String groupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		HTMLDoc body = loadDocTemplate(this.bodyTemplate, groupName);
		// The list must hold at least one device; any further devices are ignored.
		NetworkDevice nd = devices.get(0);
		Contact location;
		
		String docPath = "";
		// With a toner, its index becomes part of the file name, so events for different toners of
		// the same device and group get separate files.
		if (this.toner != null) {
			docPath = AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getNotificationPath()+"/"+this.getExportName(nd, groupName, String.valueOf(this.toner.tonerIndex))+".html";
		} else {	
			 docPath = AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getNotificationPath()+"/"+this.getExportName(nd, groupName)+".html";
		}
		
		try {
			
			nd.getWriteLock();
			body.fillFieldValues(nd, null);
			body.fillFieldValues(nd.printDevice, null);
			
			if (toner != null) {
				body.fillFieldValues(toner, null);
				body.setFieldValueBySourceName("tonerTypeDesc", toner.tonerTypeDesc());
				body.setFieldValueBySourceName("tonerColorDesc", toner.tonerColorDesc());
				body.setFieldValueBySourceName("tonerColorName", toner.tonerColorName());
			}
			
			body.fillFieldValues(event, null);
			body.setFieldValueBySourceName("eventTypeDesc", FleetEventTypes.get(this.event.eventType).getDisplayValue());
			body.setFieldValueBySourceName("eventLevelDesc", FleetEventLevel.get(this.event.eventLevel).getDisplayValue());
			body.setFieldValueBySourceName("","contractTypeName", DeviceContractTypes.get(nd.contractType).getDisplayValue());
			
			// The highest read-out counter is passed as is, even when the device has none.
			body.fillFieldValues(nd.printDevice.counters.getMaxCounter(CounterTypes.ReadOut), "counter"); 
			
			
			// The address fields are filled only when the device has a contact; otherwise they
			// keep whatever the template holds.
			location = nd.getContact();
			if (location != null) {
				
				body.setFieldValueBySourceName("addressPart1",location.getAddressPart1());
				body.setFieldValueBySourceName("addressPart2",location.getAddressPart2());
			}
			
		} finally {
			// The body is opened and rendered only after the lock is released. The customer and
			// group are filled outside the lock because they are not read from the device.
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
	
	/**
	 * Called once the message has gone out: it flags the event as notified, refreshes its
	 * timestamp and persists it through the agent's store handler.
	 */
	@Override
	public void setSend(List<NetworkDevice> devices, String recipients) throws SQLException, IOException, Exception {
		//mark events
		this.event.setNotified();
		this.event.updateTimestamp();
		AgentManager.getInstance().getStoreHandler(this.agentId).persistEvent(this.event, false);
		
	}
}
