/*
 * Holds one agent's handlers and creates its database store handlers on demand. Stores live in a
 * CleanableThreadLocal whose removal listener closes each one. All stores made here share one
 * StoreIdManager, which is created on first use and dropped by reset, clean and clear. The data
 * store's supportsThreading flag chooses where stores go: under the fixed id 1 when it is true,
 * otherwise in the id-less slot. initHandlers needs a reachable store, because it puts a change
 * list on that store while the other handlers are built.
 */
package components.agent.handler;

import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.IStoreHandler;
import components.agent.store.AgentStoreIdManager;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.CleanableThreadLocal;
import components.common.configuration.DatabaseConfig;
import components.common.notifications.IQueueManager;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.StoreIdManager;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAlertHandler;
import components.core.interfaces.ICommandHandler;
import components.core.interfaces.IContactHandler;
import components.core.interfaces.IDefinitionHandler;
import components.core.interfaces.IEventHandler;
import components.core.interfaces.ILicenseHandler;
import components.core.interfaces.INotificationHandler;
import components.core.interfaces.ISessionDataHandler;
import components.core.manager.LockManager;
import components.core.thinagent.ThinAgentClientList;

import java.nio.file.Paths;

public class AgentHandlers implements IAgentHandlers {
	/** Identifies the agent with the handlers */
	private String agentId = null;

	private String syncId = null;

	private IDeviceHandler deviceHandler;

	private IConfigHandler configHandler;

	private IAlertHandler alertHandler;

	private IContactHandler contactHandler;

	private ILicenseHandler licenseHandler;

	/**
	 * The container of open store handlers; every init method writes into it and the getters read
	 * from it.
	 */
	private CleanableThreadLocal<IStoreHandler> storeHandler;

	private IDefinitionHandler definitionHandler;

	/**
	 * Shared by every store handler built here and created lazily by the init methods; nulling it
	 * makes the next init create a fresh one.
	 */
	private StoreIdManager idManager;

	/**
	 * Passed to every StoreHandler.getNewInstance call; it can be null until
	 * initStoreHandler(config) or setDatabaseConfig sets it.
	 */
	private DatabaseConfig databaseConfig;

	private ICommandHandler commandHandler;

	private ISessionDataHandler sessionDataHandler;

	private INotificationHandler notificationHandler;

	private IEventHandler eventHandler;

	/**
	 * Starts as an empty list and is replaced by the loaded list in initHandlers.
	 */
	private ThinAgentClientList thinAgentClients = new ThinAgentClientList();

	/** If set, checkpoint is executed on the Agent database */
	private final boolean doCheckpoint = false;

	/** Determines, if the store Database supports multiple threads/connections */
	private boolean supportsThreading = false;

	/** Indicates that the Agent Database needs to be resynchronized */
	private boolean resyncNeeded = false;

	/**
	 * Runs for each store removed from the container, so a removed store is closed as well as
	 * dropped.
	 */
	private class StoreRemovedListener implements CleanableThreadLocal.RemoveListener<IStoreHandler> {
		@Override
		public void threadVarRemoved(final IStoreHandler value, final String threadName, final long id,
				final int remaining) {
			try {
				value.close();
			} catch (final Exception e) {
				// A failed close is reported here so that the log lines below still run.
				ErrorHandler.handleException(e);
			}
			// The log lines have their own try so a logging failure never leaves this callback.
			try {
				LogManager.logger.getLogPerformance().fine("Agent: " + AgentHandlers.this.agentId
						+ " ThreadDB closed for: " + threadName + " ID:" + id);
				LogManager.logger.getLogPerformance().fine("Agent: " + AgentHandlers.this.agentId
						+ " remaining ThreadDBs: " + remaining);
			} catch (final Exception e) {

			}
		}
	}

	public AgentHandlers(final String agentId) {
		this.agentId = agentId;
		this.storeHandler = new CleanableThreadLocal<>(new StoreRemovedListener());
	}

	public void setConfigHandler(final components.core.interfaces.IConfigHandler configHandler) {
		this.configHandler = (IConfigHandler) configHandler;
	}

	@Override
	public IConfigHandler initConfigHandler() throws Exception {
		// The config path is the process's current working directory, made absolute.
		this.configHandler = ConfigHandler.getNewInstance(Paths.get("").toAbsolutePath().toString(),
				this.agentId);

		return this.configHandler;
	}

