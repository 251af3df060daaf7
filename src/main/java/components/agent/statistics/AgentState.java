/*
 * Adds an mqConnected property to the common system state, read from AmqManager on each
 * serialization.
 */
package components.agent.statistics;

import com.fasterxml.jackson.annotation.JsonProperty;

import components.agent.amq.AmqManager;
import components.common.objects.SystemState;

public class AgentState extends SystemState {
    
    @JsonProperty
    public boolean mqConnected() {
        return AmqManager.getInstance().isConnected();
    }
    
}
