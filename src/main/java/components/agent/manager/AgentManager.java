/*
 * A single registry maps agent ids to handler bundles and returns the store, device and config
 * handlers of a given agent. initInstance creates the one instance on its first call, and
 * getInstance only returns it, so getInstance yields null until initInstance has run. addAgent
 * registers a bundle once per agent id. Every lookup returns null when the id has no registered
 * bundle.
 */
package components.agent.manager;

import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.IStoreHandler;

public class AgentManager extends components.core.manager.AgentManager
{
	private AgentManager(boolean bReInitilize, boolean bSmtpCleared)
	{
		super(bReInitilize, bSmtpCleared);
	}

	@Override
	public IStoreHandler getStoreHandler(String agentId, long alertId) throws Exception
	{
		// agentHandlerMap is inherited from the base class. An unknown id gives null rather than
		// an exception, so callers that chain on the result, as QueueManager does, need the agent
		// registered first.
		IAgentHandlers agentHandler = agentHandlerMap.get(agentId);
		if (agentHandler !=null)
		{
			return agentHandler.getStoreHandler(alertId);
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public IAgentHandlers getAgentHandlerHolder(String agentId)
	{
		return agentHandlerMap.get(agentId);
	}
	
	@Override
	public IStoreHandler getStoreHandler(String agentId) throws Exception
	{
		IAgentHandlers agentHandler = agentHandlerMap.get(agentId);
		if (agentHandler !=null)
		{
			return agentHandler.getStoreHandler();
		}
		else
		{
			return null;
		}
	}
	
	public static AgentManager initInstance(boolean bReInitilize, boolean bSmtpCleared)
	{
		if (instance == null)
		{
			// Once the instance exists, later calls ignore both flags and return the existing
			// object.
			instance = new AgentManager(bReInitilize, bSmtpCleared);
		}
		return (AgentManager)instance;
	}
	
	public synchronized IAgentHandlers addAgent(IAgentHandlers aHandlers)
	{
		// The first registration wins. A second bundle with an existing id is not stored, and the
		// stored bundle is returned, so callers should use the return value as the bundle in
		// effect.
		if (!agentHandlerMap.containsKey(aHandlers.getAgentId()))
		{
			agentHandlerMap.put(aHandlers.getAgentId(), aHandlers);
			return aHandlers;
		}
		else
		{
			return agentHandlerMap.get(aHandlers.getAgentId());
		}
	}
	
	@Override
	public IDeviceHandler getDeviceHandler(String agentId)
	{
		IAgentHandlers agentHandler = agentHandlerMap.get(agentId);
		if (agentHandler !=null)
		{
			return agentHandler.getDeviceHandler();
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public IConfigHandler getConfigHandler(String agentId)
	{
		IAgentHandlers agentHandler = agentHandlerMap.get(agentId);
		if (agentHandler !=null)
		{
			return agentHandler.getConfigHandler();
		}
		else
		{
			return null;
		}
	}
	
	public static AgentManager getInstance()
	{
		return(AgentManager)instance;
	}
}