	@Override
	public IConfigHandler initConfigHandler(final String argConfigPath) throws Exception {
		this.configHandler = ConfigHandler.getNewInstance(argConfigPath, this.agentId);

		return this.configHandler;
	}

	/**
	 * The old container is dropped without clear(), unlike cleanStoreHandlers below.
	 */
	@Override
	public void resetStoreHandlers() {
		this.idManager = null;

		this.storeHandler = new CleanableThreadLocal<>(new StoreRemovedListener());
	}

	public void cleanStoreHandlers() {
		this.idManager = null;

		// The old container is cleared before a fresh one replaces it.
		this.storeHandler.clear();
		this.storeHandler = new CleanableThreadLocal<>(new StoreRemovedListener());
	}

	/**
	 * Closes every registered store directly and reports each failure without stopping the loop. A
	 * checkpoint runs at most once, on the first store where it succeeds.
	 */
	public void clearStoreHandlers() {
		this.idManager = null;

		boolean doCheckpoint = this.doCheckpoint;

		for (final IStoreHandler storeH : this.storeHandler.getValues()) {
			if (doCheckpoint) {
				try {
					storeH.getStore().getDataStore().checkpointDb(false);
					// A successful checkpoint turns the flag off; a failed one leaves it on, so
					// the next store tries again.
					doCheckpoint = false;
				} catch (final Exception e) {
					ErrorHandler.handleException(e);
				}
			}

			try {
				storeH.close();
			} catch (final Exception e) {
				ErrorHandler.handleException(e);
			}
		}

		this.storeHandler.clear();
		// The container is now null, so resetStoreHandlers must run before any other store access
		// here.
		this.storeHandler = null;
	}

	@Override
	public IStoreHandler initStoreHandler() throws Exception {
		if (this.idManager == null) {
			this.idManager = new AgentStoreIdManager();
		}
		final IStoreHandler storeH;

		storeH = StoreHandler.getNewInstance(this.agentId, this.idManager, this.databaseConfig);
		// The flag is read from the new store before the slot is chosen, and later getStoreHandler
		// calls use it.
		this.supportsThreading = storeH.getStore().getDataStore().supportsThreading;

		if (this.supportsThreading) {
			// Id 1 is the same key that getStoreHandler() reads when threading is supported.
			this.storeHandler.set(storeH, 1L);
		} else {
			this.storeHandler.set(storeH);
		}

		LogManager.logger.getLogPerformance().fine("Agent: " + this.agentId + " ThreadDB added for: "
				+ Thread.currentThread().getName() + " ID:" + Thread.currentThread().getId());
		LogManager.logger.getLogPerformance().fine(
				"Agent: " + this.agentId + " remaining ThreadDBs: " + this.storeHandler.remaining());
		return storeH;
	}

	/**
	 * The store is not registered in the container, so the listener never closes it and the caller
	 * must close it.
	 */
	@Override
	public IStoreHandler createStoreHandler() throws Exception {
		if (this.idManager == null) {
			this.idManager = new AgentStoreIdManager();
		}

		return StoreHandler.getNewInstance(this.agentId, this.idManager, this.databaseConfig);
	}

	@Override
	public IStoreHandler initStoreHandler(final long id) throws Exception {
		if (this.idManager == null) {
			this.idManager = new AgentStoreIdManager();
		}

		this.storeHandler.set(StoreHandler.getNewInstance(this.agentId, this.idManager,
				this.databaseConfig), id);
		LogManager.logger.getLogPerformance().fine("Agent: " + this.agentId + " ThreadDB added for: "
				+ Thread.currentThread().getName() + " ID:" + Thread.currentThread().getId());
		LogManager.logger.getLogPerformance().fine(
				"Agent: " + this.agentId + " remaining ThreadDBs: " + this.storeHandler.remaining());

		// The flag is read back from the entry just stored under this id.
		this.supportsThreading = this.storeHandler.get(id).getStore().getDataStore()
				.supportsThreading;

		return this.storeHandler.get(id);
	}

