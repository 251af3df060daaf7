/*
 * Gathers the handlers that serve one agent (configuration, store, license, alert, contact,
 * definition, command, session data, event and notification) together with its agent and sync ids.
 * The list sync methods use it to reach the store: TicketList and TonerOrderList pass getAgentId
 * to AgentManager to get the store handler.
 */
package components.core.interfaces;

import components.common.notifications.IQueueManager;

/** Access to the set of handlers that serve one agent. */
public interface IAgentHandlers
{
	IConfigHandler getConfigHandler();
	void setConfigHandler(IConfigHandler configHandler);
	IConfigHandler initConfigHandler() throws Exception;
	IConfigHandler initConfigHandler(String argConfigPath) throws Exception;
	/**
	 * Declares Exception, so callers that get the store through it must handle or declare
	 * Exception.
	 */
	IStoreHandler getStoreHandler() throws Exception;
	void resetStoreHandlers();
	void initLicenseHandler() throws Exception;
	/**
	 * Sets up the handlers with the given queue manager; the two flags choose whether licences are
	 * reset and contacts are checked.
	 */
	void initHandlers(boolean resetLicenses, boolean checkContact, IQueueManager queueManager) throws Exception;
	void clearStoreHandler() throws Exception;
	String getAgentId();
	String getSyncId();
	void setSyncId(String syncId);
	IAlertHandler getAlertHandler();
	IContactHandler getContactHandler();
	ILicenseHandler getLicenseHandler();
	IDefinitionHandler getDefinitionHandler();
	ICommandHandler getCommandHandler();
	ISessionDataHandler getSessionDataHandler();
	IEventHandler getEventHandler();
	INotificationHandler getNotificationHandler();
	void setResyncNeeded(boolean resyncNeeded);
}
