/*
 * Singleton that holds the Rabbit MQ side of one dealer/agent pair: up to three AmqConnection
 * objects (widget, rpc, thin) and a ThinAgentSyncQueue for outgoing sync data. initInstance builds
 * it once and starts the consumers that the agent's device and config handlers and the static
 * flags allow. The ThinAgent path runs in a fixed order: create outQueue, set up its master
 * exchange and queue, then consume that master queue. The ticket consumer shares widgetConnection
 * with the widget dispatcher. reinitInstance rebuilds the whole instance, initThinAgent restarts
 * or tears down only the ThinAgent part, and closeConnection stops all of it.
 */
package components.agent.amq;

import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.rabbitmq.AmqConfig;
import components.common.rabbitmq.AmqConnection;
import components.common.rabbitmq.AmqMultiXmlDispatcher;
import components.core.handler.LogHandler;
import components.core.thinagent.ThinAgentSyncData;
import components.core.thinagent.ThinAgentSyncQueue;

/**
 * Singleton managing the Rabbit MQ connections and consumers of the agent.
 * 
 */
public class AmqManager
{
    // Members
    private static AmqManager instance;

    /**
     * Each suffix is appended to "<dealerNo>_<agentId>" to form a queue name; for example, dealer
     * "D1" and agent "A7" give "D1_A7_widget".
     */
    private static final String widgetSuffix = "_widget"; //$NON-NLS-1$
    private static final String rpcSuffix = "_rpc"; //$NON-NLS-1$
    private static final String ticketSuffix = "_ticket"; //$NON-NLS-1$

    /**
     * Created only when the ThinAgent service is booked; sendSyncData and
     * initThinAgentDataConsumer dereference it without a null check.
     */
    private ThinAgentSyncQueue outQueue = null;

    /**
     * Each connection stays null until its init method runs and is set back to null when closed.
     * Code checks for null before creating a connection, so an existing one is reused.
     */
    private AmqConnection thinConnection = null;
    private AmqConnection widgetConnection = null;
    private AmqConnection rpcConnection = null;
    private AmqConfig config = null;
    private String agentId = null;

    private String dealerNo = null;

    /**
     * These names stay empty until the matching consumer is set up; closeConnection cancels a
     * consumer only when its name is non-empty.
     */
    private String widgetQueueName = ""; //$NON-NLS-1$
    private String rpcQueueName = ""; //$NON-NLS-1$
    private String ticketQueueName = ""; //$NON-NLS-1$

    /**
     * Copied from outQueue.getMasterQueueName() and cleared by closeThinConnections.
     */
    private String thinAgentDataQueueName = ""; //$NON-NLS-1$

    //these flags explain, whether the rpc or ticket connection shall be initialized
    private static boolean initRpc = false;
    private static boolean initTicket = false;

    private static boolean thinAgentInitialized = false;

    // Methods

    /**
     * Singleton accessor method.
     * 
     * @return instance of this singleton
     */
    public static AmqManager getInstance()
    {
        // Returns null until initInstance has run.
        return AmqManager.instance;
    }