	@Override
	public IStoreHandler initStoreHandler(final DatabaseConfig config) throws Exception {
		if (this.idManager == null) {
			this.idManager = new AgentStoreIdManager();
		}

		// Remembered so that later calls to the other init methods build stores with the same
		// config.
		this.databaseConfig = config;

		this.storeHandler.set(StoreHandler.getNewInstance(this.agentId, this.idManager,
				config));
		LogManager.logger.getLogPerformance().fine("Agent: " + this.agentId + " ThreadDB added for: "
				+ Thread.currentThread().getName() + " ID:" + Thread.currentThread().getId());
		LogManager.logger.getLogPerformance().fine(
				"Agent: " + this.agentId + " remaining ThreadDBs: " + this.storeHandler.remaining());

		this.supportsThreading = this.storeHandler.get().getStore().getDataStore()
				.supportsThreading;

		return this.storeHandler.get();
	}

	@Override
	public void initLicenseHandler() throws Exception {
		this.licenseHandler = LicenseHandler.getNewInstance(this.agentId);
	}

	/**
	 * Builds every handler except config and license for this agent. The license handler must
	 * already exist from initLicenseHandler when resetLicenses is true, because it is used here
	 * but not created.
	 */
	@Override
	public void initHandlers(final boolean resetLicenses, final boolean checkContact,
			final IQueueManager queueManager) throws Exception {
		// The change list exists only while the handlers are built and is set back to null below.
		this.getStoreHandler().getStore().changelist = new ObjectChangesList();
		this.definitionHandler = DefinitionHandler.getNewInstance(this.agentId);

		this.contactHandler = ContactHandler.getNewInstance(this.agentId, checkContact);

		this.alertHandler = AlertHandler.getNewInstance(this.agentId);
		this.deviceHandler = DeviceHandler.getNewInstance(this.agentId);
		this.commandHandler = CommandHandler.getNewInstance(this.agentId);
		this.sessionDataHandler = SessionDataHandler.getNewInstance(this.agentId);
		this.eventHandler = EventHandler.getNewInstance(this.agentId);

		if (resetLicenses) {
			this.licenseHandler.resetLicenses();
			this.deviceHandler.initData();
		}
		this.notificationHandler = NotificationHandler.getNewInstance(this.agentId, queueManager);
		this.getStoreHandler().getStore().changelist = null;

		try {
			this.thinAgentClients = ThinAgentClientList.load("thinAgentClients", this.agentId);
		} catch (final Exception e) {
			// A failed load is reported and the previous list is kept.
			AgentErrorHandler.handleException(e);
		}

	}

	/**
	 * Synchronized so that two first callers cannot both create a store. supportsThreading starts
	 * false, so the first call takes the id-less branch, and initStoreHandler() sets the flag that
	 * later calls follow.
	 */
	@Override
	public synchronized IStoreHandler getStoreHandler() throws Exception {
		// Every store getter throws once the shutdown lock is set, before it touches the
		// container.
		if (LockManager.getInstance().isShutDownLock()) {
			throw new Exception("System is shutting down. Database access is locked");
		}

		if (this.supportsThreading) {
			if (this.storeHandler.get(1L) == null) {
				this.initStoreHandler(1L);
			}
			return this.storeHandler.get(1L);
		}

		if (this.storeHandler.get() == null) {
			this.initStoreHandler();
		}

		return this.storeHandler.get();
	}

	/**
	 * When threading is supported, each id gets its own store, created on first request. Otherwise
	 * the id is ignored and the shared id-less store is returned.
	 */
	@Override
	public synchronized IStoreHandler getStoreHandler(final long id) throws Exception {
		if (LockManager.getInstance().isShutDownLock()) {
			throw new Exception("System is shutting down. Database access is locked");
		}

		if (this.supportsThreading) {
			if (this.storeHandler.get(id) == null) {
				this.initStoreHandler(id);
			}
			return this.storeHandler.get(id);
		}

		return this.getStoreHandler();
	}

	/**
	 * Removes only the id-less entry; the next getStoreHandler() call builds a new one when
	 * threading is unsupported.
	 */
	@Override
	public synchronized void clearStoreHandler() throws Exception {
		this.storeHandler.remove();
	}

	/**
	 * The config is used only when the slot is empty; an existing store is returned whatever its
	 * config.
	 */
	@Override
	public synchronized IStoreHandler getStoreHandler(final DatabaseConfig config)
			throws Exception {
		if (LockManager.getInstance().isShutDownLock()) {
			throw new Exception("System is shutting down. Database access is locked");
		}

		if (this.storeHandler.get() == null) {
			this.initStoreHandler(config);
		}
		return this.storeHandler.get();
	}

