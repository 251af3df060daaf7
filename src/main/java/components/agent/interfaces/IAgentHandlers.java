package components.agent.interfaces;

import components.common.configuration.DatabaseConfig;
import components.core.thinagent.ThinAgentClientList;

/**
 * The agent's handler set, extending the core interface of the same name. The core interface is
 * fully qualified to avoid the name clash.
 */
public interface IAgentHandlers extends components.core.interfaces.IAgentHandlers {
    IStoreHandler initStoreHandler() throws Exception;

    IStoreHandler createStoreHandler() throws Exception;

    /**
     * provides the store handler for a given database store Id
     * @param dbStoreId database store ID
     * @return related store handler
     * @throws Exception if the store handler cannot be provided
     */
    IStoreHandler initStoreHandler(long dbStoreId) throws Exception;

    /**
     * provides the store handler for a given database configuration
     * @param dbConfig database configuration
     * @return related store handler
     * @throws Exception if the store handler cannot be provided
     */
    IStoreHandler initStoreHandler(DatabaseConfig dbConfig) throws Exception;

    /**
     * provides the store handler for a given database configuration
     * @param dbConfig database configuration
     * @return related store handler
     * @throws Exception if the store handler cannot be provided
     */
    IStoreHandler getStoreHandler(DatabaseConfig dbConfig) throws Exception;

    /**
     * gets the storeHandlerImplementation
     *
     * @return Value of storeHandlerImplementation
     * @throws Exception if store handler cannot be provided
     */
    IStoreHandler getStoreHandler() throws Exception;

    /**
     * gets a store handler for the given store ID
     * @param store ID of the store
     * @return Value of storeHandlerImplementation
     * @throws Exception if store handler cannot be provided
     */
    public IStoreHandler getStoreHandler(long store) throws Exception;

    /**
     * gets the deviceHandlerImplementation
     *
     * @return Value of deviceHandlerImplementation
     */
    IDeviceHandler getDeviceHandler();

    /**
     * gets the configHandlerImplementation
     *
     * @return Value of configHandlerImplementation
     */
    IConfigHandler getConfigHandler();

    /**
     * Gets the thin agent client list held by these handlers.
     */
    ThinAgentClientList getThinAgentClients();

    void setThinAgentClients(ThinAgentClientList lst);
}
