/*
 * Adds SyncConfig access to the core config-handler contract; one setter overload also takes a
 * removeRegistryValues flag.
 */
package components.agent.interfaces;

import components.core.configuration.SyncConfig;

public interface IConfigHandler extends components.core.interfaces.IConfigHandler {
    SyncConfig getSyncConfig();

    void setSyncConfig(SyncConfig syncConfig) throws Exception;
    void setSyncConfig(SyncConfig syncConfig, boolean removeRegistryValues) throws Exception;
}