    /**
     * Called during garbage collection.
     * 
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Tears down the queue and all connections when the singleton is collected.
        closeConnection();

        super.finalize();
    }

    /**
     * Initializes the singleton and its Rabbit MQ consumers.
     * 
     * @return initialized instance.
     * @throws Exception
     */
    public static AmqManager initInstance(String dealerNo, String agentId, AmqConfig config) throws Exception
    {
        // Only the first call builds the instance; later calls return it unchanged and ignore
        // their arguments, which is why reinitInstance clears the field first.
        if(AmqManager.instance == null)
        {
            AmqManager.instance = new AmqManager();

            AmqManager.instance.agentId = agentId;
            AmqManager.instance.dealerNo = dealerNo;
            AmqManager.instance.config = config;

            // The widget check is repeated inside initWidgetConsumers, so that method is also
            // guarded when called by itself.
            if(AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().isServiceWidgetUsed())
            {
                AmqManager.instance.initWidgetConsumers();
            }

            if(initRpc)
            {
                AmqManager.instance.initRPCConsumer();
            }

            if(initTicket)
            {
                AmqManager.instance.initTicketConsumer();
            }
            
            //if we thinagent service is booked
            if(AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig().isThinAgentServiceBooked())
            {
                // The sync log and the ThinAgent log must exist before the queue is built, because
                // the queue constructor receives logThinAgent.
                if(LogManager.logger.getLogSync() == null)
                {
                    LogManager.logger.initLogSync();
                }
                
                if(LogHandler.getHandler(LogManager.logger).logThinAgent == null)
                {
                    LogHandler.getHandler(LogManager.logger).initLogThinAgent();
                }
                
                // Order matters: initThinAgentMasterQueue connects and sets up outQueue, and
                // initThinAgentDataConsumer then reads the master queue name from it.
                AmqManager.instance.outQueue = new ThinAgentSyncQueue(dealerNo, agentId, agentId, LogHandler.getHandler(LogManager.logger).logThinAgent);
                AmqManager.instance.initThinAgentMasterQueue();
                AmqManager.instance.initThinAgentDataConsumer();                
            }

        }

        return AmqManager.instance;
    }

    public static AmqManager reinitInstance(AmqConfig config) throws Exception
    {
        // A null config reuses the previous one. agentId and dealerNo always come from the current
        // instance, so initInstance must have run first.
        AmqConfig newConfig = config;
        String agentId = AmqManager.instance.agentId;
        String dealerNo = AmqManager.instance.dealerNo;

        if(config == null)
        {
            newConfig = AmqManager.instance.config;
        }

        // Clearing the field lets the null check in initInstance pass, so a new instance is built.
        AmqManager.instance = null;

        return AmqManager.initInstance(dealerNo, agentId, newConfig);
    }

    public void initThinAgent() throws Exception
    {
        // The booked flag is read again on every call: if booked, the ThinAgent part is rebuilt;
        // if not, it is torn down.
        if(AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig().isThinAgentServiceBooked())
        {
            if(LogHandler.getHandler(LogManager.logger).logThinAgent == null)
            {
                LogHandler.getHandler(LogManager.logger).initLogThinAgent();
            }
            
            //if we already have a sync queue, disconnect first
            if(this.outQueue != null)
            {
                // Closing first cancels the old consumer and sets thinConnection to null, so the
                // data consumer below opens a fresh connection.
                closeThinConnections();
            }
            
            this.outQueue = new ThinAgentSyncQueue(dealerNo, agentId, agentId, LogHandler.getHandler(LogManager.logger).logThinAgent);
            this.initThinAgentMasterQueue();
            this.initThinAgentDataConsumer();
        }
        else
        {
            //close thin agent connections
            closeThinConnections();
            
            LogHandler.getHandler(LogManager.logger).closeLogThinAgent();
        }
    }

    private void closeThinConnections() throws Exception
    {
        // The consumer tag cancelled here is agentId, the same tag initThinAgentDataConsumer
        // passes to basicConsume.
        if((StringUtils.isNullOrEmpty(this.thinAgentDataQueueName) == false) && (this.thinConnection != null))
        {
            this.thinConnection.channelCancel(this.agentId);
        }

        // Cleared even when no cancel happened, so a later closeConnection does not try to cancel
        // this consumer again.
        this.thinAgentDataQueueName = ""; //$NON-NLS-1$

        if(this.outQueue != null)
        {
            // The queue is stopped and disconnected, but the reference is kept until initThinAgent
            // replaces it.
            this.outQueue.stopMessageQueue();
            this.outQueue.closeChannel();
            this.outQueue.disconnect();
        }
        
        if(this.thinConnection != null)
        {
            this.thinConnection.closeChannel();
            this.thinConnection.disconnect();
            this.thinConnection = null;
        }
    }
    
