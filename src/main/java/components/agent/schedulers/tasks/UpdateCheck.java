/*
 * Runs a scheduled auto-update pass for one agent id. It first takes its own task lock and
 * confirms auto-update is enabled, then takes a fixed set of LockManager locks. Then, as each
 * config flag allows, it checks for a license key update, a model update and an update package in
 * turn, each inside its own try so one failure does not stop the next. If any enabled check
 * finishes without throwing, the check time is saved to the tasks-runned record, and the finally
 * block releases the task lock and the LockManager locks. Subclasses change when a pass is due by
 * overriding needsCheck.
 */
package components.agent.schedulers.tasks;

import components.agent.backend.AgentBackendService;
import components.agent.interfaces.IAgentHandlers;
import components.agent.manager.AgentManager;
import components.agent.update.SystemUpdater;
import components.base.log.LogManager;
import components.base.version.UpdateRequest;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.LockManager;

import java.sql.Timestamp;
import java.util.Date;

public class UpdateCheck extends Task {

    public UpdateCheck(String id) {
        super(id);
        // The scheduling interval comes from the system config's update check setting; a subclass
        // may replace it after calling this constructor.
        setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getUpdateCheckIntervalConfig());
    }
    
    @Override
    public synchronized boolean isEnabled() {
        return AgentManager.getInstance().getConfigHandler(this.id).getUpdateConfig().isAutoUpdateEnabled();
    }

    @Override
    public boolean runTask() {
        try {
            boolean updated = false;
            // tryLock does not wait: if another run of this task holds the lock, this run is
            // skipped and still reports success.
            if (!this.getTaskLock().tryLock()) {
                return true;
            }
            if (!this.needsCheck()) {
                return true;
            }
            // The enabled flag is read again at run time, not only when the scheduler calls
            // isEnabled.
            if (!AgentManager.getInstance().getConfigHandler(this.id).getUpdateConfig().isAutoUpdateEnabled()) {
                return true;
            }

            // Takes the track, upstream, downstream, local agent, SNMP and scan locks in this
            // order before any update work; the finally block frees each of them.
            LockManager.getInstance().getTrackTaskLock();
            LockManager.getInstance().getUpstreamTaskLock();
            LockManager.getInstance().getDownstreamTaskLock();
            LockManager.getInstance().getLocalAgentLock();
            LockManager.getInstance().getSnmpLock();
            LockManager.getInstance().getScanLock();

            IAgentHandlers handler = AgentManager.getInstance().getAgentHandlerHolder(this.id);

            if (AgentManager.getInstance().getConfigHandler(this.id).getUpdateConfig().isAutoKeyUpdate()) {
                try {
                    LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available License Key Update");
                    SystemUpdater updater = new SystemUpdater();
                    UpdateRequest result = updater.checkForKeyUpdate(handler, true);
                    // The key update is downloaded only when the check reports it both available
                    // and usable.
                    if (result.updateAvailable && result.updateUseable) {
                        updater.getKeyUpdate(handler, result);
                    }
                    // Set once the check returns without throwing, whether or not an update was
                    // downloaded.
                    updated = true;
                } catch (Exception ex) {
                    AgentErrorHandler.handleException(ex);
                }
            }

            if (AgentManager.getInstance().getConfigHandler(this.id).getUpdateConfig().isAutoModelUpdate()) {
                try {
                    LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available Model Update");
                    SystemUpdater updater = new SystemUpdater();
                    UpdateRequest result = updater.checkForModelUpdate(handler, true);
                    if (result.updateAvailable && result.updateUseable) {
                        // The model update is given the temp path from the handler's own system
                        // config.
                        updater.getModelUpdate(handler, result, handler.getConfigHandler().getSystemConfig().getTempPath());
                    }
                    updated = true;
                } catch (Exception ex) {
                    AgentErrorHandler.handleException(ex);
                }
            }

            if (AgentManager.getInstance().getConfigHandler(this.id).getUpdateConfig().isAutoAgentUpdate()) {
                try {
                    LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available Agent Update");
                    SystemUpdater updater = new SystemUpdater();

                    UpdateRequest result = updater.checkForUpdatePackage(handler, true);
                    // productType 1 with a usable update goes to getAgentUpdate; productType 98
                    // goes to getJREUpdate when it is available, without the usable flag.
                    if (result.updateAvailable && result.updateUseable && result.productType == 1) {
                        updater.getAgentUpdate(handler, result);
                    } else if (result.updateAvailable && result.productType == 98) {
                        updater.getJREUpdate(handler, result, AgentBackendService.getInstance());
                    }
                    updated = true;
                } catch (Exception ex) {
                    AgentErrorHandler.handleException(ex);
                }
            }
            
            // The last-check time is recorded only if at least one enabled check finished without
            // an exception; UpdateReCheck reads this value to decide whether to run again.
            if (updated) {
                AgentManager.getInstance().getConfigHandler(this.id).getTasksRunned().setLastUpdateCheck(new Timestamp((new Date()).getTime()));
                AgentManager.getInstance().getConfigHandler(this.id).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getConfigPath(), true, true);
            }

            return true;
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        } finally {
            if (this.getTaskLock().isHeldByCurrentThread()) {
                this.getTaskLock().unlock();
            }
            LockManager.getInstance().freeUpstreamTaskLock();
            LockManager.getInstance().freeDownstreamTaskLock();
            LockManager.getInstance().freeLocalAgentLock();
            LockManager.getInstance().freeSnmpLock();
            LockManager.getInstance().freeScanLock();
            LockManager.getInstance().freeTrackTaskLock();
        }
        return true;
    }

    protected boolean needsCheck() {
        return true;
    }

}
