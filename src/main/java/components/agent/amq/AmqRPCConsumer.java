/*
 * Consumes AmqRPCOperation messages from the agent's RPC queue, each naming one device by
 * deviceId. It looks the device up through the agent's device handler and holds the device write
 * lock around the handling step. It returns true only when the device was found and that step
 * finished; an unknown device or any exception gives false.
 */
package components.agent.amq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.common.rabbitmq.AmqRPCOperation;
import components.common.rabbitmq.AmqXmlConsumer;
import components.core.device.NetworkDevice;
import components.core.error.AgentErrorHandler;

/**
 * Class to consume RPC messages from Rabbit MQ, each concerning a single device.
 * 
 */
public class AmqRPCConsumer extends AmqXmlConsumer<AmqRPCOperation>
{
    // Members
    protected Channel channel;
    /**
     * Declared again here, hiding the agentId that AmqXmlConsumer provides to
     * AmqDeviceDataConsumer; this class's methods read this copy.
     */
    protected String agentId;
    
    // Methods
    public AmqRPCConsumer(Channel channel, String agentId, String routingKey) throws Exception
    {
        // AmqManager passes the client's contactNo as routingKey.
        super(channel, agentId, routingKey);
        this.channel = channel;
        this.agentId = agentId;
    }

    @Override
    public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, AmqRPCOperation rpc)
    {
        // Stays false when no device matches rpc.deviceId, and also when the lookup throws.
        boolean blnReturn = false;

        try
        {
            NetworkDevice device = null;
            
            // retrieve device on which this rpc operation shall be performed
            device = AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getDeviceHandler().getDeviceById(rpc.deviceId);
    
            // An unknown device is skipped without error and gives false.
            if(device != null)
            {
                LogManager.logger.getLog().fine("Got Rabbit MQ widget data for Device: " + rpc.deviceId + " and serial:" + rpc.deviceSerial); //$NON-NLS-1$ //$NON-NLS-2$
    
                try
                {
                    // lock device
                    device.getWriteLock();
    
                    // TODO: proccess rpc action
                    
                    blnReturn = true;
                }
                finally
                {
                    // unlock
                    device.releaseWriteLock();
                }
            }
        }
        catch(Exception ex)
        {
            // Exceptions are passed to AgentErrorHandler and not rethrown, so the result stays
            // false.
            AgentErrorHandler.handleException(ex);
        }
        
        return blnReturn;
    }

}
