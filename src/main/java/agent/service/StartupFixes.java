/*
 * Applies one-time upgrades at agent startup to the stored configuration, template definitions and
 * device definition files. init copies each config's version number into static fields. The
 * version-gated fixers compare against that snapshot rather than the live version, so init must
 * run before them. Most fixes read a config object from the handler, rewrite values that match old
 * defaults or are missing, and save that config to the system config path. fixTemplates instead
 * takes its paths from ConfigManager's current config, and fixDefinitions deletes specific device
 * definition files.
 */
package agent.service;

import components.agent.interfaces.IConfigHandler;
import components.agent.manager.ConfigManager;
import components.base.error.ErrorHandler;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.scheduler.TaskIntervalConfig;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.HTMLTable;
import components.core.configuration.BackupConfig;
import components.core.configuration.EventConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SyncConfig;
import components.core.device.TonerThresholdValue;
import components.core.device.enums.ThresholdTypes;

import java.io.File;
import java.util.Iterator;

/**
 * Holds only static members, so callers use it without an instance, and every fixer shares the
 * version fields below.
 */
public class StartupFixes {

    /**
     * Version snapshots taken by init; all stay 0 until init runs. Comparing against these instead
     * of the live version means a version written by one step does not stop later steps in the
     * same run.
     */
    public static int systemConfigVersion;
    public static int notificationConfigVersion;
    public static int eventConfigVersion;
    public static int networkConfigVersion;
    public static int syncConfigVersion;
    public static int snmpConfigVersion;

    /**
     * init ver fields
     *
     * @param configHandler
     */
    public static void init(IConfigHandler configHandler) {
        // All six configs must be present here, because getVersion is called on each one without a
        // null check.
        systemConfigVersion = configHandler.getSystemConfig().getVersion();
        notificationConfigVersion = configHandler.getNotificationConfig().getVersion();
        eventConfigVersion = configHandler.getEventConfig().getVersion();
        networkConfigVersion = configHandler.getNetworkConfig().getVersion();
        syncConfigVersion = configHandler.getSyncConfig().getVersion();
        snmpConfigVersion = configHandler.getSnmpConfig().getVersion();
    }

    /**
     * Fix the proxy server settings: If they are only set in the Sync-Config, copy them into the Network-Config.
     *
     * @param configHandler ConfigHandler
     * @throws Exception
     */
    public static void fixProxySettings(IConfigHandler configHandler) throws Exception {
        SyncConfig syncConfig = configHandler.getSyncConfig();
        NetworkConfig networkConfig = configHandler.getNetworkConfig();
        // Copies only when the sync config has a proxy host and the network config has none, so an
        // existing network proxy is never overwritten. Port, user and password travel with the
        // host. Example: sync host set and network host empty means all four values are copied and
        // saved; if both hosts are set, nothing happens.
        if (!StringUtils.isNullOrEmpty(syncConfig.getProxyServer()) && StringUtils.isNullOrEmpty(networkConfig.getProxyServer())) {
            networkConfig.setProxyServer(syncConfig.getProxyServer());
            networkConfig.setProxyPort(syncConfig.getProxyPort());
            networkConfig.setProxyUser(syncConfig.getProxyUser());
            networkConfig.setProxyPassword(syncConfig.getProxyPassword());
            // The save happens only when something was copied, so a normal start writes nothing.
            networkConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
        }
    }

    /**
     * Fix the order interval: if the interval unit is 1 and the interval is greater than 1, the interval is reset to 1.
     *
     * @param configHandler ConfigHandler
     * @throws Exception
     */
    public static void fixIntervalSettings(IConfigHandler configHandler) throws Exception {
        NotificationConfig notificationConfig = configHandler.getNotificationConfig();
        // Example: unit 1 with interval 3 becomes interval 1 and is saved; unit 1 with interval 1,
        // or any other unit, is left untouched.
        if (notificationConfig.getSuppliesOrderIntervalConfig().intervalUnit == 1 && notificationConfig.getSuppliesOrderIntervalConfig().interval > 1) {
            notificationConfig.getSuppliesOrderIntervalConfig().interval = 1;
            notificationConfig.save(configHandler.getSystemConfig().getConfigPath(), true, true);
        }
    }