	@Override
	protected void finalize() throws Throwable {
		this.storeHandler = null;
		this.idManager = null;
		super.finalize();
	}

	public CleanableThreadLocal<IStoreHandler> getStoresThreadLocal() {
		return this.storeHandler;
	}

	public synchronized void setDatabaseConfig(final DatabaseConfig config) {
		this.databaseConfig = config;
	}

	@Override
	public synchronized String getAgentId() {
		return this.agentId;
	}

	public synchronized void setAgentId(final String agentId) {
		this.agentId = agentId;
	}

	@Override
	public synchronized String getSyncId() {
		return this.syncId;
	}

	@Override
	public synchronized void setSyncId(final String syncId) {
		this.syncId = syncId;
	}

	@Override
	public synchronized IDeviceHandler getDeviceHandler() {
		return this.deviceHandler;
	}

	/**
	 * The argument is cast to the agent's IDeviceHandler, so any other implementation throws
	 * ClassCastException; setConfigHandler casts the same way.
	 */
	public synchronized void setDeviceHandler(final components.core.interfaces.IDeviceHandler deviceHandler) {
		this.deviceHandler = (IDeviceHandler) deviceHandler;
	}

	@Override
	public synchronized IAlertHandler getAlertHandler() {
		return this.alertHandler;
	}

	public synchronized void setAlertHandler(final IAlertHandler alertHandler) {
		this.alertHandler = alertHandler;
	}

	@Override
	public synchronized IContactHandler getContactHandler() {
		return this.contactHandler;
	}

	public synchronized void setContactHandler(final IContactHandler contactHandler) {
		this.contactHandler = contactHandler;
	}

	@Override
	public synchronized ILicenseHandler getLicenseHandler() {
		return this.licenseHandler;
	}

	public synchronized void setLicenseHandler(final ILicenseHandler licenseHandler) {
		this.licenseHandler = licenseHandler;
	}

	@Override
	public synchronized IDefinitionHandler getDefinitionHandler() {
		return this.definitionHandler;
	}

	public synchronized void setDefinitionHandler(final IDefinitionHandler definitionHandler) {
		this.definitionHandler = definitionHandler;
	}

	public synchronized StoreIdManager getIdManager() {
		return this.idManager;
	}

	public synchronized void setIdManager(final StoreIdManager idManager) {
		this.idManager = idManager;
	}

	@Override
	public synchronized ICommandHandler getCommandHandler() {
		return this.commandHandler;
	}

	public synchronized void setCommandHandler(final ICommandHandler commandHandler) {
		this.commandHandler = commandHandler;
	}

	@Override
	public synchronized ISessionDataHandler getSessionDataHandler() {
		return this.sessionDataHandler;
	}

	public synchronized void setSessionDataHandler(final ISessionDataHandler sessionDataHandler) {
		this.sessionDataHandler = sessionDataHandler;
	}

	@Override
	public synchronized INotificationHandler getNotificationHandler() {
		return this.notificationHandler;
	}

	public synchronized void setNotificationHandler(final INotificationHandler notificationHandler) {
		this.notificationHandler = notificationHandler;
	}

	public synchronized IEventHandler getEventHandler() {
		return this.eventHandler;
	}

	public synchronized void setEventHandler(final IEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	public synchronized boolean isSupportsThreading() {
		return this.supportsThreading;
	}

	public synchronized void setSupportsThreading(final boolean supportsThreading) {
		this.supportsThreading = supportsThreading;
	}

	public synchronized boolean isResyncNeeded() {
		return this.resyncNeeded;
	}

	@Override
	public synchronized void setResyncNeeded(final boolean resyncNeeded) {
		this.resyncNeeded = resyncNeeded;
	}

	@Override
	public synchronized IConfigHandler getConfigHandler() {
		return this.configHandler;
	}

	public synchronized DatabaseConfig getDatabaseConfig() {
		return this.databaseConfig;
	}

	public synchronized boolean isDoCheckpoint() {
		return this.doCheckpoint;
	}

	@Override
	public ThinAgentClientList getThinAgentClients() {
		return this.thinAgentClients;
	}

	@Override
	public void setThinAgentClients(final ThinAgentClientList thinAgentClients) {
		this.thinAgentClients = thinAgentClients;
	}
}