    /**
     * Initializes the consumer for widget messages.
     * 
     * @throws Exception
     */
    private void initWidgetConsumers() throws Exception
    {
        if(AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().isServiceWidgetUsed())
        {
            if(StringUtils.isNullOrEmpty(this.dealerNo))
            {
                throw new Exception("DealerNo not set. Unable to initialze Rabbit MQ Widget Consumers"); //$NON-NLS-1$
            }

            // For example, dealer "D1" and agent "A7" give "D1_A7_widget".
            this.widgetQueueName = this.dealerNo + "_" + this.agentId + AmqManager.widgetSuffix; //$NON-NLS-1$

            // ensure connection is established
            try
            {
                // Only a newly created connection is connected. The client string is the
                // agent.service package implementation version, then " Build: ", then its
                // specification vendor.
                if(this.widgetConnection == null)
                {
                    this.widgetConnection = new AmqConnection();

                    if(this.widgetConnection.isConnected() == false)
                    {
                        this.widgetConnection.connect(
                                this.config, 
                                this.agentId,
                                "Agent", //$NON-NLS-1$
                                dealerNo, 
                                RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion + " Build: " + RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }

                if(this.widgetConnection.isChannelOpen() == false)
                {
                    this.widgetConnection.openChannel();
                }

                // Setup consumer which accepts messages in XML format
                AmqMultiXmlDispatcher dispatcher = new AmqMultiXmlDispatcher(this.widgetConnection.getChannel(), this.agentId, dealerNo);

                dispatcher.addConsumer(new AmqSupplyWidgetConsumer(this.agentId, this.dealerNo));
                dispatcher.addConsumer(new AmqServiceWidgetConsumer(this.agentId, this.dealerNo));

                // autoAck is false, so deliveries are not acknowledged automatically on receipt.
                // The consumer tag is the queue name plus "_supply".
                this.widgetConnection.getChannel().basicConsume(this.widgetQueueName, false, this.widgetQueueName + "_supply", dispatcher); //$NON-NLS-1$
            }
            catch(Exception ex)
            {
                // Failures are logged and not rethrown, so initInstance carries on with the other
                // consumers; the widgetConnection reference stays set after it is closed.
                ErrorHandler.handleException(ex);

                if(this.widgetConnection != null)
                {
                    this.widgetConnection.closeChannel();
                    this.widgetConnection.disconnect();
                }
            }
        }
    }

    private void initThinAgentDataConsumer() throws Exception
    {
        if(StringUtils.isNullOrEmpty(this.dealerNo) == false)
        {
            // Needs outQueue to exist, so this method must run after the queue is created in
            // initInstance or initThinAgent.
            this.thinAgentDataQueueName = this.outQueue.getMasterQueueName();

            // ensure connection is established
            if(this.thinConnection == null)
            {
                this.thinConnection = new AmqConnection();

                if(this.thinConnection.isConnected() == false)
                {
                    this.thinConnection.connect(
                            this.config, 
                            this.agentId,
                            "Agent", //$NON-NLS-1$
                            dealerNo, 
                            RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion + " Build: " + RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }

            // The consumer is registered with agentId as its tag and autoAck false, and receives
            // this connection's channel.
            if(this.thinConnection.isChannelOpen() == false)
            {
                this.thinConnection.openChannel();
            }

            //one consumer per master agent (identified by its agentId)
            this.thinConnection.getChannel().basicConsume(this.thinAgentDataQueueName, false, this.agentId, new AmqDeviceDataConsumer(this.thinConnection.getChannel(), this.agentId, dealerNo, "Number1")); //$NON-NLS-1$

            LogManager.logger.getLog().info("Rabbit MQ ThinAgent sync data consumer initialized"); //$NON-NLS-1$
        }
        else
        {
            throw new Exception("DealerNo not set. Unable to initialize ThinAgent data consumers"); //$NON-NLS-1$
        }
    }
    
    private void initThinAgentMasterQueue() throws Exception
    {
        // Records whether this call opened the outQueue connection, so the connection can be
        // closed again if setup does not finish.
        boolean blnNewChannel = false;
        
        if(StringUtils.isNullOrEmpty(this.dealerNo) == false)
        {
            try
            {
                if(this.outQueue.isConnected() == false)
                {
                    this.outQueue.connect(
                            this.config, 
                            this.agentId,
                            "Agent", //$NON-NLS-1$
                            dealerNo, 
                            RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion + " Build: " + RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor); //$NON-NLS-1$ //$NON-NLS-2$

                    blnNewChannel = true;
                }

                if(this.outQueue.isChannelOpen() == false)
                {
                    this.outQueue.openChannel();
                }
            }
            catch(Exception ex)
            {
                // Connection errors are only logged; the state check below decides whether setup
                // goes ahead.
                LogHandler.getHandler(LogManager.logger).logThinAgent.warning("Unable to Connect to RabbitMQ Server: " + this.outQueue.getConfig().getHostName()); //$NON-NLS-1$
            }

            // The exchange, queue and message loop are set up only when both the connection and
            // the channel are up.
            if(this.outQueue.isConnected() && this.outQueue.isChannelOpen())
            {
                this.outQueue.setupMasterExchange();
                LogManager.logger.getLog().info("ThinAgent Master Exchange successfully initialized"); //$NON-NLS-1$

                this.outQueue.setupMasterThinAgentAmq();
                LogManager.logger.getLog().info("ThinAgent Master Queue successfully initialized"); //$NON-NLS-1$
                
                this.outQueue.startMessageQueue();
                
                //we dont need to disconnect, as this connection has successfully been initialized
                blnNewChannel = false;
            }
        
            try
            {
                // For example, if connect succeeds but openChannel throws, the flag stays true,
                // the check above fails, and the connection is closed here.
                if(blnNewChannel)
                {
                    this.outQueue.closeChannel();
                    this.outQueue.disconnect();                    
                }
            }
            catch(Exception e)
            {
                //we are not interested in any errors during closing of this temporarily used connection
            }
            
            // Logged whether or not the master queue setup succeeded.
            LogManager.logger.getLog().info("Rabbit MQ ThinAgent data queue initialized"); //$NON-NLS-1$
        }
        else
        {
            throw new Exception("DealerNo not set. Unable to initialize ThinAgent data consumers"); //$NON-NLS-1$
        }
    }
    
    private void initRPCConsumer() throws Exception
    {
        if(StringUtils.isNullOrEmpty(this.dealerNo) == false)
        {
            // For example, "D1_A7_rpc"; the queue name is also the consumer tag.
            this.rpcQueueName = this.dealerNo + "_" + this.agentId + AmqManager.rpcSuffix; //$NON-NLS-1$

            // ensure connection is established
            if(this.rpcConnection == null)
            {
                this.rpcConnection = new AmqConnection();

                if(this.rpcConnection.isConnected() == false)
                {
                    this.rpcConnection.connect(
                            this.config, 
                            this.agentId,
                            "Agent", //$NON-NLS-1$
                            dealerNo,
                            RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion + " Build: " + RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }

            if(this.rpcConnection.isChannelOpen() == false)
            {
                this.rpcConnection.openChannel();
            }

            // The RPC consumer's third argument is the client's contactNo taken from the contact
            // handler.
            this.rpcConnection.getChannel().basicConsume(this.rpcQueueName, false, this.rpcQueueName, new AmqRPCConsumer(this.rpcConnection.getChannel(), this.agentId, AgentManager.getInstance().getContactHandler(this.agentId).getClient().contactNo));
        }
        else
        {
            throw new Exception("DealerNo not set. Unable to initialze Rabbit MQ RPC Consumers"); //$NON-NLS-1$
        }
    }

    private void initTicketConsumer() throws Exception
    {
        if(StringUtils.isNullOrEmpty(this.dealerNo) == false)
        {
            // For example, "D1_A7_ticket". This consumer runs on widgetConnection and creates that
            // connection if widget setup did not.
            this.ticketQueueName = this.dealerNo + "_" + this.agentId + AmqManager.ticketSuffix; //$NON-NLS-1$

            if(this.widgetConnection == null)
            {
                this.widgetConnection = new AmqConnection();

                if(this.widgetConnection.isConnected() == false)
                {
                    this.widgetConnection.connect(
                            this.config, 
                            this.agentId,
                            "Agent", //$NON-NLS-1$
                            dealerNo, 
                            RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion + " Build: " + RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }

            if(this.widgetConnection.isChannelOpen() == false)
            {
                this.widgetConnection.openChannel();
            }

            this.widgetConnection.getChannel().basicConsume(this.ticketQueueName, false, this.ticketQueueName, new AmqTicketConsumer(this.widgetConnection.getChannel(), this.agentId, dealerNo));
        }
        else
        {
            throw new Exception("DealerNo not set. Unable to initialze Rabbit MQ Ticket Consumer"); //$NON-NLS-1$
        }
    }

    public void closeConnection() throws Exception
    {
        // Shutdown order: stop the outgoing queue, then cancel and close the widget/ticket, rpc
        // and thin connections in turn.
        if(this.outQueue != null)
        {
            this.outQueue.stopMessageQueue();
            this.outQueue.closeChannel();
            this.outQueue.disconnect();
        }
        
        if(this.widgetConnection != null)
        {
            if(StringUtils.isNullOrEmpty(this.widgetQueueName) == false)
            {
                // Both the widget and the ticket consumers live on widgetConnection, so both are
                // cancelled before its channel closes.
                this.widgetConnection.channelCancel(this.widgetQueueName);
            }

            if(StringUtils.isNullOrEmpty(this.ticketQueueName) == false)
            {
                this.widgetConnection.channelCancel(this.ticketQueueName);
            }

            this.widgetConnection.closeChannel();
            this.widgetConnection.disconnect();
            this.widgetConnection = null;
        }

        if(this.rpcConnection != null)
        {
            if(StringUtils.isNullOrEmpty(this.rpcQueueName) == false)
            {
                this.rpcConnection.channelCancel(this.rpcQueueName);
            }

            this.rpcConnection.closeChannel();
            this.rpcConnection.disconnect();
            this.rpcConnection = null;
        }

        if(this.thinConnection != null)
        {
            if((StringUtils.isNullOrEmpty(this.thinAgentDataQueueName) == false))
            {
                // Here the thin consumer is cancelled by the queue name, whereas
                // closeThinConnections uses agentId.
                this.thinConnection.channelCancel(this.thinAgentDataQueueName);
            }

            this.thinConnection.closeChannel();
            this.thinConnection.disconnect();
            this.thinConnection = null;
        }
    }

    public boolean isConnected()
    {
        // Returns true if any of the three connections reports connected; the outQueue connection
        // is not counted.
        boolean blnReturn = false;

        if(this.widgetConnection != null)
        {
            blnReturn |= this.widgetConnection.isConnected();
        }

        if(this.rpcConnection != null)
        {
            blnReturn |= this.rpcConnection.isConnected();
        }
        
        if(this.thinConnection != null)
        {
            blnReturn |= this.thinConnection.isConnected();
        }

        return blnReturn;
    }

    public void sendSyncData(ThinAgentSyncData data, String strTargetAgent) throws Exception
    {
        // This agent is stamped as both master and sender, and strTargetAgent names the receiver;
        // outQueue must already exist.
        data.masterAgentId = this.agentId;
        data.targetAgentId = strTargetAgent;
        data.agentId = this.agentId;
        data.dealerNo = this.dealerNo;
        
        this.outQueue.sendMessage(data);
    }

    public static synchronized boolean isThinAgentInitialized()
    {
        // A synchronized read of the static flag.
        return AmqManager.thinAgentInitialized;
    }
}
