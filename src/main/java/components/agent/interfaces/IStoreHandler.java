/*
 * Narrows the core store-handler contract by exposing the agent's AgentStore.
 */
package components.agent.interfaces;

import components.agent.store.AgentStore;

public interface IStoreHandler extends components.core.interfaces.IStoreHandler {
    AgentStore getStore();
}
