/*
 * Runs device, supply, update and sync commands for one agent, identified by agentId, or queues
 * them when the process is the server site. runCmd is the single entry point. On a server site it
 * records a timestamped RemoteCommand in remoteCommands and returns a "requested" message;
 * otherwise it switches on the command and calls one worker, which returns a status string or
 * throws a LoggedException with a localized reason. runRemoteCommands later drains the queue in
 * priority order through runCmd. Device workers look up the device through this agent's
 * AgentManager handlers. Devices with extServiceTypes 5 are forwarded to or synced through
 * ThinAgentCore; the others are read over SNMP or a local agent under LockManager's SNMP and
 * local-agent locks, which finally blocks release.
 */
package components.agent.handler;

import components.agent.backend.AgentBackendService;
import components.agent.interfaces.IAgentHandlers;
import components.agent.manager.AgentManager;
import components.agent.sync.AgentSyncHandler;
import components.agent.thinagent.ThinAgentCore;
import components.agent.update.SystemUpdater;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.version.UpdateRequest;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.interfaces.CommandEnum;
import components.core.interfaces.ICommandHandler;
import components.core.localagent.LocalAgentCore;
import components.core.localagent.LocalAgentRequest;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;
import components.core.snmp.DeviceWalker;
import components.core.snmp.SnmpCore;
import components.core.sync.RemoteCommand;
import components.core.sync.RemoteCommandList;
import components.snmp.SnmpApiExceptions;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;

import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Holds the per-agent state that every method relies on: the pending command queue and the agent
 * id used to select handlers in AgentManager.
 */
public class CommandHandler implements ICommandHandler {

    /**
     * Commands that runCmd records on a server site and runRemoteCommands consumes; each entry is
     * removed after its run, whether it succeeded or failed.
     */
    private RemoteCommandList remoteCommands;

    /**
     * Key passed to every AgentManager handler lookup, so device, config, store and license access
     * all go to this agent's data.
     */
    protected String agentId;

    /**
     * Private, so instances come only from getNewInstance, which fills both fields.
     */
    private CommandHandler() {

    }

    /**
     * Returns a handler bound to agentId with an empty command queue; no agent lookup happens
     * here, so an unknown id only surfaces when a command runs.
     */
    public static ICommandHandler getNewInstance(String agentId) throws Exception {
        CommandHandler remoteCommandHandler = new CommandHandler();
        remoteCommandHandler.agentId = agentId;
        remoteCommandHandler.remoteCommands = new RemoteCommandList();
        return remoteCommandHandler;
    }

    @Override
    public synchronized RemoteCommandList getRemoteCommands() {
        return this.remoteCommands;
    }

    /**
     * Queues a command without a session id; runCmd uses this on the server site.
     */
    public void addRemoteCommand(CommandEnum remoteCmd, String deviceId, String tonerId, String stringValue) {
        RemoteCommand remoteCommand = createRemoteCommand(remoteCmd, deviceId, tonerId, stringValue);

        this.remoteCommands.add(remoteCommand);
    }

    /**
     * Stamps the command with the current wall-clock time in milliseconds, from new
     * Date().getTime() wrapped in a java.sql.Timestamp; sessionId is not assigned here.
     */
    private RemoteCommand createRemoteCommand(CommandEnum remoteCmd, String deviceId, String tonerId, String stringValue) {
        RemoteCommand remoteCommand = new RemoteCommand();
        Timestamp timeStamp = new Timestamp(new Date().getTime());
        remoteCommand.recordTimestamp = timeStamp;
        remoteCommand.deviceId = deviceId;
        remoteCommand.tonerId = tonerId;
        remoteCommand.stringValue = stringValue;
        remoteCommand.remoteCmd = remoteCmd;
        return remoteCommand;
    }

    /**
     * Same as the four-argument form but also sets sessionId, which updateDevice and
     * updateDeviceFull use so that the forwarded command keeps the caller's session.
     */
    private RemoteCommand createRemoteCommand(CommandEnum remoteCmd, String deviceId, String tonerId, String stringValue, String sessionId) {
        RemoteCommand remoteCommand = new RemoteCommand();
        Timestamp timeStamp = new Timestamp(new Date().getTime());
        remoteCommand.recordTimestamp = timeStamp;
        remoteCommand.deviceId = deviceId;
        remoteCommand.tonerId = tonerId;
        remoteCommand.stringValue = stringValue;
        remoteCommand.sessionId = sessionId;
        remoteCommand.remoteCmd = remoteCmd;
        return remoteCommand;
    }

