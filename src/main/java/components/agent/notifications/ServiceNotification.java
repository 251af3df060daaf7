/*
 * Notification of the service type whose build and setSend do nothing, so it writes no body and
 * changes no state when sent.
 */
package components.agent.notifications;

import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity()
public class ServiceNotification extends AgentNotificationBase {
	
	
	/**
	 * Sets only the notification type; no file-name prefix is assigned here, unlike the device and
	 * counter notifications.
	 */
	public ServiceNotification(String agentId) {
		super(agentId);
		this.notificationType = NotificationTypes.service.getValue();
	}
	
	@Override
	public void build(RecipientGroup group,List<NetworkDevice> devices) throws SQLException, IOException, Exception {}
	
	@Override
	public void setSend(List<NetworkDevice>devices, String recipients) throws SQLException, IOException, Exception {}
}
