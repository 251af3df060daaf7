/*
 * Removes one agent's aged data: sent notifications, rows in the counters, tonerlevels, alerts and
 * objectchanges tables, old scan, service and watchdog log files, rotated snmp logs, scan results
 * and backup directories. runTask runs the six cleaners in a fixed order under the task lock,
 * while runCleaner runs one of them by name without taking that lock. Each cleaner catches and
 * reports its own exceptions, so a failure in one does not stop the ones after it. Age cut-offs
 * come from Calendar arithmetic on the current time, and the file cleaners compare them with each
 * file's last-modified time.
 */
package components.agent.schedulers.tasks;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.QueueManager;
import components.base.log.LogManager;
import components.base.mapper.DateAdapter;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.notifications.AgentNotificationBase;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GarbageCollector extends Task {

    public GarbageCollector(String taskId) {
        super(taskId);

        setExecuteOnStale(true);

        // The run interval comes from the system config of the agent this task belongs to, looked
        // up by the task id.
        setTaskIntervalConfig(
                AgentManager.getInstance().getConfigHandler(id)
                        .getSystemConfig().getGarbageCollectorIntervalConfig());
    }

    @Override
    public boolean runTask() {
        try {
            // When another run already holds the lock, this run is skipped and still reports
            // success rather than failure.
            if (!getTaskLock().tryLock())
                return true;


            // Because every cleaner catches its own exceptions, the catch below returns false only
            // for exceptions raised outside them, such as from the lock calls.
            notificationsCleaner();
            historyCleaner();
            logFileCleaner();
            scanCleaner();
            backupCleaner();
            changesCleaner();


            return true;
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
            return false;
        } finally {
            // The check is needed because tryLock may have failed, and only the thread that holds
            // the lock may release it.
            if (getTaskLock().isHeldByCurrentThread()) {
                getTaskLock().unlock();
            }
        }
    }

    /**
     * Dispatches on the exact private method name; an unknown name does nothing, and a null name
     * throws NullPointerException from the String switch.
     */
    public void runCleaner(String cleaner) {
        switch (cleaner) {
            case "notificationsCleaner":
                notificationsCleaner();
                break;
            case "historyCleaner":
                historyCleaner();
                break;
            case "changesCleaner":
                changesCleaner();
                break;
            case "logFileCleaner":
                logFileCleaner();
                break;
            case "scanCleaner":
                scanCleaner();
                break;
            case "backupCleaner":
                backupCleaner();
                break;
        }
    }

    /**
     * Cleans sent notifications older than the configured number of keep days
     */
    private void notificationsCleaner() {

        try {
            LogManager.logger.getLog().info("Running Notification Clean");

            Calendar cal = Calendar.getInstance();
            // The cut-off is now minus the configured keep days; with 30 days, a run on 31 March
            // at 10:00 gives 1 March at 10:00.
            cal.add(Calendar.DAY_OF_YEAR, -1 * AgentManager.getInstance()
                    .getConfigHandler(id).getNotificationConfig()
                    .getKeepNotificationsDays());

            // The raw List cast lets the store's result be iterated as AgentNotificationBase
            // without a compile error; the check happens per element at runtime.
            for (AgentNotificationBase notification : (List<AgentNotificationBase>) (List) AgentManager.getInstance().getStoreHandler(id).getSendNotifications()) {
                // Notifications with no sent date are kept, and only those sent strictly before
                // the cut-off are handed to the queue manager for cleaning.
                if (notification.sentDate != null && notification.sentDate.before(cal.getTime())) {
                    QueueManager.getInstance().clean(notification);
                }
            }

            LogManager.logger.getLog().info("Finished Notification Clean");

        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

    /**
     * Cleans the DB tables counters, tonerlevels and alerts
     */
    private void historyCleaner() {

        try {
            LogManager.logger.getLog().info("Running DB History Clean");

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -1 * AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getHistoryDays());
            IStoreHandler storeHandler = AgentManager.getInstance().getStoreHandler(id);
            DateAdapter dateAdapter = new DateAdapter();

            // A midnight time is appended to the marshalled cut-off date text, and the three
            // deletes below use <=, so rows stamped at or before that value are removed.
            String sqlDate = dateAdapter.marshal(cal.getTime()) + " 00:00:00";
            String sql = String.format("delete from counters where counterCheckDate <= '%s'",
                    sqlDate);
            storeHandler.getStore().execStatement(sql);

            sql = String.format("delete from tonerlevels where tonerLevelCheckDate <= '%s'",
                    sqlDate);
            storeHandler.getStore().execStatement(sql);

            sql = String.format("delete from alerts where alertRealTime <= '%s'",
                    sqlDate);
            storeHandler.getStore().execStatement(sql);



            // After the deletions, the full current print device list is written back through the
            // store handler; an exception in any earlier step skips this and the clear below.
            AgentManager.getInstance().getStoreHandler(id).persistDevicesFull(AgentManager.getInstance().getDeviceHandler(id).getPrintDevices());

            LogManager.logger.getLog().info("Finished DB History Clean");

            AgentManager.getInstance().getAgentHandlerHolder(id).clearStoreHandler();
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

    /**
     * Cleans the DB table objectchanges
     */
    private void changesCleaner() {

        try {
            LogManager.logger.getLog().info("Running DB ObjectChanges Clean");

            Calendar cal = Calendar.getInstance();
            // The cut-off is fixed at one month and is not read from config; Calendar clamps the
            // day, so a run on 31 March gives 28 or 29 February.
            cal.add(Calendar.MONTH, -1);
            IStoreHandler storeHandler = AgentManager.getInstance().getStoreHandler(id);
            DateAdapter dateAdapter = new DateAdapter();

            String sqlDate = dateAdapter.marshal(cal.getTime()) + " 00:00:00";
            String sql = String.format("delete from objectchanges where recordTimestamp <= '%s'",
                    sqlDate);
            storeHandler.getStore().execStatement(sql);

            LogManager.logger.getLog().info("Finished DB ObjectChanges Clean");
            AgentManager.getInstance().getAgentHandlerHolder(id).clearStoreHandler();
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

    /**
     * Cleans the logfiles in general
     */
    private void logFileCleaner() {

        try {
            LogManager.logger.getLog().info("Running Logfile Clean");
            // One Calendar is shared by all three rules below; the filters read it while each
            // listFiles call runs, so it must be adjusted before the next listing.
            final Calendar cal = Calendar.getInstance();

            // Scan log rule (older than one month)
            cal.add(Calendar.MONTH, -1);
            File logPath = new File(AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getLogFilesPath());
            // If the path is not a readable directory, listFiles returns null and the loop below
            // throws; the catch reports it and the remaining rules are skipped.
            File[] logFileList = logPath.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return false;
                    }
                    // The name fragment is matched against the whole absolute path, not only the
                    // file name.
                    if (file.isFile() && file.getAbsolutePath().contains("scanlog_")) {
                        Calendar fileCal = Calendar.getInstance();
                        fileCal.setTime(new Date(file.lastModified()));

                        // True when the file was last modified before the cut-off, that is, more
                        // than a month ago.
                        if (cal.after(fileCal)) {
                            return true;
                        }

                    }
                    return false;
                }
            });
            for (File logFile : logFileList) {
                if (logFile.isFile())
                    FileUtils.delete(logFile);
            }

            // Rotated snmp log files rule (regardless of age)
            logFileList = logPath.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return false;
                    }
                    // Matches a path ending in snmplog, one digit and one to four digits, e.g.
                    // ".../snmplog.1.20"; "snmplog.1" or "snmplog.12.3" do not match.
                    if (file.isFile() && file.getAbsolutePath().matches(".*snmplog\\.\\d\\.\\d{1,4}")) return true;
                    return false;
                }
            });

            for (File logFile : logFileList) {
                if (logFile.isFile()) FileUtils.delete(logFile);
            }

            // Services and Watchdog log rule
            cal.add(Calendar.MONTH, 1);
            // Together with the preceding plus one month, this makes the cut-off about seven days
            // before now; a run on 15 April gives 8 April.
            cal.add(Calendar.DAY_OF_YEAR, -7);
            logFileList = logPath.listFiles(new FileFilter() {
                                                @Override
                                                public boolean accept(File file) {
                                                    if (file.isDirectory()) {
                                                        return false;
                                                    }
                                                    // Only files whose path contains one of these six
                                                    // fragments are checked against the seven-day
                                                    // cut-off.
                                                    if (file.isFile() && (file.getAbsolutePath().contains("scService")
                                                            || file.getAbsolutePath().contains("fdService")
                                                            || file.getAbsolutePath().contains("iq4dService")
                                                            || file.getAbsolutePath().contains("scWatchdog")
                                                            || file.getAbsolutePath().contains("fdWatchdog")
                                                            || file.getAbsolutePath().contains("iq4dWatchdog"))) {
                                                        Calendar fileCal = Calendar.getInstance();
                                                        fileCal.setTime(new Date(file.lastModified()));

                                                        if (cal.after(fileCal)) {
                                                            return true;
                                                        }

                                                    }
                                                    return false;
                                                }
                                            }
            );
            for (File logFile : logFileList) {
                if (logFile.isFile())
                    FileUtils.delete(logFile);
            }

            LogManager.logger.getLog().info("Finished Logfile Clean");
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

    /**
     * Cleans the agent scanresult directory
     */
    private void scanCleaner() {

        try {
            LogManager.logger.getLog().info("Running Scan Result Clean");
            final Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -1);
            // Works like the scan log rule: netscan_ files under the device lists path are deleted
            // once they are more than a month old.
            File logPath = new File(AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getDeviceListsPath());
            File[] logFileList = logPath.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return false;
                    }
                    if (file.isFile() && file.getAbsolutePath().contains("netscan_")) {
                        Calendar fileCal = Calendar.getInstance();
                        fileCal.setTime(new Date(file.lastModified()));

                        if (cal.after(fileCal)) {
                            return true;
                        }

                    }
                    return false;
                }
            });
            for (File logFile : logFileList) {
                if (logFile.isFile())
                    FileUtils.delete(logFile);
            }

            LogManager.logger.getLog().info("Finished Scan Result Clean");
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

    /**
     * Cleans old Backup Directorys
     */
    private void backupCleaner() {

        try {
            LogManager.logger.getLog().info("Running Backup Clean");
            final Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -1);
            File baseDataPath = new File(AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getBaseDataPath());
            File[] logFileList = baseDataPath.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Only directories are taken here, and only when their path contains db_,
                    // config_ or agents_ and they were last modified more than a month ago.
                    if (file.isDirectory() && (file.getAbsolutePath().contains("db_") || file.getAbsolutePath().contains("config_") || file.getAbsolutePath().contains("agents_"))) {
                        Calendar fileCal = Calendar.getInstance();
                        fileCal.setTime(new Date(file.lastModified()));

                        if (cal.after(fileCal)) {
                            return true;
                        }

                    }
                    return false;
                }
            });
            for (File logFile : logFileList) {
                if (logFile.isDirectory()) PathUtils.delete(logFile.getAbsolutePath(), true);
            }

            LogManager.logger.getLog().info("Finished Backup Clean");
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

}
