/*
 * Receives ThinAgentSyncData messages that AmqXmlConsumer has already parsed from XML and passes
 * each one to the ThinAgentCore instance for this consumer's agentId. It picks one of three
 * handleReceivedData overloads depending on which payload field is set. Only the SMTP branch holds
 * the LockManager downstream task lock, and the finally block frees it. The core's boolean result
 * is returned to the base consumer unchanged.
 */
package components.agent.amq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import components.agent.interfaces.IStoreHandler;
import components.agent.thinagent.ThinAgentCore;
import components.common.rabbitmq.AmqXmlConsumer;
import components.core.manager.LockManager;
import components.core.thinagent.ThinAgentSyncData;

/**
 * Class to consume device data from ThinAgents.
 * 
 */
public class AmqDeviceDataConsumer extends AmqXmlConsumer<ThinAgentSyncData>
{
    // Members
    protected IStoreHandler storeHandler = null; // Database wrapper to access
                                                 // database
    protected String name = null;

    // Methods
    public AmqDeviceDataConsumer(Channel channel, String agentId, String dealerNo, String name) throws Exception
    {
        // agentId and dealerNo go to AmqXmlConsumer, which keeps the agentId that handleDelivery
        // reads; name is only stored here.
        super(channel, agentId, dealerNo);
        this.name = name;
    }

    @Override
    public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, ThinAgentSyncData data)
    {
        // This value survives only when the message has no recognised payload path; each branch
        // below overwrites it with the core's result.
        boolean blnReturn = true; // no requeue by default
        boolean blnLocked = false;

        try
        {
            // SMTP data is tested first, so if a message has both smtpDeviceData and
            // localAgentDeviceData, only the SMTP overload runs.
            if(data.smtpDeviceData != null)
            {
                // The flag is set only after this call returns, so if the wait is cut off by an
                // interrupt the finally block does not free a lock that was never taken.
                LockManager.getInstance().getDownstreamTaskLock();
                blnLocked = true;
                blnReturn = ThinAgentCore.getInstance(this.agentId).handleReceivedData(properties, data, data.smtpDeviceData);
            }
            else if(data.localAgentDeviceData != null)
            {
                // Local agent device data is handled without the downstream task lock.
                blnReturn = ThinAgentCore.getInstance(this.agentId).handleReceivedData(properties, data, data.localAgentDeviceData);
            }
            else
            {
                // When neither device payload is present, the overload without device data handles
                // the message.
                blnReturn = ThinAgentCore.getInstance(this.agentId).handleReceivedData(properties, data);
            }
        }
        catch(InterruptedException e)
        {
            // interrupted: the message is treated as handled
            blnReturn = true;
        }
        finally
        {
            // the downstream task lock is released if it was acquired
            if(blnLocked)
            {
                LockManager.getInstance().freeDownstreamTaskLock();
            }
        }
        
        // Holds the core's answer, or true after an interrupt.
        return blnReturn;
    }
}
