/*
 * Runs a periodic backup for the agent whose id is passed to the constructor, at the interval set
 * in that agent's backup config. Each run takes the task lock and creates a fresh temporary
 * directory under the configured temp path. It passes that directory and the backup config to
 * AgentBackup, then deletes the directory.
 */
package components.agent.schedulers.tasks;

import components.agent.backup.AgentBackup;
import components.agent.manager.AgentManager;
import components.base.utils.PathUtils;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;

import java.nio.file.Files;
import java.nio.file.Paths;

public class AutoBackup extends Task {

    public AutoBackup(String agentId) {
        super(agentId);
        setExecuteOnStale(true);
        setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).
                    getBackupConfig().getAutoBackupIntervalConfig());
    }

    @Override
    public synchronized boolean isEnabled() {
        // A backup interval of 0 switches the task off, and any other value enables it.
        if (AgentManager.getInstance().getConfigHandler(this.id).getBackupConfig().getBackupInterval() == 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean runTask() {
        //CHECKSTYLE IGNORE LineLength FOR NEXT 2 LINES
        //insure exclusively access to tables used during task execution. Specific locks in used task.
        try {
            // If another run already holds the lock, this run is skipped and returns true, as a
            // normal run does.
            if (!this.getTaskLock().tryLock()) {
                return true;
            }
            
            // The interval is read again here because the config can change between the isEnabled
            // check and this run.
            if (AgentManager.getInstance().getConfigHandler(this.id).getBackupConfig().
                    getBackupInterval()
                    != 0) {
                String tempDir = Files.createTempDirectory(Paths.get(
                        AgentManager.getInstance().getConfigHandler(this.id).
                        getSystemConfig().getTempPath()), "backupdata").
                        toAbsolutePath().toString();
        
                new AgentBackup(AgentManager.getInstance().getConfigHandler(this.id).getBackupConfig(), tempDir).
                    runBackup(AgentManager.getInstance().getAgentHandlerHolder(this.id));

                // Removes the temporary directory after runBackup returns.
                PathUtils.delete(tempDir, true);
            }
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
            // Errors go to the error handler, and the task still returns true, unlike
            // ContingentClearing and CounterClearing, which return false.
            return true;
        } finally {
            // Unlocks only if this thread took the lock, so a skipped run never releases a lock
            // held by another run.
            if (this.getTaskLock().isHeldByCurrentThread()) {
                this.getTaskLock().unlock();
            }
        }
        return true;
    }

}
