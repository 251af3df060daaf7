/*
 * Consumes AmqTicketData messages from the agent's ticket queue, each naming one device by
 * deviceId. It looks the device up through the agent's device handler and holds the device write
 * lock around the handling step. The result is true only when the device was found and that step
 * finished; an unknown device or any exception gives false.
 */
package components.agent.amq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.common.rabbitmq.AmqTicketData;
import components.common.rabbitmq.AmqXmlConsumer;
import components.core.device.NetworkDevice;
import components.core.error.AgentErrorHandler;

/**
 * Class to consume Ticket messages from Rabbit MQ. 
 * 
 */
public class AmqTicketConsumer extends AmqXmlConsumer<AmqTicketData>
{
    // Members
    protected Channel channel;
    /**
     * Declared again here, hiding the agentId from AmqXmlConsumer; this class's lookup uses this
     * copy.
     */
    protected String agentId;
    
    // Methods
    public AmqTicketConsumer(Channel channel, String agentId, String routingKey) throws Exception
    {
        // AmqManager passes dealerNo as routingKey and widgetConnection's channel.
        super(channel, agentId, routingKey);
        this.channel = channel;
        this.agentId = agentId;
    }

    @Override
    public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, AmqTicketData ticket)
    {
        // Stays false when no device matches ticket.deviceId, and also when the lookup throws.
        boolean blnReturn = false;

        try
        {
            NetworkDevice device = null;
            
            // retrieve device where to set all data
            device = AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getDeviceHandler().getDeviceById(ticket.deviceId);
    
            
            // Messages for unknown devices are logged nowhere and give false.
            if(device != null)
            {
                LogManager.logger.getLog().fine("Got Rabbit MQ Ticketdata for Device: " + ticket.deviceId + " and serial:" + ticket.deviceSerial); //$NON-NLS-1$ //$NON-NLS-2$
    
                try
                {
                    // lock device
                    device.getWriteLock();
                    
                    // TODO: transfer data to device
                    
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
            // Errors are passed to AgentErrorHandler and not rethrown, so the result stays false.
            AgentErrorHandler.handleException(ex);
        }
        
        return blnReturn;
    }

}
