/*
 * Runs one bidirectional sync on its own thread. It takes the upstream lock, signals waiters on
 * started, sends data, then takes the downstream lock and receives data only if the send returned
 * true. When the receive succeeds and the current config requests a full or push sync, a fresh
 * handler builds the data and sends it again. The finally block frees the downstream lock, then
 * the upstream lock, and exceptions are logged rather than thrown.
 */
package components.agent.sync;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;

public class SyncTransportThread extends Thread
{
    private AgentSyncHandler syncHandler;

    public SyncTransportThread(AgentSyncHandler syncHandler)
    {
        super("SyncTransportThread");
        this.syncHandler = syncHandler;
    };

    /**
     * Monitor that the run method notifies once the upstream lock is held, so a caller waiting on
     * it knows the thread has started.
     */
    public Object started = new Object();

    @Override
    public void run()
    {
        boolean doSend = true;
        boolean doReceive = false;
        try
        {
            LockManager.getInstance().getUpstreamTaskLock();
            synchronized (started)
            {
                started.notifyAll();
            }
            // A false result skips the receive, which also leaves the resend below off.
            doSend = syncHandler.sendSyncData(false, false);
            // The downstream lock is taken only after the send returns, while the upstream lock is
            // still held.
            LockManager.getInstance().getDownstreamTaskLock();
            if (doSend)
                doReceive = syncHandler.receiveBidiSyncData(false, false);
            if ((doReceive & (ConfigManager.getCurrentConfig().isFullSyncRequested() || ConfigManager.getCurrentConfig().isPushSyncRequested())))
            {
                if (ConfigManager.getCurrentConfig().isFullSyncRequested())
                    LogManager.logger.getLogSync().info("Full Upstream Sync requested");
                else if (ConfigManager.getCurrentConfig().isPushSyncRequested())
                    LogManager.logger.getLogSync().info("Re Push Sync requested");
                // A new handler instance is used for the resend rather than the one passed in, and
                // it sends only if building the data returns true.
                AgentSyncHandler syncHandler2 = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());
                if (syncHandler2.buildSyncData(false, false))
                    syncHandler2.sendSyncData(false, false);
            }
        } catch (Exception ex)
        {
            ErrorHandler.handleException(LogManager.logger.getLogSync(), ex);
        } finally
        {
            LockManager.getInstance().freeDownstreamTaskLock();
            LockManager.getInstance().freeUpstreamTaskLock();
        }
    }
}