    @Override
    public String runCmd(CommandEnum cmd, String deviceId, String tonerId, String stringValue) throws Exception {
        // Form without a session; runRemoteCommands calls this one, so queued commands run with a
        // null session id.
        return runCmd(cmd, deviceId, tonerId, stringValue, null);
    }

    @Override
    public String runCmd(CommandEnum cmd, String deviceId, String tonerId, String stringValue, String sessionId) throws Exception {
        String retVal = "";

        // On the server site nothing runs locally. The command is queued with deviceId, tonerId
        // and stringValue but without sessionId, and the caller gets the localized
        // remoteCmdRequested text instead of a result.
        if (AgentManager.getInstance().isServerSite()) {
            addRemoteCommand(cmd, deviceId, tonerId, stringValue);

            retVal = ThreadLocalizer.getRestLocalizer().remoteCmdRequested;
        } else {

            // Prefers the sync logger and falls back to the general log; both can be null, which
            // is why every log call in the switch is guarded.
            Logger logger = LogManager.logger.getLogSync();
            if (logger == null) {
                logger = LogManager.logger.getLog();
            }

            // Each case logs and then delegates to one worker, returning its string unchanged. For
            // example, OrderSupply with deviceId "12" and tonerId "3" calls orderSupply("12",
            // "3"). stringValue matters only for DoDeviceWalk, where it is the mail recipient, and
            // sessionId only for the two update cases.
            switch (cmd) {
                case DoDeviceWalk:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: doDeviceWalk(" + deviceId + ", " + stringValue + ")");
                    }
                    retVal = doDeviceWalk(deviceId, stringValue);
                    break;
                case UpdateDevice:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: updateDevice(" + deviceId + ")");
                    }
                    retVal = updateDevice(deviceId, sessionId);
                    break;
                case UpdateDeviceFull:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: updateDeviceFull(" + deviceId + ")");
                    }
                    retVal = updateDeviceFull(deviceId, sessionId);
                    break;
                case AcceptIncLevels:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: acceptLevels(" + deviceId + ", " + tonerId + ")");
                    }
                    retVal = acceptLevels(deviceId, tonerId);
                    break;
                case ChangeSupply:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: changeSupply(" + deviceId + ", " + tonerId + ")");
                    }
                    retVal = changeSupply(deviceId, tonerId);
                    break;
                case OrderSupply:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: orderSupply(" + deviceId + ", " + tonerId + ")");
                    }
                    retVal = orderSupply(deviceId, tonerId);
                    break;
                case ResetSupplyOrder:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: clearLastOrder(" + deviceId + ", " + tonerId + ")");
                    }
                    retVal = clearLastOrder(deviceId, tonerId);
                    break;
                case CancelSupplyOrder:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: clearLastOrder(" + deviceId + ", " + tonerId + ")");
                    }
                    retVal = cancelLastOrder(deviceId, tonerId);
                    break;
                case ResetSupplyChange:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: clearLastChange(" + deviceId + ", " + tonerId + ")");
                    }
                    retVal = clearLastChange(deviceId, tonerId);
                    break;
                case AgentUpdate:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: agentUpdate()");
                    }
                    retVal = agentUpdate();
                    break;
                case ModelUpdate:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: modelUpdate()");
                    }
                    retVal = modelUpdate();
                    break;
                case KeyUpdate:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: keyUpdate()");
                    }
                    retVal = keyUpdate();
                    break;
                case SendLogFiles:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: sendLogFiles()");
                    }
                    retVal = sendLogFiles();
                    break;
                case ReasignParts:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: reasignParts()");
                    }
                    retVal = reasignParts();
                    break;
                case SyncNow:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: syncNow()");
                    }
                    // SyncNow runs an incremental round and Syncfull a full one; both go through
                    // snycAgent.
                    retVal = snycAgent(false);
                    break;
                case Syncfull:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: syncfull()");
                    }
                    retVal = snycAgent(true);
                    break;
                case RestartService:
                    if (logger != null) {
                        logger.info("CommandHandler executing Cmd: restartService()");
                    }
                    retVal = restartService();
                    break;
                default:
                    // Unknown commands produce this text instead of an exception, so callers must
                    // inspect the returned string.
                    retVal = "invalid command";
                    break;
            }
        }

        return retVal;
    }

    @Override
    public void runRemoteCommands() {

        // The array serves only as the typed target for toArray, sized to the current queue.
        RemoteCommand documentThumbnails[] = new RemoteCommand[this.remoteCommands.size()];

        // Commands run in the order sortByPrio returns. The loop walks an array copy, so removing
        // entries from remoteCommands inside it does not disturb the iteration.
        RemoteCommandList sortedCommands = this.remoteCommands.sortByPrio();

        RemoteCommand[] commandsList = sortedCommands.toArray(documentThumbnails);
        for (RemoteCommand command : commandsList) {
            try {
                String retVal = runCmd(command.remoteCmd, command.deviceId, command.tonerId, command.stringValue);
                // Only the exact result "success" sets this agent's push-sync request flag;
                // localized messages, "" and "failed" leave it unchanged.
                if (retVal.equals("success")) {
                    AgentManager.getInstance().getConfigHandler(this.agentId).setPushSyncRequested(true);
                }
            } catch (Exception x) {
                // A failing command is logged through the sync logger and does not stop the
                // remaining commands.
                ErrorHandler.handleException(LogManager.logger.getLogSync(), x, true);
            } finally {
                // Removal sits in finally, so a command that throws is dropped from the queue
                // rather than retried.
                this.remoteCommands.remove(command);
            }
        }

    }

    public void runRemoteCommand(RemoteCommand command) {

    }

    /**
     * Requires a non-empty deviceId, checked with StringUtils.isNullOrEmpty0; otherwise it throws
     * a plain Exception naming the parameter. It walks the device through the definition handler,
     * saves the walk to a file and, when mail is set up, sends it to recipient. The method returns
     * "success" even when mibWalk yields null and nothing is saved.
     */
    private String doDeviceWalk(String deviceId, String recipient) throws Exception {
        if (!StringUtils.isNullOrEmpty0(deviceId)) {
            NetworkDevice device = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);
            String walkFile = "";

            DeviceWalker deviceWalker = AgentManager.getInstance().getDefinitionHandler(this.agentId).mibWalk(device, null, null, false);
            if (deviceWalker != null) {
                walkFile = deviceWalker.saveWalk();

                // Mail is sent only if the SMTP config check or the manager mail check passes and
                // a recipient was given. For manufacturer "Brand" and model "M5", the subject
                // reads "SupportFile:Brand - M5".
                if ((AgentManager.getInstance().getConfigHandler(this.agentId).getSmtpConfig().checkConfig() || AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig().checkManagerMailConfig()) && !StringUtils.isNullOrEmpty(recipient)) {
                    AgentManager.getInstance().getNotificationHandler(this.agentId).sendMibWalk(walkFile, recipient, ("SupportFile:" + device.manufacturer + " - " + device.model));
                }
            }

            return "success";
        } else {
            throw new Exception("Required Parameters: deviceId");
        }
    }

    /**
     * Refreshes one device on demand and persists the fetched data, then turns an unreachable
     * device or a set validation flag into a LoggedException. It returns "success", or
     * remoteCmdRequested when the work is forwarded.
     */
    private String updateDevice(String deviceId, String sessionId) throws Exception {
        if (!StringUtils.isNullOrEmpty0(deviceId)) {
            NetworkDevice device = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);
            // Devices with extServiceTypes 5 are not contacted here. An UpdateDevice command
            // carrying sessionId goes to ThinAgentCore, and the method returns at once, skipping
            // the reachability and validation checks below.
            if (device.extServiceTypes == 5) {
                ThinAgentCore snmpCmd = ThinAgentCore.getInstance(this.agentId);

                snmpCmd.sendRemoteCmd(createRemoteCommand(CommandEnum.UpdateDevice, deviceId, "", "", sessionId));

                return ThreadLocalizer.getRestLocalizer().remoteCmdRequested;
            } else if (device.isPrinter()) {
                // checkKeys runs before the license flags are read. A device with useLicense set
                // but no license gets noLicense, one with useLicense false gets
                // licenseDeactivated, and only a licensed, enabled printer is fetched.
                AgentManager.getInstance().getLicenseHandler(this.agentId).checkKeys();
                if (!device.hasLicense && device.useLicense) {
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().noLicense);
                } else if (!device.useLicense) {
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().licenseDeactivated);
                } else {
                    // Printers get the full-update option set and are stored through
                    // persistFetchedDeviceData, while non-printers below use the device-add
                    // options and persistDeviceFull on the store handler.
                    NetworkDevice.setFullUpdateOptions(device);

                    AgentManager.getInstance().getDeviceHandler(this.agentId).fetchDeviceData(device, "manual Device update");

                    AgentManager.getInstance().getDeviceHandler(this.agentId).persistFetchedDeviceData(device);
                }
            } else {
                NetworkDevice.setDeviceAddOptions(device);

                AgentManager.getInstance().getDeviceHandler(this.agentId).fetchDeviceData(device, "manual Device update");

                AgentManager.getInstance().getStoreHandler(this.agentId).persistDeviceFull(device);
            }

            // These checks run after the data was persisted. For an unreachable device, the SNMP
            // exception that SnmpApiExceptions.pop returns for its IP address, if any, becomes the
            // cause of the reported error.
            if (device != null && !device.isReachable) {
                LoggedException ex = new LoggedException(ThreadLocalizer.getRestLocalizer().deviceNotReachable);
                SnmpException snmpX = SnmpApiExceptions.pop(device.ipAddress);
                if (snmpX != null) {
                    ex.initCause(snmpX);
                }

                // The message-bearing exception is wrapped in a second LoggedException before it
                // is thrown.
                throw new LoggedException(ex);

            }

            // If any bit of DeviceValidate is set in trackingWarningFlags, the call fails with
            // deviceMacInvalid.
            if (device != null && ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0)) {
                throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceMacInvalid);
            }

            return "success";
        } else {
            throw new Exception("Required Parameters: deviceId");
        }
    }

    /**
     * Same flow as updateDevice with three differences: the forwarded command is UpdateDeviceFull,
     * licensed printers get the device-add options instead of the full-update options, and the
     * fetch reason reads "manual full Device update".
     */
    private String updateDeviceFull(String deviceId, String sessionId) throws Exception {
        if (!StringUtils.isNullOrEmpty0(deviceId)) {
            NetworkDevice device = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);
            if (device.extServiceTypes == 5) {
                ThinAgentCore snmpCmd = ThinAgentCore.getInstance(this.agentId);

                snmpCmd.sendRemoteCmd(createRemoteCommand(CommandEnum.UpdateDeviceFull, deviceId, "", "", sessionId));

                return ThreadLocalizer.getRestLocalizer().remoteCmdRequested;
            } else if (device.isPrinter()) {

                AgentManager.getInstance().getLicenseHandler(this.agentId).checkKeys();
                if (!device.hasLicense && device.useLicense) {
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().noLicense);
                } else if (!device.useLicense) {
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().licenseDeactivated);
                } else {
                    NetworkDevice.setDeviceAddOptions(device);
                    AgentManager.getInstance().getDeviceHandler(this.agentId).fetchDeviceData(device, "manual full Device update");

                    AgentManager.getInstance().getDeviceHandler(this.agentId).persistFetchedDeviceData(device);
                }
            } else {
                NetworkDevice.setDeviceAddOptions(device);
                AgentManager.getInstance().getDeviceHandler(this.agentId).fetchDeviceData(device, "manual full Device update");

                AgentManager.getInstance().getStoreHandler(this.agentId).persistDeviceFull(device);
            }

            if (device != null && !device.isReachable) {
                LoggedException ex = new LoggedException(ThreadLocalizer.getRestLocalizer().deviceNotReachable);
                SnmpException snmpX = SnmpApiExceptions.pop(device.ipAddress);
                if (snmpX != null) {
                    ex.initCause(snmpX);
                }

                throw new LoggedException(ex);

            }

            if (device != null && ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0)) {
                throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceMacInvalid);
            }

            return "success";
        } else {
            throw new Exception("Required Parameters: deviceId");
        }
    }

    /**
     * Records a manual order for one supply after refreshing counters and that supply's level. It
     * returns "" when the device id is unknown, throws supplyAllreadyOrdered when an order is open
     * and not canceled, and otherwise returns "success".
     */
    private String orderSupply(String deviceId, String tonerId) throws Exception {
        NetworkDevice device;
        Toner toner;
        SnmpRequest snmpRequest = null;
        try {
            device = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);
            if (device == null) {
                return "";
            }

            // Only devices whose extServiceTypes is not 5 are polled. They take the SNMP lock and
            // then the local-agent lock, and the finally block frees them in reverse order and
            // closes the SNMP session.
            if (device.extServiceTypes != 5) {
                LockManager.getInstance().getSnmpLock();
                LockManager.getInstance().getLocalAgentLock();

                // A null request skips both reads, and the order then proceeds on the device's
                // stored values; getDeviceTonersLevels is limited to the given tonerId.
                snmpRequest = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
                if (snmpRequest != null) {
                    SnmpCore.getInstance().getDevicePrintCounters(device, snmpRequest, false);
                    SnmpCore.getInstance().getDeviceTonersLevels(device, snmpRequest, tonerId, false, true);
                }
            }

            if (device != null && ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0)) {
                throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceMacInvalid);
            }

            toner = device.printDevice.toners.getById(tonerId);
            // A new order is allowed when none is open or the open one was canceled. The refreshed
            // data is persisted first, then buildTonerOrder runs on the toner looked up again by
            // tonerId.
            if (!toner.isTonerOrdered || toner.isOrderCanceled) {
                AgentManager.getInstance().getDeviceHandler(this.agentId).persistFetchedDeviceData(device, true, true, false, false, false, false, false, false);
                AgentManager.getInstance().getDeviceHandler(this.agentId).buildTonerOrder(device, device.printDevice.toners.getById(tonerId), true, false, null);
            } else {
                // An open, uncanceled order blocks a second one; nothing is persisted on this
                // path.
                throw new LoggedException(ThreadLocalizer.getRestLocalizer().supplyAllreadyOrdered);
            }

            if (device != null && LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                LogHandler.getHandler(LogManager.logger).logSnmp.info("Manual SupplyOrder executed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
            }

            // For devices with extServiceTypes 5, the updated device is sent with sendSyncData to
            // the thin-agent client that getDeviceAgentId returns for this device id.
            if (device.extServiceTypes == 5) {
                ThinAgentCore.getInstance(this.agentId).sendSyncData(device, AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getThinAgentClients().getDeviceAgentId(device.deviceId), AgentManager.getInstance().getStoreHandler(this.agentId), 0, null);
            }

            return "success";
        } finally {
            LockManager.getInstance().freeLocalAgentLock();
            LockManager.getInstance().freeSnmpLock();
            if (snmpRequest != null) {
                snmpRequest.closeSession();
            }
            snmpRequest = null;
        }
    }

    /**
     * Clears the last order of one supply with toner.clearLastOrder(true), without polling the
     * device. An unknown device id still returns "success".
     */
    private String clearLastOrder(String deviceId, String tonerId) throws Exception {
        Toner toner;
        NetworkDevice device = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);

        if (device != null) {
            toner = device.printDevice.toners.getById(tonerId);

            toner.clearLastOrder(true);

            if (toner != null && LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                LogHandler.getHandler(LogManager.logger).logSnmp.info("Clear Last Order executed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
            }

            // Devices with extServiceTypes 5 get the changed record sent back through
            // sendSyncData, as in orderSupply.
            if (device.extServiceTypes == 5) {
                ThinAgentCore.getInstance(this.agentId).sendSyncData(device, AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getThinAgentClients().getDeviceAgentId(device.deviceId), AgentManager.getInstance().getStoreHandler(this.agentId), 0, null);
            }

        }

        return "success";
    }

    /**
     * Differs from clearLastOrder only in passing false to toner.clearLastOrder and in its log
     * text; an unknown device id also returns "success".
     */
    private String cancelLastOrder(String deviceId, String tonerId) throws Exception {
        Toner toner;
        NetworkDevice device = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);

        if (device != null) {
            toner = device.printDevice.toners.getById(tonerId);

            toner.clearLastOrder(false);

            if (toner != null && LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                LogHandler.getHandler(LogManager.logger).logSnmp.info("Cancel Last Order executed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
            }

            if (device.extServiceTypes == 5) {
                ThinAgentCore.getInstance(this.agentId).sendSyncData(device, AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getThinAgentClients().getDeviceAgentId(device.deviceId), AgentManager.getInstance().getStoreHandler(this.agentId), 0, null);
            }

        }

        return "success";
    }

    /**
     * Resets the last recorded change of one supply with toner.clearLastChange, with no device
     * read. Unknown device ids fall through to "success".
     */
    private String clearLastChange(String deviceId, String tonerId) throws Exception {
        Toner toner;
        NetworkDevice device = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);

        if (device != null) {
            toner = device.printDevice.toners.getById(tonerId);

            toner.clearLastChange();

            if (toner != null && LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                LogHandler.getHandler(LogManager.logger).logSnmp.info("Clear Last Change executed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
            }

            if (device.extServiceTypes == 5) {
                ThinAgentCore.getInstance(this.agentId).sendSyncData(device, AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getThinAgentClients().getDeviceAgentId(device.deviceId), AgentManager.getInstance().getStoreHandler(this.agentId), 0, null);
            }

        }

        return "success";
    }

    /**
     * Records a manual supply change. For devices whose extServiceTypes is not 5, it polls
     * counters and the one toner over SNMP under both locks, as orderSupply does. Unlike
     * orderSupply, it does not look at the toner's order state before building the change.
     */
    private String changeSupply(String deviceId, String tonerId) throws Exception {
        NetworkDevice device;
        Toner toner;
        SnmpRequest snmpRequest = null;
        try {
            device = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);
            if (device == null) {
                return "";
            }

            if (device.extServiceTypes != 5) {
                LockManager.getInstance().getSnmpLock();
                LockManager.getInstance().getLocalAgentLock();

                snmpRequest = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
                if (snmpRequest != null) {
                    SnmpCore.getInstance().getDevicePrintCounters(device, snmpRequest, false);
                    SnmpCore.getInstance().getDeviceTonersLevels(device, snmpRequest, tonerId, false, true);
                }
            }

            if (device != null && ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0)) {
                throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceMacInvalid);
            }

            // The fetched counters and levels are stored before the toner is looked up and
            // buildTonerChange runs on it.
            AgentManager.getInstance().getDeviceHandler(this.agentId).persistFetchedDeviceData(device, true, true, false, false, false, false, false);

            toner = device.printDevice.toners.getById(tonerId);
            AgentManager.getInstance().getDeviceHandler(this.agentId).buildTonerChange(device, toner, true, null);

            if (device != null && LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                LogHandler.getHandler(LogManager.logger).logSnmp.info("Manual SupplyChange executed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
            }

            if (device.extServiceTypes == 5) {
                ThinAgentCore.getInstance(this.agentId).sendSyncData(device, AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getThinAgentClients().getDeviceAgentId(device.deviceId), AgentManager.getInstance().getStoreHandler(this.agentId), 0, null);
            }

            return "success";
        } finally {
            LockManager.getInstance().freeLocalAgentLock();
            LockManager.getInstance().freeSnmpLock();
            if (snmpRequest != null) {
                snmpRequest.closeSession();
            }
            snmpRequest = null;
            device = null;
        }
    }

    /**
     * Refreshes counters and toner levels, persists them and writes an "Accept inconsistent
     * Levels" log entry. getDeviceTonersLevels gets its two flags the other way round from
     * orderSupply. The method returns "" for an unknown device, remoteCmdRequested for
     * extServiceTypes 5, "failed" when the local agent will not connect, and "success" otherwise.
     */
    private String acceptLevels(String deviceId, String tonerId) throws Exception {
        NetworkDevice device;
        SnmpRequest snmpRequest = null;
        LocalAgentRequest localRequest = null;
        try {
            device = AgentManager.getInstance().getDeviceHandler(this.agentId).getDeviceById(deviceId);
            if (device != null) {
                // Devices with extServiceTypes 5 receive an AcceptIncLevels command with the toner
                // id but no session id; no lock is taken on this path.
                if (device.extServiceTypes == 5) {
                    ThinAgentCore snmpCmd = ThinAgentCore.getInstance(this.agentId);

                    snmpCmd.sendRemoteCmd(createRemoteCommand(CommandEnum.AcceptIncLevels, deviceId, tonerId, ""));

                    return ThreadLocalizer.getRestLocalizer().remoteCmdRequested;
                }

                // Locks are taken only after the forwarding return, in the same
                // SNMP-then-local-agent order as the other workers.
                LockManager.getInstance().getSnmpLock();
                LockManager.getInstance().getLocalAgentLock();

                // Devices of type SCLocalAgent are read through LocalAgentCore instead of SNMP; a
                // null local request skips the read.
                if (device.deviceType == DeviceTypes.SCLocalAgent.getValue()) {
                    localRequest = LocalAgentCore.getInstance(this.agentId).getNewRequest(device);
                    if (localRequest != null) {
                        try {
                            // If connectAgent returns false, the call ends with "failed". An
                            // exception is reported for the device through AgentErrorHandler, and
                            // the update is still attempted.
                            if (!LocalAgentCore.getInstance(this.agentId).connectAgent(device, localRequest, true)) {
                                return "failed";
                            }
                        } catch (Exception x) {
                            AgentErrorHandler.handleException(x, device);
                        }

                        // Counters, toners and toner levels are switched on in updateOptions
                        // before updateLocalDevice, matching what the SNMP branch reads.
                        device.updateOptions.counters = true;
                        device.updateOptions.toners = true;
                        device.updateOptions.tonerLevels = true;
                        LocalAgentCore.getInstance(this.agentId).updateLocalDevice(device, localRequest, true, tonerId);
                    }
                } else {
                    snmpRequest = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
                    if (snmpRequest != null) {
                        SnmpCore.getInstance().getDevicePrintCounters(device, snmpRequest, false);
                        SnmpCore.getInstance().getDeviceTonersLevels(device, snmpRequest, tonerId, true, false);
                    }
                }

                // Unreachable and invalid-MAC devices throw here, before anything is persisted,
                // whereas the update workers persist first.
                if (device != null && !device.isReachable) {
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceNotReachable);
                }

                if (device != null && ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0)) {
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceMacInvalid);
                }

                AgentManager.getInstance().getDeviceHandler(this.agentId).persistFetchedDeviceData(device, true, true, false, false, false, false, false);

                Toner toner = null;
                // With a toner id, the log line names that supply; with an empty one, it names
                // only the device.
                if (!StringUtils.isNullOrEmpty(tonerId)) {

                    toner = device.printDevice.toners.getById(tonerId);

                    if (device != null && LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.info("Accept inconsistent Levels executed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                } else {
                    if (device != null && LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.info("Accept inconsistent Levels executed for device: " + device.getDeviceLogShort());
                    }
                }

                return "success";
            } else {
                return "";
            }
        } finally {
            LockManager.getInstance().freeLocalAgentLock();
            LockManager.getInstance().freeSnmpLock();
            if (snmpRequest != null) {
                snmpRequest.closeSession();
            }
            if (localRequest != null) {
                localRequest.closeSession();
            }
            snmpRequest = null;
            device = null;
            localRequest = null;
        }
    }

    /**
     * Asks checkForUpdatePackage for a package and installs one of two kinds. productType 1 needs
     * both updateAvailable and updateUseable and goes to getAgentUpdate; productType 98 needs only
     * updateAvailable and goes to getJREUpdate with the backend service. Every other case,
     * including an available but unusable productType 1 package, returns "no update".
     */
    public String agentUpdate() throws Exception {
        IAgentHandlers handler = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
        LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available Agent Update");
        SystemUpdater systemUpdater = new SystemUpdater();

        UpdateRequest updateRequest = systemUpdater.checkForUpdatePackage(handler, true);

        if (updateRequest.updateAvailable && updateRequest.updateUseable && updateRequest.productType == 1) {
            systemUpdater.getAgentUpdate(handler, updateRequest);
            return "success";
        } else if (updateRequest.updateAvailable && updateRequest.productType == 98) {
            systemUpdater.getJREUpdate(handler, updateRequest, AgentBackendService.getInstance());
            return "success";
        } else {
            return "no update";
        }
    }

    /**
     * Installs a model update only when checkForModelUpdate reports it available and usable,
     * passing the temp path from this agent's system config to getModelUpdate; otherwise it
     * returns "no update".
     */
    public String modelUpdate() throws Exception {
        IAgentHandlers handler = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
        LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available Model Update");
        SystemUpdater systemUpdater = new SystemUpdater();

        UpdateRequest updateRequest = systemUpdater.checkForModelUpdate(handler, true);

        if (updateRequest.updateAvailable && updateRequest.updateUseable) {
            systemUpdater.getModelUpdate(handler, updateRequest, handler.getConfigHandler().getSystemConfig().getTempPath());
            return "success";
        } else {
            return "no update";
        }
    }

    /**
     * Same check-then-fetch pattern for license keys, through checkForKeyUpdate and getKeyUpdate.
     */
    public String keyUpdate() throws Exception {
        IAgentHandlers handler = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
        LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available License Key Update");
        SystemUpdater systemUpdater = new SystemUpdater();

        UpdateRequest updateRequest = systemUpdater.checkForKeyUpdate(handler, true);

        if (updateRequest.updateAvailable && updateRequest.updateUseable) {
            systemUpdater.getKeyUpdate(handler, updateRequest);
            return "success";
        } else {
            return "no update";
        }
    }

    /**
     * Sends nothing itself: it sets the log-sync request flag in this agent's config and returns
     * at once.
     */
    public String sendLogFiles() throws Exception {
        IAgentHandlers handler = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
        LogHandler.getHandler(LogManager.logger).getLog().info("Initiating Sending Agent Logfiles to Server");

        handler.getConfigHandler().setLogSyncRequested(true);
        return "success";
    }

    /**
     * Delegates to the device handler's reasignParts and returns "success" unless that call
     * throws.
     */
    public String reasignParts() throws Exception {
        IAgentHandlers handler = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
        LogHandler.getHandler(LogManager.logger).getLog().info("Reasigning Parts");

        handler.getDeviceHandler().reasignParts();
        return "success";
    }

    /**
     * Runs one sync round while holding the upstream and downstream task locks. The
     * AgentSyncHandler is created for the agent id in ConfigManager's current config, not for
     * this.agentId.
     */
    public String snycAgent(boolean full) {
        String retVal = "success";

        try {
            LockManager.getInstance().getUpstreamTaskLock();
            LockManager.getInstance().getDownstreamTaskLock();

            AgentSyncHandler syncHandler = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());

            // When RuntimeUtils.isRaspberry() is true, syncTime runs before any data is built.
            if (RuntimeUtils.getInstance().isRaspberry()) {
                syncHandler.syncTime();
            }

            // Each stage runs only if the previous one returned true: build, then send, then
            // receive. A false result skips the remaining stages without raising an error.
            boolean isConnected = syncHandler.buildSyncData(full, true);

            if (isConnected) {
                isConnected = syncHandler.sendSyncData(full, true);
            }

            if (isConnected) {
                isConnected = syncHandler.receiveBidiSyncData(full, true);
            }

            // A second, non-full upstream pass with a fresh handler follows when the round stayed
            // connected and the current config requests a full or push sync; the single &
            // evaluates both sides. For example, a push flag set by runRemoteCommands plus a
            // connected round leads to buildSyncData(false, false) and then sendSyncData(false,
            // false).
            if (isConnected & (ConfigManager.getCurrentConfig().isFullSyncRequested() || ConfigManager.getCurrentConfig().isPushSyncRequested())) {
                if (ConfigManager.getCurrentConfig().isFullSyncRequested()) {
                    LogManager.logger.getLogSync().info("Full Upstream Sync requested");
                }

                AgentSyncHandler syncHandler2 = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());
                isConnected = syncHandler2.buildSyncData(false, false);

                if (isConnected) {
                    isConnected = syncHandler2.sendSyncData(false, false);
                }
            }

            // Reached only when no stage threw; the localized syncSuccess text replaces the
            // initial "success".
            retVal = ThreadLocalizer.getRestLocalizer().syncSuccess;
        } catch (Exception x) {
            // Exceptions are passed to ErrorHandler and not rethrown, so retVal keeps "success" in
            // that case.
            ErrorHandler.handleException(x);
        } finally {
            // Both locks are freed in finally, upstream first, whatever the outcome.
            LockManager.getInstance().freeUpstreamTaskLock();
            LockManager.getInstance().freeDownstreamTaskLock();
        }

        return retVal;
    }

    /**
     * Returns "success" straight away. A thread named "Shutdown" waits one second and then calls
     * stopServer, so the current call has time to return before the stop begins.
     */
    public String restartService() {
        try {
            Thread serverThread = new Thread("Shutdown") {
                public void run() {
                    try {
                        Thread.sleep(1000);
                        AgentBackendService.getInstance().stopServer("restartservice", "restartservice", "restartservice", "restartservice");
                    } catch (Exception x) {
                        // Errors inside the shutdown thread are handled there and never reach the
                        // caller, who has already received "success".
                        ErrorHandler.handleException(x);
                    }
                }
            };

            serverThread.start();
        } catch (Exception x) {
            ErrorHandler.handleException(x);
        }

        return "success";
    }
}
