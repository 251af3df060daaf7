/*
 * General notification with empty build and setSend. It is created from an agent id, with no
 * arguments, or by copying fields from any NotificationBase.
 */
package components.agent.notifications;

import components.base.utils.BeanUtils;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationBase;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "notification")
@StoreMapper.Entity()
public class Notification extends AgentNotificationBase {
	
	/**
	 * Calls no agent-specific super constructor, so the agent id and other state come only from
	 * the copied properties.
	 */
	public Notification(NotificationBase notification) throws IllegalAccessException, NoSuchFieldException {
		BeanUtils.copyKnownProperties(notification, this,true);
	}
	
	/**
	 * Protected no-argument constructor.
	 */
	protected Notification() {}

	public Notification(String agentId){
		super(agentId);
	}

	@Override
	public void build(RecipientGroup group,List <NetworkDevice> devices) throws SQLException, IOException, Exception {}
	
	@Override
	public void setSend(List <NetworkDevice> devices, String recipients) throws SQLException, IOException, Exception {}
	
}
