/*
 * Maps agent ids to per-agent handler bundles in a ConcurrentHashMap and hands out single handlers
 * from it. The store, device, config and holder lookups are left to subclasses. Nothing in this
 * class writes the map or the static instance, so getInstance returns null, and every concrete
 * getter returns null, until other code fills them. getAgentKey needs no map entry: it derives a
 * key from the id alone.
 */
package components.core.manager;

import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.IStoreHandler;
import components.core.interfaces.IAlertHandler;
import components.core.interfaces.IContactHandler;
import components.core.interfaces.IDefinitionHandler;
import components.core.interfaces.IEventHandler;
import components.core.interfaces.ILicenseHandler;
import components.core.interfaces.INotificationHandler;
import components.core.interfaces.ISessionDataHandler;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the handlers of each agent by agent id. The program creates the one instance through
 * components.agent.manager.AgentManager.initInstance.
 */
public abstract class AgentManager
{
	/**
	 * Never assigned in this class; getInstance simply returns whatever other code has stored
	 * here.
	 */
	protected static AgentManager instance;

	/**
	 * ConcurrentHashMap allows lookups while other threads change entries, but get with a null
	 * agentId throws NullPointerException instead of returning null.
	 */
	protected final Map<String, IAgentHandlers> agentHandlerMap = new ConcurrentHashMap<>();
	protected final boolean reInitialize, smtpCleared;
	/** true only when running as the central server */
	protected boolean serverSite = false;

	protected AgentManager(boolean bReInitilize, boolean bSmtpCleared)
	{
		reInitialize = bReInitilize;
		smtpCleared = bSmtpCleared;
	}

	public static AgentManager getInstance()
	{
		return instance;
	}

	public abstract IStoreHandler getStoreHandler(String agentId, long alertId) throws Exception;

	public abstract IStoreHandler getStoreHandler(String agentId) throws Exception;

	public abstract IAgentHandlers getAgentHandlerHolder(String agentId);

	public abstract IDeviceHandler getDeviceHandler(String agentId);

	public abstract IConfigHandler getConfigHandler(String agentId);

	/**
	 * Like the six getters after it, this returns null for an unknown agent id, so callers must
	 * check the result before use.
	 */
	public IAlertHandler getAlertHandler(String agentId)
	{
		IAgentHandlers h = agentHandlerMap.get(agentId);
		return h == null ? null : h.getAlertHandler();
	}

	public IContactHandler getContactHandler(String agentId)
	{
		IAgentHandlers h = agentHandlerMap.get(agentId);
		return h == null ? null : h.getContactHandler();
	}

	public IDefinitionHandler getDefinitionHandler(String agentId)
	{
		IAgentHandlers h = agentHandlerMap.get(agentId);
		return h == null ? null : h.getDefinitionHandler();
	}

	public IEventHandler getEventHandler(String agentId)
	{
		IAgentHandlers h = agentHandlerMap.get(agentId);
		return h == null ? null : h.getEventHandler();
	}

	public ILicenseHandler getLicenseHandler(String agentId)
	{
		IAgentHandlers h = agentHandlerMap.get(agentId);
		return h == null ? null : h.getLicenseHandler();
	}

	public INotificationHandler getNotificationHandler(String agentId)
	{
		IAgentHandlers h = agentHandlerMap.get(agentId);
		return h == null ? null : h.getNotificationHandler();
	}

	public ISessionDataHandler getSessionDataHandler(String agentId)
	{
		IAgentHandlers h = agentHandlerMap.get(agentId);
		return h == null ? null : h.getSessionDataHandler();
	}

	public boolean isServerSite()
	{
		return serverSite;
	}

	/** @return the AES key of an agent's encrypted sync archives, derived from its agent id */
	public Key getAgentKey(String agentId) throws Exception
	{
		// SHA-256 of the UTF-8 bytes is 32 bytes and copyOf keeps the first 16, which gives a
		// 128-bit AES key. The same id always yields the same key, and using UTF-8 makes the key
		// independent of the platform charset.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(agentId.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}
}
