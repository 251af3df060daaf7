/*
 * Periodically pushes this agent's sync data upstream. It acts only when sync is not globally
 * skipped, the task lock is free and both sync flags are on. It then takes the track lock, backs
 * off if the upstream lock is already held, takes the upstream and downstream locks, builds the
 * sync data and hands it to a SyncTransportThread. It waits briefly for that thread to signal its
 * start, and the finally block frees every lock it may have taken.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.sync.AgentSyncHandler;
import components.agent.sync.SyncTransportThread;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;

public class UpstreamPush extends Task {

    public UpstreamPush(String id) {
        super(id);
        setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().getSyncIntervalConfig());
    }

    @Override
    public synchronized boolean isEnabled() {
        return (AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncIntervalEnabled());
    }

    @Override
    public boolean runTask() {
        Object waitObject = null;
        try {
            if (RuntimeUtils.getInstance().skipSync) {
                return true;
            }
            if (!this.getTaskLock().tryLock()) {
                return true;
            }

            // Both the interval flag and the general sync flag must be on; otherwise the run
            // returns true without doing anything.
            if ((AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncIntervalEnabled()) && (AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncEnabled())) {
                LockManager.getInstance().getTrackTaskLock();

                // If the upstream lock is already held, the run logs a warning and returns; the
                // finally block frees the track lock taken just above.
                if (LockManager.getInstance().isUpstreamTaskLocked()) {
                    LogManager.logger.getLogSync().warning("Skipping UpstreamPush Sync because UpstreamTask is locked");
                    return true;
                }

                LockManager.getInstance().getUpstreamTaskLock();
                LockManager.getInstance().getDownstreamTaskLock();

                LogManager.logger.getLogSync().info("Running UpstreamPush Sync.");
                AgentSyncHandler syncHandler = AgentSyncHandler.getNewInstance(this.id);
                
                // syncTime runs before the data is built, and only on a Raspberry Pi.
                if (RuntimeUtils.getInstance().isRaspberry()) {
                    syncHandler.syncTime();
                }
                
                // When buildSyncData returns false, no transport thread is started and nothing
                // waits.
                if (syncHandler.buildSyncData(false, false)) {
                    waitObject = new Object();
                    // The thread starts while this thread holds waitObject's monitor, so its code
                    // that synchronizes on started cannot notify until wait releases the monitor,
                    // and the signal is not lost.
                    synchronized (waitObject) {
                        SyncTransportThread transThread = new SyncTransportThread(syncHandler);
                        transThread.started = waitObject;
                        transThread.start();
                        LockManager.getInstance().freeUpstreamTaskLock();
                        LockManager.getInstance().freeDownstreamTaskLock();
                        // wait up to 30 seconds for the transport thread to signal its start
                        waitObject.wait(30*1000);
                    }
                }

            }
            return true;
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        } finally {
            LockManager.getInstance().freeUpstreamTaskLock();
            LockManager.getInstance().freeDownstreamTaskLock();
            LockManager.getInstance().freeTrackTaskLock();
            if (this.getTaskLock().isHeldByCurrentThread()) {
                this.getTaskLock().unlock();
            }
        }
        return true;
    }

}