    /**
     * Sets the backup UNC path from the backup path if it is empty or still points to the agent's fixed directory.
     *
     * @param configHandler The config handler with backup config to verify.
     * @throws Exception If something goes wrong.
     */
    public static void fixBackupUNCPath(IConfigHandler configHandler) throws Exception {
        BackupConfig backupConfig = configHandler.getBackupConfig();
        if (StringUtils.isNullOrEmpty(backupConfig.getBackupUncPath())) {
            // Use backupPath as the source for the UNC path.
            backupConfig.setBackupUncPath("FILE:///" + configHandler.getSystemConfig().getBackupPath().replace("\\", "/"));
            // Each branch saves on its own, so a UNC path that is already set and not below the
            // agent directory causes no write.
            backupConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
        } else if (backupConfig.getBackupUncPath().contains("/agents/" + configHandler.getAgentId())) {
            // A fixed path below the agent directory is replaced by the backup path.
            backupConfig.setBackupUncPath("FILE:///" + configHandler.getSystemConfig().getBackupPath().replace("\\", "/"));
            backupConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
        }
    }

    /**
     * Raises the old default of 7 not accessible days to 14.
     *
     * @param configHandler The config handler with event config to verify.
     * @throws Exception If something goes wrong.
     */
    public static void fixEventSettings(IConfigHandler configHandler) throws Exception {
        EventConfig eventConfig = configHandler.getEventConfig();
        // A missing event config is skipped. Only the exact value 7 is raised; any other value
        // stays as it is.
        if (eventConfig != null) {
            if (eventConfig.getNotAccessibleDays() == 7) {
                eventConfig.setNotAccessibleDays(14);
                eventConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }
        }
    }

    /**
     * The selectable values of some thresholds have changed.
     *
     * @param configHandler
     * @throws Exception
     */
    public static void fixThresholdSettings(IConfigHandler configHandler) throws Exception {
        NotificationConfig notificationConfig = configHandler.getNotificationConfig();
        if (notificationConfig != null) {
            boolean changed = false;
            // Runs only while the snapshot from init is below 1. After a run that marks a change,
            // the version becomes 1, so later starts skip the loop.
            if (notificationConfigVersion < 1) {
                // Old and new selectable values per threshold type, where each High value is
                // rewritten to its Low counterpart. For order packs, both 5 and 30 map to 15.
                final int changeRequestThresholdLow = 3;
                final int changeRequestThresholdHigh = 5;
                final int orderThresholdLow = 15;
                final int orderThresholdHigh = 5;
                final int orderPackThresholdLow = 15;
                final int orderPackThresholdHigh30 = 30;
                final int orderPackThresholdHigh5 = 5;

                TonerThresholdValue tonerThreshold;
                // The list is walked with a raw Iterator, so each element is cast to
                // TonerThresholdValue.
                for (Iterator iterator = notificationConfig.getTonerThresholdValues().iterator();
                        iterator.hasNext(); ) {
                    tonerThreshold = (TonerThresholdValue) iterator.next();
                    // Threshold types other than the three handled below fall through to default
                    // and are left alone.
                    switch (ThresholdTypes.get(tonerThreshold.thresholdType)) {
                        case changeRequest:
                            // Example: a change-request threshold of 5 becomes 3. The second check
                            // then also matches 3, so a value already at 3, or just set to 3,
                            // refreshes its timestamp and marks the config as changed.
                            if (tonerThreshold.opcThreshold == changeRequestThresholdHigh) {
                                tonerThreshold.opcThreshold = changeRequestThresholdLow;
                                changed = true;
                                tonerThreshold.updateTimestamp();
                            }
                            if (tonerThreshold.opcThreshold == changeRequestThresholdLow) {
                                changed = true;
                                tonerThreshold.updateTimestamp();
                            }
                            break;
                        case supplyOrder:
                            // A supply-order threshold of 5 becomes 15, and a value already at 15
                            // is also counted as changed and gets a new timestamp.
                            if (tonerThreshold.opcThreshold == orderThresholdHigh) {
                                tonerThreshold.opcThreshold = orderThresholdLow;
                                changed = true;
                                tonerThreshold.updateTimestamp();
                            }
                            if (tonerThreshold.opcThreshold == orderThresholdLow) {
                                changed = true;
                                tonerThreshold.updateTimestamp();
                            }
                            break;
                        case supplyOrderPack:
                            // Here only 5 and 30 are rewritten to 15; unlike the two cases above,
                            // a value already at 15 is not touched.
                            if (tonerThreshold.opcThreshold == orderPackThresholdHigh5) {
                                tonerThreshold.opcThreshold = orderPackThresholdLow;
                                changed = true;
                                tonerThreshold.updateTimestamp();
                            }
                            if (tonerThreshold.opcThreshold == orderPackThresholdHigh30) {
                                tonerThreshold.opcThreshold = orderPackThresholdLow;
                                changed = true;
                                tonerThreshold.updateTimestamp();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // The version is raised to 1 only when at least one threshold matched. Otherwise
            // nothing is saved, and the loop runs again on the next start.
            if (changed) {
                notificationConfig.setVersion(1);
                notificationConfig.save(configHandler.getSystemConfig().getConfigPath(), true, true);
            }
        }
    }

    /**
     * Upgrades the sync config in version steps checked against the snapshot from init, then turns
     * on interval sync if no sync trigger is enabled. A missing sync config is skipped.
     */
    public static void fixSyncSettings(IConfigHandler configHandler) throws Exception {
        SyncConfig syncConfig = configHandler.getSyncConfig();
        if (syncConfig != null) {
            // Example: snapshot 0 with limit 256 gives limit 1024, version 3 and a save. The
            // version 4 step below then raises that same 1024 to 8192.
            if (syncConfigVersion < 3) {
                //Up size the post sync speed limit default from 256 to 1024.
                if (syncConfig.getSyncPostSpeedLimit() == 256) {
                    syncConfig.setSyncPostSpeedLimit(1024);
                }
                syncConfig.setVersion(3);
                syncConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }

            // Without pull sync and with an old version, set version 2.
            if (!syncConfig.isUsePullSync() && syncConfigVersion < 2) {
                syncConfig.setVersion(2);
                syncConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }

            //Up size the post sync speed limit from the old defaults 256 or 1024 to 8192.
            if (syncConfigVersion < 4) {
                // Both 256 and 1024 count as old defaults; any other value, such as 2048, is kept.
                if (syncConfig.getSyncPostSpeedLimit() == 256 || syncConfig.getSyncPostSpeedLimit() == 1024) {
                    syncConfig.setSyncPostSpeedLimit(8192);
                }
                syncConfig.setVersion(4);
                syncConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }

            // Enable interval sync and sync after counter update if both are disabled.
            if (!syncConfig.isSyncIntervalEnabled() && !syncConfig.isSyncAfterVBMCounterUpdate()) {
                syncConfig.setSyncIntervalEnabled(true);
                syncConfig.setSyncAfterVBMCounterUpdate(true);

                TaskIntervalConfig syncInterval = syncConfig.getSyncIntervalConfig();
                // Values are assigned in place on the interval object returned by the sync config,
                // before the save below. setHour(1, true) comes after setHours(false), so the
                // single hour is set last.
                syncInterval.intervalUnit = 2;
                syncInterval.interval = 1;
                syncInterval.runMinute = 0;
                syncInterval.setDays(true);
                syncInterval.setHours(false);
                syncInterval.setHour(1, true);

                syncConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }
        }
    }

    /**
     * Upgrades the system config step by step up to version 4 and sets the new defaults.
     *
     * @param configHandler The config handler with system config to verify.
     * @throws Exception If something goes wrong.
     */
    public static void fixSystemConfig(IConfigHandler configHandler) throws Exception {
        // Each version step has its own try block, so a failure in one step goes to ErrorHandler
        // and the following steps still run.
        try {
            if (systemConfigVersion < 1) {
                // Deletes files matching memoryusage*.* in the log folder before version 1 is
                // recorded.
                FileUtils.deletWildcard(configHandler.getSystemConfig().getLogFilesPath(), "memoryusage*.*");
                configHandler.getSystemConfig().setVersion(1);
                configHandler.getSystemConfig().save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }
        try {
            // Only the version number changes in this step.
            if (systemConfigVersion < 2) {
                configHandler.getSystemConfig().setVersion(2);
                configHandler.getSystemConfig().save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }
        try {
            if (systemConfigVersion < 3) {
                configHandler.getSystemConfig().setVersion(3);
                // History days move from 730 to 1095 here and from 1095 to 1825 in step 4. Both
                // steps test the live value, so a snapshot below 3 with 730 days ends at 1825
                // after one call.
                if (configHandler.getSystemConfig().getHistoryDays() == 730) {
                    configHandler.getSystemConfig().setHistoryDays(1095);
                }
                configHandler.getSystemConfig().save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }
        try {
            if (systemConfigVersion < 4) {
                configHandler.getSystemConfig().setVersion(4);
                if (configHandler.getSystemConfig().getHistoryDays() == 1095) {
                    configHandler.getSystemConfig().setHistoryDays(1825);
                }
                configHandler.getSystemConfig().save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }
    }

    /**
     * Some settings have changed.
     *
     * @param configHandler The config handler with snmp and network config to verify.
     * @throws Exception If something goes wrong.
     */
    public static void fixSnmpSettings(IConfigHandler configHandler) throws Exception {
        // The SNMP config must be present because it is used without a null check; the network
        // config may be null.
        SnmpConfig snmpConfig = configHandler.getSnmpConfig();
        NetworkConfig networkConfig = configHandler.getNetworkConfig();
        boolean doSave = false;

        // These are caps: an increase above 50 becomes 50, and a ceiling above 70 becomes 70.
        // Example: an increase of 80 becomes 50, while 40 is kept.
        if (snmpConfig.getSupplyChangeIncrease() > 50) {
            snmpConfig.setSupplyChangeIncrease(50);
            doSave = true;
        }
        if (snmpConfig.getSupplyChangeCeiling() > 70) {
            snmpConfig.setSupplyChangeCeiling(70);
            doSave = true;
        }

        // A minimum level of 0 is replaced by 30.
        if (snmpConfig.getSupplyChangeMinLevel() == 0) {
            snmpConfig.setSupplyChangeMinLevel(30);
            doSave = true;
        }

        // Both 2 and 4 become 5. Once 2 is changed, the following check sees 5 and does not match.
        if (snmpConfig.getMinEstimatedDaysLevel() == 2) {
            snmpConfig.setMinEstimatedDaysLevel(5);
            doSave = true;
        }
        if (snmpConfig.getMinEstimatedDaysLevel() == 4) {
            snmpConfig.setMinEstimatedDaysLevel(5);
            doSave = true;
        }

        // Exactly 10 for the maximum increase or decrease becomes 20; other values stay.
        if (snmpConfig.getSupplyMaxIncrease() == 10) {
            snmpConfig.setSupplyMaxIncrease(20);
            doSave = true;
        }
        if (snmpConfig.getSupplyMaxDecrease() == 10) {
            snmpConfig.setSupplyMaxDecrease(20);
            doSave = true;
        }

        // All the value fixes above share one save, done only if at least one of them changed
        // something.
        if (doSave) {
            snmpConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
        }

        // Switching off forced IP also sets disabled name resolution on the SNMP config, and each
        // of the two configs is saved separately.
        if (networkConfig != null && networkConfig.isForceIp()) {
            networkConfig.setForceIp(false);
            networkConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
            snmpConfig.setDisableNameResulution(true);
            snmpConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
        }

        try {
            // Kept in its own try block, so a failure goes to ErrorHandler instead of propagating.
            // This save passes true as its third argument, unlike the other SNMP saves.
            if (snmpConfigVersion < 1) {
                configHandler.getSnmpConfig().setVersion(1);
                if (configHandler.getSnmpConfig().isSkipSuppliesOnOpenCover()) {
                    configHandler.getSnmpConfig().setSkipSuppliesOnOpenCover(true);
                }
                configHandler.getSnmpConfig().save(configHandler.getSystemConfig().getConfigPath(), true, true);
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }
    }

    /**
     * Templates without a template version get version "1.0" and their id fields the String type, then they are saved again.
     *
     * @throws java.lang.Exception
     */
    public static void fixTemplates() throws Exception {
        // Body-table template names; each is loaded from <templatePath>/bodyTables/<name>.xml and
        // written back to the same path.
        String[] definitionFiles = {"Clearing", "ContingentDevice", "ContingentGlobal", "Counter", "SuppliesChange",
            "SuppliesChangeRequest", "SuppliesLevel", "SuppliesOrder", "SuppliesOrdered"};
        HTMLTable table;
        for (String filename : definitionFiles) {
            // The path comes from ConfigManager's current config, not from a handler argument, so
            // that config must be loaded before this is called.
            table = HTMLTable
                    .loadDefinition(ConfigManager.getCurrentConfig().getSystemConfig().getTemplatePath() + "/bodyTables/" + filename + ".xml");
            //fix field types of templates without a version
            if (StringUtils.isNullOrEmpty(table.getTplVersion())) {
                // The version check makes this a one-time change per file: once 1.0 is written,
                // later starts skip the file.
                table.setTplVersion("1.0");
                // The field list is raw, so each entry is cast to RenderField. Source names are
                // compared ignoring case, so DeviceID matches deviceId.
                for (Object field : table.getFieldList()) {
                    if (((RenderField) field).getSourceField().equalsIgnoreCase("deviceId")) {
                        ((RenderField) field).setType(FieldTypes.String);
                    }
                    if (((RenderField) field).getSourceField().equalsIgnoreCase("groupId")) {
                        ((RenderField) field).setType(FieldTypes.String);
                    }
                    if (((RenderField) field).getSourceField().equalsIgnoreCase("partId")) {
                        ((RenderField) field).setType(FieldTypes.String);
                    }
                    if (((RenderField) field).getSourceField().equalsIgnoreCase("tonerId")) {
                        ((RenderField) field).setType(FieldTypes.String);
                    }
                    if (((RenderField) field).getSourceField().equalsIgnoreCase("contactId")) {
                        ((RenderField) field).setType(FieldTypes.String);
                    }
                }
                // Files that already carry a version are never saved again.
                table.saveDefinition(
                        ConfigManager.getCurrentConfig().getSystemConfig().getTemplatePath() + "/bodyTables/" + filename + ".xml");
            }
        }
        // The CSV templates form a different list from the body tables and get the same treatment
        // under <templatePath>/csvFiles.
        definitionFiles = new String[]{"Alert", "Clearing", "ContingentDevice", "ContingentGlobal", "Counter", "CounterHistory",
                "SuppliesChange", "SuppliesLevel", "SuppliesOrder", "TonerChangeHistory", "TonerOrderHistory"};
        CSVFile csvFile;
        for (String filename : definitionFiles) {
            csvFile = CSVFile
                    .loadDefinition(ConfigManager.getCurrentConfig().getSystemConfig().getTemplatePath() + "/csvFiles/" + filename + ".xml");
            //fix field types of templates without a version
            if (StringUtils.isNullOrEmpty(csvFile.getTplVersion())) {
                csvFile.setTplVersion("1.0");
                // Same five id source fields as above: deviceId, groupId, partId, tonerId and
                // contactId are switched to the String type.
                for (Object field : csvFile.getFieldList()) {
                    if (((RenderField) field).getSourceField().equalsIgnoreCase("deviceId")) {
                        ((RenderField) field).setType(FieldTypes.String);
                    }
                    if (((RenderField) field).getSourceField().equalsIgnoreCase("groupId")) {
                        ((RenderField) field).setType(FieldTypes.String);
                    }
                    if (((RenderField) field).getSourceField().equalsIgnoreCase("partId")) {
                        ((RenderField) field).setType(FieldTypes.String);
                    }
                    if (((RenderField) field).getSourceField().equalsIgnoreCase("tonerId")) {
                        ((RenderField) field).setType(FieldTypes.String);
                    }
                    if (((RenderField) field).getSourceField().equalsIgnoreCase("contactId")) {
                        ((RenderField) field).setType(FieldTypes.String);
                    }
                }
                csvFile.saveDefinition(
                        ConfigManager.getCurrentConfig().getSystemConfig().getTemplatePath() + "/csvFiles/" + filename + ".xml");
            }
        }
    }

    /**
     * Definition workarounds for different OS and vendors...
     *
     * @param configHandler
     */
    public static void fixDefinitions(IConfigHandler configHandler) {
        File file;
        // The DEVELOP definition is removed only on Unix systems, while the TOSHIBA one below is
        // removed on every OS.
        if (RuntimeUtils.getInstance().isUnix()) {
            file = new File(configHandler.getSystemConfig().getDeviceDefinitionPath() + "/DEVELOP/INEO+ 284e.scmf");
            if (file.exists()) {
                // The boolean result of delete is not checked, and the method declares no
                // exceptions.
                file.delete();
            }
        }
        // The file name has a space before .scmf, so only a file with exactly that name matches.
        file = new File(configHandler.getSystemConfig().getDeviceDefinitionPath() + "/TOSHIBA/E-STUDIO347CS .scmf");
        if (file.exists()) {
            file.delete();
        }
    }
}
