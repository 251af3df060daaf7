/*
 * Exchanges sync packages between this local agent and remote thin agents over the message broker.
 * The handleReceivedData overloads take an incoming package and merge its location, client record
 * and optional device into this agent's handlers. Before merging, fixRemoteIds and fixReferenceIds
 * move the remote's ids into originId fields and replace ids with local ones. The merged data is
 * persisted and, for the first two overloads, sendSyncData then replies with store records newer
 * than the remote's last down-sync time. The storeHandler field is shared state: the first two
 * overloads open it at the start and clear it in their finally block, so those calls must not
 * overlap on one instance.
 */
package components.agent.thinagent;

import com.rabbitmq.client.AMQP;

import components.agent.amq.AmqManager;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChangesList;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.TCounter;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.TonerThresholdValue;
import components.core.device.definition.DefinitionCache;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceAlertList;
import components.core.device.list.TonerLevelList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.interfaces.CommandEnum;
import components.core.localagent.LocalAgentCore;
import components.core.localagent.PrinterDetailInfo;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanSettings;
import components.core.sync.RemoteCommand;
import components.core.thinagent.ThinAgentClient;
import components.core.thinagent.ThinAgentSyncData;
import components.core.thinagent.ThinAgentTonerList;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;

public class ThinAgentCore {

    /**
     * Id of the local agent; every AgentManager lookup here (handler holder, store, config, device
     * handler) is keyed on it, while the agentId parameters of the sync methods name the remote
     * agent.
     */
    protected String agentId;
    /**
     * Only non-null between openAgentStore and closeAgentStore inside the first two
     * handleReceivedData overloads; sendSyncData uses the store handler passed in as its argument
     * instead.
     */
    protected IStoreHandler storeHandler = null;
    protected String name;
    /**
     * Cached object returned by getInstance; finalize resets it to null so the next getInstance
     * call builds a new one.
     */
    private static ThinAgentCore instance = null;
    /**
     * Set to false by initThinAgentAPI and to true by finalize; nothing else in this class reads
     * it.
     */
    public boolean finalized = false;

    /**
     * Private so that objects are only built through getInstance or getNewInstance, which both set
     * agentId and run initThinAgentAPI.
     */
    private ThinAgentCore(){
    }

    /**
     * Lazily builds and caches one instance. The agentId argument only takes effect on the first
     * call; later calls return the cached object even when a different id is passed.
     */
    public static ThinAgentCore getInstance(String agentId){

        if (instance == null) {
            instance = new ThinAgentCore();
            instance.agentId = agentId;
            instance.initThinAgentAPI();
        }
        return instance;
    }

    /**
     * Builds a separate, uncached instance; the local variable shadows the static field, so
     * getInstance keeps returning whatever object was cached before.
     */
    public static ThinAgentCore getNewInstance(String agentId){
        ThinAgentCore instance = new ThinAgentCore();
        instance.agentId = agentId;
        instance.initThinAgentAPI();
        return instance;
    }

    private void initThinAgentAPI() {
        finalized = false;
    }

    /**
     * Clears the static cache when any instance is finalized, including one built by
     * getNewInstance that was never cached.
     */
    @Override
    protected void finalize(){
        this.finalized = true;
        instance = null;
    }

    /**
     * Closes an already open handle first so the handler holder's store handler is cleared before
     * a new one is fetched for this agent.
     */
    private void openAgentStore() throws Exception{
        if(this.storeHandler != null){
            closeAgentStore();
        }

        this.storeHandler = AgentManager.getInstance().getStoreHandler(this.agentId);
    }

    /**
     * Does nothing when no store is open; otherwise drops the reference and has the handler holder
     * clear its own store handler.
     */
    private void closeAgentStore() throws Exception{
        if(this.storeHandler == null) return;

        this.storeHandler = null;
        AgentManager.getInstance().getAgentHandlerHolder(this.agentId).clearStoreHandler();
    }

    /**
     * Wraps the command in a fresh ThinAgentSyncData and routes it to the thin agent that the
     * client list records as owning rCmd.deviceId. Any failure, including an unknown device, is
     * logged and not rethrown.
     */
    public void sendRemoteCmd(RemoteCommand rCmd){
        try{
            ThinAgentSyncData syncData = new ThinAgentSyncData(false);
            syncData.remoteCommand = rCmd;
            AmqManager.getInstance().sendSyncData(syncData, AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getThinAgentClients().getDeviceAgentId(rCmd.deviceId));
        }
        catch (Exception e){
            AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e, true);
        }
    }

    /**
     * Quotes a value for a SQL filter by doubling embedded single quotes. Example: the id ab'c
     * becomes 'ab''c'; a null value becomes the text 'null' through String.valueOf.
     */
    private static String sqlLiteral(Object value){
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Returns the earlier of two timestamps and tolerates nulls: one null returns the other, both
     * null return null. Example: 10:00 and 09:00 give 09:00; equal values return the second
     * argument.
     */
    private Timestamp getLowestDownSyncTimestamp(Timestamp agentDownSyncTime, Timestamp timestamp){
        if(agentDownSyncTime != null && timestamp != null){
            if(agentDownSyncTime.before(timestamp)){
                return agentDownSyncTime;
            }
            else{
                return timestamp;
            }
        }
        else if(agentDownSyncTime != null){
            return agentDownSyncTime;
        }
        return timestamp;
    }

    /**
     * Builds a down-sync package for the remote agent agentId and sends it. Agent-level object
     * changes are chosen with agentFilter and device data with filter, both on recordTimestamp.
     * When device is given, its ids are rewritten to the remote's origin ids. Only after a
     * successful send are the device and client down-sync times moved to the start timestamp. All
     * failures are logged and swallowed, so callers cannot tell whether anything was sent.
     */
    public void sendSyncData(NetworkDevice device, String agentId, IStoreHandler storeHandler, int result, String packageId){
        IAgentHandlers agentHandlerHolder = null;
        agentHandlerHolder = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
        ThinAgentClient client = agentHandlerHolder.getThinAgentClients().getThinAgentClient(agentId);
        // Taken once at the start so the same value is sent as syncTimestamp and later stored as
        // the new down-sync time.
        Timestamp timestamp = new Timestamp(new Date().getTime());
        Timestamp agentUpSyncTimestamp = null;
        Timestamp agentDownSyncTimestamp = null;
        Timestamp agentServerSyncTime = null;
        // "1=1" matches every row, so an unknown client, or one without any down-sync time,
        // receives all records.
        String agentFilter = "1=1";
        String filter = "1=1";
        if(client != null){ //client == null = unknown client (send full always)
            // Clients with a positive agentType get no down-sync at all; the PrinterDetailInfo
            // overload of handleReceivedData registers its clients with agentType 1.
            if(client.agentType > 0) return;
            agentUpSyncTimestamp = client.upSyncTimestamp;
            agentDownSyncTimestamp = client.downSyncTimestamp;
            agentServerSyncTime = client.serverSyncTime;
            // Clamps the down-sync time up to the moment the agent was added. Example: last
            // down-sync 08:00 and agent added 09:00 give 09:00; with no down-sync time the added
            // time is used; with neither, the value stays null and the filter stays "1=1".
            if(client.downSyncTimestamp != null && client.agentAddedTimestamp != null){
                if(client.downSyncTimestamp.before(client.agentAddedTimestamp)){
                    agentDownSyncTimestamp = client.agentAddedTimestamp;
                }
            }
            else if(client.agentAddedTimestamp != null){
                agentDownSyncTimestamp = client.agentAddedTimestamp;
            }
        }
        // The window starts at the earlier of the clamped down-sync time and the client's
        // serverSyncTime, so a pending server sync time reaches further back. Example: down-sync
        // 12:00 and serverSyncTime 10:00 select records after 10:00. The timestamp text follows
        // the data store's own format.
        if(agentDownSyncTimestamp != null){
            agentFilter = new String(String.format("(recordTimestamp > '%s')", new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(getLowestDownSyncTimestamp(agentDownSyncTimestamp, agentServerSyncTime))));
        }

        try{
            ThinAgentSyncData data;
            // A reply to an incoming package reuses its packageId; sends not triggered by a
            // package build a new ThinAgentSyncData(false).
            if(packageId != null){
                data = new ThinAgentSyncData(packageId);
            }
            else{
                data = new ThinAgentSyncData(false);
            }
            data.syncResult = result;
            data.syncTimestamp = timestamp;
            data.lastUpSync = agentUpSyncTimestamp;
            // Sends the clamped down-sync time, not the raw value stored on the client.
            data.lastDownSync = agentDownSyncTimestamp;
            data.serverSyncTime = agentServerSyncTime;
            data.orderThresholds = new ArrayList<TonerThresholdValue>();
            // Every toner threshold value from the notification config is copied into each
            // package, whether or not it changed.
            Iterator it = agentHandlerHolder.getConfigHandler().getNotificationConfig().getTonerThresholdValues().iterator();
            while (it.hasNext()){
                TonerThresholdValue threshold = (TonerThresholdValue)it.next();
                data.orderThresholds.add(threshold);
            }

            if(device != null){
                // Per-device sync times come from the shared device sync table, and the device
                // down-sync time is lowered to the device server sync time by the same rule as the
                // agent-level window.
                data.deviceLastUpSync = agentHandlerHolder.getThinAgentClients().getDeviceSyncTimes().getUpSyncTime(device.deviceId);
                data.deviceServerSyncTime = agentHandlerHolder.getThinAgentClients().getDeviceSyncTimes().getServerSyncTime(device.deviceId);
                data.deviceLastDownSync = agentHandlerHolder.getThinAgentClients().getDeviceSyncTimes().getDownSyncTime(device.deviceId);
                data.deviceLastDownSync = getLowestDownSyncTimestamp(data.deviceLastDownSync, data.deviceServerSyncTime);
                data.deviceId = device.deviceId;

                if(device.printDevice != null)
                    data.deviceSerial = device.printDevice.serialNo;
                // Alerts, toner orders, changes and levels are filtered by the device's own
                // down-sync time; with none recorded, filter stays "1=1" and everything is sent.
                if(data.deviceLastDownSync != null){
                    filter = new String(String.format("(recordTimestamp > '%s')", new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(data.deviceLastDownSync)));
                }

                // Object changes for the device use the agent-level window, not the device window,
                // and are matched on the quoted device id.
                storeHandler.fillObjectChanges(data.changedItems, agentFilter + " AND ObjectId = " + sqlLiteral(device.deviceId), "",0,0);
                try{
                    data.tonerExtraData = new ThinAgentTonerList();
                    // The outgoing copy is what gets filled from the store and rewritten below;
                    // the original device keeps local ids and serves as the lookup source for
                    // origin ids.
                    NetworkDevice smtpDeviceData = device.cloneForSync(false, false, data.changedItems, data.lastUpSync);
                    storeHandler.fillAlerts(smtpDeviceData, filter, "",0,0);
                    // Each outgoing alert id is replaced by the originId of the matching local
                    // alert, looked up in memory first and then in the store; an alert found in
                    // neither keeps its local id.
                    Iterator cit = smtpDeviceData.printDevice.alerts.iterator();
                    while (cit.hasNext()){
                        DeviceAlert alert = (DeviceAlert)cit.next();
                        DeviceAlert originAlert = device.printDevice.alerts.getById(alert.alertId);
                        if(originAlert == null) originAlert = agentHandlerHolder.getStoreHandler().getStore().getAlert(alert.alertId);
                        if(originAlert != null) alert.alertId = originAlert.originId;
                    }
                    data.deviceOrderThreshold = device.getTonerOrderThresholdId();
                    Iterator tit = smtpDeviceData.printDevice.toners.iterator();
                    while (tit.hasNext()){
                        Toner toner = (Toner) tit.next();
                        Toner originToner = device.printDevice.toners.getById(toner.tonerId);
                        // One extra-data entry is created per outgoing toner from the original
                        // toner with the same id.
                        data.tonerExtraData.add(data.tonerExtraData.createTonerExtraData(originToner));
                        // For each toner order the object changes are collected and counterId is
                        // rewritten to the originId of the referenced counter, searched in the
                        // device's counters first and then in the store.
                        storeHandler.fillTonerOrders(smtpDeviceData, toner, filter, "",0,0);
                        Iterator oit = toner.tonerOrders.iterator();
                        while (oit.hasNext()){
                            TonerOrder order = (TonerOrder) oit.next();
                            storeHandler.fillObjectChanges(data.changedItems, agentFilter + " AND ObjectId = " + sqlLiteral(order.tonerOrderId), "",0,0);
                            PrintCounter originalLink = device.printDevice.counters.getById(order.counterId);
                            if(originalLink == null){
                                originalLink = agentHandlerHolder.getStoreHandler().getPrintCounter(device, order.counterId);
                            }
                            if(originalLink != null)order.counterId = originalLink.originId;
                        }
                        // Toner changes carry two counter references, insert and change, and both
                        // are rewritten to origin ids the same way as order counters.
                        storeHandler.fillTonerChanges(smtpDeviceData, toner, filter, "",0,0);
                        oit = toner.tonerChanges.iterator();
                        while (oit.hasNext()){
                            TonerChange change = (TonerChange) oit.next();
                            storeHandler.fillObjectChanges(data.changedItems, agentFilter + " AND ObjectId = " + sqlLiteral(change.tonerChangeId), "",0,0);
                            PrintCounter originalLink = device.printDevice.counters.getById(change.insertCounterId);
                            if(originalLink == null){
                                originalLink = agentHandlerHolder.getStoreHandler().getPrintCounter(device, change.insertCounterId);
                            }
                            if(originalLink != null)change.insertCounterId = originalLink.originId;
                            originalLink = device.printDevice.counters.getById(change.changeCounterId);
                            if(originalLink == null){
                                originalLink = agentHandlerHolder.getStoreHandler().getPrintCounter(device, change.changeCounterId);
                            }
                            if(originalLink != null)change.changeCounterId = originalLink.originId;
                        }
                        storeHandler.fillTonerLevels(smtpDeviceData, toner, filter, "",0,0);
                        oit = toner.tonerLevels.iterator();
                        // A level with originId 0 was created on this side, so its own id is sent
                        // as its origin id.
                        while (oit.hasNext()){
                            TonerLevel lvl = (TonerLevel) oit.next();
                            if(lvl.originId == 0)lvl.originId = lvl.tonerLevelId;
                        }
                        toner.nullPart = false;
                        toner.getPart();
                    }
                    data.smtpDeviceData = smtpDeviceData;
                }
                catch (Exception e){
                    LogManager.logger.getLogSync().severe("Failed to build syncdata for device: " + device.deviceId + " target agent: " + agentId);
                    AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, device,true);
                    throw new LoggedException(e);

                }
            }

            // The client's location is sent if it exists locally, and only then are object changes
            // for that location id collected.
            if(client != null){
                data.agentLocation = agentHandlerHolder.getContactHandler().getLocations().getById(client.locationId);
                if(data.agentLocation != null){
                    storeHandler.fillObjectChanges(data.changedItems, agentFilter + " AND ObjectId = " + sqlLiteral(client.locationId), "",0,0);
                }
            }

            AmqManager.getInstance().sendSyncData(data, agentId);

            // Sync times advance only after sendSyncData on the broker returned without an
            // exception, so a failed send leaves the old window in place for the next attempt.
            // Device times are saved here; the client's new down-sync time is saved by the calling
            // handler's finally block.
            if(device != null){
                agentHandlerHolder.getThinAgentClients().getDeviceSyncTimes().setDownSyncTime(device.deviceId, timestamp);
                agentHandlerHolder.getThinAgentClients().getDeviceSyncTimes().save("deviceSyncTimes", this.agentId);
            }
            if(client != null){
                client.downSyncTimestamp = timestamp;
            }
        }
        catch (Exception e){
            AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, device,true);
        }
    }

    /**
     * Handles a package that carries no device: merges the remote agent's location and client
     * record, updates the client's sync times and replies through sendSyncData with no device.
     * Always returns true; failures are only logged.
     */
    public boolean handleReceivedData(AMQP.BasicProperties properties, ThinAgentSyncData data){
        boolean reply = true;
        IAgentHandlers agentHandlerHolder = null;
        agentHandlerHolder = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
        try{
            // A failure to open the store is only logged; the following try block then fails on
            // the null store handler and is caught there.
            openAgentStore();
        }
        catch (Exception e){
            AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
        }

        LogHandler.getHandler(LogManager.logger).logThinAgent.info("Received ThinAgent basic data package from Agent: " +data.agentId);

        ObjectChangesList objectChangesList = new ObjectChangesList();
        try{
            // With no previous up-sync from the remote, all local object changes are loaded;
            // otherwise those with recordTimestamp at or after lastUpSync, an inclusive bound
            // unlike the strict one used for down-sync.
            if(data.lastUpSync == null){
                this.storeHandler.fillObjectChanges(objectChangesList, "", "",0,0);
            }
            else{
                this.storeHandler.fillObjectChanges(objectChangesList, new String(String.format("(recordTimestamp >= '%s')", new SimpleDateFormat(this.storeHandler.getStore().getDataStore().timestampFormat).format(data.lastUpSync))), "",0,0);
            }
            // Sync takes a list, so the single received location is wrapped in a one-element list
            // and merged against the local changes and the remote's changedItems.
            LocationList locations = new LocationList();
            locations.add(data.agentLocation);

            agentHandlerHolder.getContactHandler().getLocations().Sync(locations, objectChangesList, data.changedItems, agentHandlerHolder);
            agentHandlerHolder.getContactHandler().persistLocations();
            // The client record is pointed at the merged location before it is added or updated in
            // the client list.
            if(data.thinAgentClient != null){
                data.thinAgentClient.locationId = data.agentLocation.contactId;
                data.thinAgentClient.location = data.agentLocation;
                agentHandlerHolder.getThinAgentClients().addUpdateThinClient(data.thinAgentClient);
            }
            this.storeHandler.getStore().changelist = null;
            if(data.thinAgentClient != null){
                // The client's down-sync time becomes what the remote reports and its up-sync time
                // becomes the package time. A serverSyncTime echoed back unchanged is cleared, so
                // the next down-sync window in sendSyncData no longer reaches back to it.
                data.thinAgentClient.downSyncTimestamp = data.lastDownSync;
                data.thinAgentClient.upSyncTimestamp = data.syncTimestamp;
                if(data.serverSyncTime != null && data.thinAgentClient.serverSyncTime != null && data.serverSyncTime.equals(data.thinAgentClient.serverSyncTime)){
                    data.thinAgentClient.serverSyncTime = null;
                }
            }
            // DownSync here
            sendSyncData(null, data.agentId, this.storeHandler, 0, data.packageId);
        }
        catch (Exception e){
            LogHandler.getHandler(LogManager.logger).logThinAgent.severe("Failed to update local data for agent: " + data.agentId);
            AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
        }
        finally{
            // Runs on every path: clears the store change list, closes the store and persists the
            // client list, which carries the timestamps set above.
            try {
                this.storeHandler.getStore().changelist = null;
                closeAgentStore();
                agentHandlerHolder.getThinAgentClients().save("thinAgentClients", this.agentId);
            }
            catch (Exception e){
                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
            }
        }
        return reply;
    }

    /**
     * Handles a device package from a thin agent. Known devices are id-remapped and merged through
     * ThinSync with status 0. Unknown devices go through ThinSyncDelete and, unless deleted, are
     * added via handleFoundDevice, whose status selects what follows. For statuses 0 to 3 and 8,
     * counters, alerts and toner data are merged, persisted and the device sync times saved.
     * Unless the device is deleted, the client timestamps are updated and a reply with the device
     * is sent. Always returns true.
     */
    public boolean handleReceivedData(AMQP.BasicProperties properties, ThinAgentSyncData data, NetworkDevice device){
        boolean reply = true;
        IAgentHandlers agentHandlerHolder = null;
        agentHandlerHolder = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
        try{
            openAgentStore();
        }
        catch (Exception e){
            AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
        }

        if(data.fullSync){
            LogHandler.getHandler(LogManager.logger).logThinAgent.info("Received ThinAgent full device data package for DeviceId: " + data.deviceId + " and serial:"+ data.deviceSerial +" from Agent: " +data.agentId);
        }
        else {
            LogHandler.getHandler(LogManager.logger).logThinAgent.info("Received ThinAgent device data package for DeviceId: " + data.deviceId + " and serial:"+ data.deviceSerial +" from Agent: " +data.agentId);
        }
        // Links the broker message id to the package id so a package can be traced across logs.
        LogHandler.getHandler(LogManager.logger).logThinAgent.info("Message Id: " + properties.getMessageId() + " --> Package Id: " + data.packageId);

        ObjectChangesList objectChangesList = new ObjectChangesList();
        try{
            // Same selection of local object changes as in the basic overload: everything for a
            // first up-sync, otherwise changes at or after lastUpSync.
            if(data.lastUpSync == null){
                this.storeHandler.fillObjectChanges(objectChangesList, "", "",0,0);
            }
            else{
                this.storeHandler.fillObjectChanges(objectChangesList, new String(String.format("(recordTimestamp >= '%s')", new SimpleDateFormat(this.storeHandler.getStore().getDataStore().timestampFormat).format(data.lastUpSync))), "",0,0);
            }
            LocationList locations = new LocationList();
            locations.add(data.agentLocation);

            // Unlike the basic overload, only the changes that getMaxChanges returns for this
            // location's contactId and the "Location" type are handed to Sync.
            agentHandlerHolder.getContactHandler().getLocations().Sync(locations, objectChangesList.getMaxChanges(data.agentLocation.contactId,"Location"), data.changedItems, agentHandlerHolder);
            agentHandlerHolder.getContactHandler().persistLocations();
            if(data.thinAgentClient != null){
                data.thinAgentClient.locationId = data.agentLocation.contactId;
                data.thinAgentClient.location = data.agentLocation;
                agentHandlerHolder.getThinAgentClients().addUpdateThinClient(data.thinAgentClient);
            }

            // The received device is attributed to this local agent, made its own parent and
            // placed at the remote agent's location before any merge.
            device.setAgentId(this.agentId);
            device.setParent(device);
            device.contactId = data.agentLocation.contactId;
            device.extServiceTypes = 5;
            NetworkDevice unionDevice = agentHandlerHolder.getDeviceHandler().getDeviceById(device.deviceId);

            int status = 0;

            // Scan settings are copied from this agent's network config and flagged as coming from
            // a thin agent; handleFoundDevice and assignDeviceGroup both receive them.
            ScanSettings ss = new ScanSettings(AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig());
            ss.scanMode = 99;
            ss.fromThinAgent = true;
            ss.log = LogHandler.getHandler(LogManager.logger).logSnmp;

            // For a known device the remote ids are mapped onto the existing local records first,
            // so ThinSync matches rather than duplicates counters, alerts and levels; status stays
            // 0.
            if(unionDevice != null){
                unionDevice.contactId = data.agentLocation.contactId;
                fixRemoteIds(agentHandlerHolder, device, unionDevice, data);
                agentHandlerHolder.getDeviceHandler().getPrintDevices().ThinSync(device, objectChangesList, data.changedItems, agentHandlerHolder, false);
            }
            else{
                // For an unknown device, ThinSyncDelete runs first and may mark it deleted; a
                // deleted device gets an immediate reply with status 0 and is then dropped from
                // the thin device map below.
                agentHandlerHolder.getDeviceHandler().getPrintDevices().ThinSyncDelete(device, objectChangesList, data.changedItems, agentHandlerHolder);
                unionDevice = device;
                if(!device.deleted) {
                    // With no local device to match, every remapped id ends as 0 while originId
                    // keeps the remote id.
                    fixRemoteIds(agentHandlerHolder, device, null, data);
                    // The received alerts are set aside and replayed through updateAlerts into a
                    // fresh list owned by the device, after full update options are applied.
                    DeviceAlertList oldAlerts = unionDevice.printDevice.alerts;
                    unionDevice.printDevice.alerts = new DeviceAlertList(unionDevice);
                    NetworkDevice.setFullUpdateOptions(unionDevice);
                    unionDevice.printDevice.alerts.updateAlerts(oldAlerts, this.agentId, null, false, null, LogHandler.getHandler(LogManager.logger).logThinAgent);
                    // The status codes are described on each case; statuses 4 to 7 skip the merge
                    // below, while 8 is treated like a successful add.
                    status = AgentManager.getInstance().getDeviceHandler(this.agentId).handleFoundDevice(unionDevice, true, ss);
                    switch (status) {
                        case 1:
                            //add successful
                            LogHandler.getHandler(LogManager.logger).logThinAgent.info(String.format(ThreadLocalizer.getRestLocalizer().addManaged, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                            break;
                        case 2:
                            //add Unmanaged
                            LogHandler.getHandler(LogManager.logger).logThinAgent.info(String.format(ThreadLocalizer.getRestLocalizer().addUnmanaged, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                            break;
                        case 3:
                            //add Managed but Licencerestrictions
                            LogHandler.getHandler(LogManager.logger).logThinAgent.info(String.format(ThreadLocalizer.getRestLocalizer().addManaged, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                            LogHandler.getHandler(LogManager.logger).logThinAgent.warning(String.format(ThreadLocalizer.getRestLocalizer().addNoLicense, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                            break;
                        case 4:
                            //Device already known
                            LogHandler.getHandler(LogManager.logger).logThinAgent.warning(String.format(ThreadLocalizer.getRestLocalizer().addKnown, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                            break;
                        case 5:
                            //general error
                            LogHandler.getHandler(LogManager.logger).logThinAgent.warning(String.format(ThreadLocalizer.getRestLocalizer().addFailed, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                            break;
                        case 6:
                            //restricted general
                            LogHandler.getHandler(LogManager.logger).logThinAgent.warning(String.format(ThreadLocalizer.getRestLocalizer().addFailedGeneral, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                            break;
                        case 7:
                            //Ignore added
                            LogHandler.getHandler(LogManager.logger).logThinAgent.warning(String.format(ThreadLocalizer.getRestLocalizer().addIgnored, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                            break;
                        case 8:
                            LogHandler.getHandler(LogManager.logger).logThinAgent.info(String.format(ThreadLocalizer.getRestLocalizer().addGroupCreated, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model, unionDevice.manufacturer));
                            break;
                        default:
                            break;
                    }
                }
                else{
                    sendSyncData(unionDevice, data.agentId, this.storeHandler, status, data.packageId);
                }
            }
            // A deletion on either side removes the device from the thin device map instead of
            // merging; the client timestamps are then not updated and no further reply is sent.
            if(!unionDevice.deleted && !device.deleted){

                // Status 0 means an existing device; 1 to 3 and 8 are successful adds. Example:
                // status 4, already known, skips the merge but still updates client times and
                // sends a reply below.
                if(status < 4 || status == 8){

                    agentHandlerHolder.getDeviceHandler().assignDeviceGroup(unionDevice, ss, false);
                    agentHandlerHolder.getThinAgentClients().addThinDevice(unionDevice.deviceId, data.agentId);

                    NetworkDevice.setFullUpdateOptions(unionDevice);
                    // A full package carries all counters; each is appended unless the local
                    // maximum counter has a higher originId. Example: local maximum origin 120,
                    // incoming 100 is skipped and marks changesFblock, while incoming 130 is
                    // inserted.
                    if(data.fullSync){

                        boolean changesFblock = false;
                        Iterator cit = device.printDevice.counters.iterator();
                        while (cit.hasNext()){
                            PrintCounter counter = (PrintCounter) cit.next();
                            boolean insertCounter = true;
                            if(unionDevice.printDevice.counters.getMaxCounter() != null){
                                if (unionDevice.printDevice.counters.getMaxCounter().originId > counter.originId) {
                                    insertCounter = false;
                                    LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Skipping counter: " + counter.originId);
                                    changesFblock = true;
                                }
                            }
                            if (insertCounter) {
                                unionDevice.printDevice.counters.addMaxCounter(counter);
                                LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Inserting Counter: " + counter.originId);
                            }
                        }
                        // Counters are persisted directly only when some were skipped on an
                        // existing device; a failure is logged and the rest of the merge
                        // continues.
                        if(changesFblock && status == 0){
                            try{
                                AgentManager.getInstance().getStoreHandler(this.agentId).persistCounters(unionDevice);
                            }
                            catch (Exception e){
                                AgentErrorHandler.logError("Failed to save Counter.", unionDevice);
                            }
                        }
                    }
                    else{
                        // An incremental package contributes only its highest counter, taken out
                        // of the received list and inserted under the same originId rule.
                        PrintCounter counter = device.printDevice.counters.removeMaxCounter();
                        if (counter != null) {
                            boolean insertCounter = true;
                            if(unionDevice.printDevice.counters.getMaxCounter() != null){
                                if (unionDevice.printDevice.counters.getMaxCounter().originId > counter.originId) {
                                    insertCounter = false;
                                    LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Skipping counter: " + counter.originId);
                                }
                            }
                            if (insertCounter) {
                                unionDevice.printDevice.counters.addMaxCounter(counter);
                                LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Inserting Counter: " + counter.originId);
                            }
                        }
                    }

                    // Runs after the counter merge so that change and order references can find
                    // newly inserted counters by originId.
                    fixReferenceIds(agentHandlerHolder, device, unionDevice);
                    PrintCounter maxCounter = unionDevice.printDevice.counters.getMaxCounter();
                    PrintCounter minCounter = unionDevice.printDevice.counters.getMinCounter();
                    // The store's counter set is reloaded only when the device holds two distinct
                    // counters, judged by counterId of the maximum and minimum.
                    if(maxCounter != null && minCounter != null && maxCounter.counterId != minCounter.counterId)agentHandlerHolder.getStoreHandler().loadCounterSet(unionDevice);

                    // Existing devices merge received alerts here; new devices already had theirs
                    // replayed before handleFoundDevice.
                    if(status == 0){
                        unionDevice.printDevice.alerts.updateAlerts(device.printDevice.alerts, this.agentId, null, false, null, LogHandler.getHandler(LogManager.logger).logThinAgent);
                    }

                    if(data.fullSync){
                        // forceUpdate stays on while toner orders, changes, incremental levels and
                        // older levels are persisted, and is switched off after the level loop;
                        // each persist has its own catch so one failure does not stop the others.
                        AgentManager.getInstance().getStoreHandler(this.agentId).getStore().forceUpdate = true;
                        try{
                            AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerOrders(device);
                        }
                        catch (Exception e){
                            AgentErrorHandler.logError("Failed to save TonerOrders", unionDevice);
                        }
                        try{
                            AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerChanges(device);
                        }
                        catch (Exception e){
                            AgentErrorHandler.logError("Failed to save TonerChanges", unionDevice);
                        }
                        try{
                            AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerIncLevels(data.incTonerlevels);
                        }
                        catch (Exception e){
                            AgentErrorHandler.logError("Failed to save Tonerlevels.", unionDevice);
                        }

                        // Each received toner that exists locally is tagged with this agent and
                        // reassigned. Its levels older than the local maximum by originId are
                        // persisted straight to the store; newer ones go through addTonerLevel
                        // with the device definition. Example: local maximum origin 50, incoming
                        // 40 is persisted only, incoming 60 is added.
                        Iterator tonerIterator = device.printDevice.toners.iterator();
                        while (tonerIterator.hasNext()){
                            Toner toner = (Toner)tonerIterator.next();
                            Toner uToner = unionDevice.printDevice.toners.getById(toner.tonerId);
                            if(uToner != null){
                                uToner.agentId = this.agentId;
                                unionDevice.reassignPart(uToner);
                                Iterator levelIterator = toner.tonerLevels.iterator();
                                while (levelIterator.hasNext()){
                                    TonerLevel level = (TonerLevel) levelIterator.next();
                                    boolean insertLevel = true;
                                    if(uToner.tonerLevels.getMaxLevel() != null){
                                        if (uToner.tonerLevels.getMaxLevel().originId > level.originId) {
                                            insertLevel = false;
                                            try{
                                                AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerLevel(unionDevice, uToner, level);
                                            }
                                            catch (Exception e){
                                                AgentErrorHandler.logError("Failed to save Tonerlevels.", unionDevice);
                                            }
                                            LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Skipping level: " + level.originId);
                                        }
                                    }

                                    if (insertLevel) {
                                        uToner.tonerLevels.addTonerLevel(level, DefinitionCache.getInstance(this.agentId).getDeviceDefinition(unionDevice), LogHandler.getHandler(LogManager.logger).logThinAgent);
                                        LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Inserting level: " + level.originId);
                                    }
                                }
                            }
                        }
                        AgentManager.getInstance().getStoreHandler(this.agentId).getStore().forceUpdate = false;

                        // cleanup data (only the latest toner level and changes)
                        Iterator tit = unionDevice.printDevice.toners.iterator();
                        while (tit.hasNext()){
                            Toner toner = (Toner)tit.next();
                            // Only the highest level is kept in memory, and of the changes only
                            // the results of getMaxUnChanged and getMaxChanged; the toner's order
                            // set is then reloaded from the store.
                            if(toner.tonerLevels.size() > 1){
                                TonerLevel level = toner.tonerLevels.getMaxLevel();
                                toner.tonerLevels.clear();
                                if(level != null)toner.tonerLevels.add(level);
                            }
                            if(toner.tonerChanges.size() > 1){
                                TonerChange uchanged = toner.tonerChanges.getMaxUnChanged();
                                TonerChange changed = toner.tonerChanges.getMaxChanged();
                                toner.tonerChanges.clear();
                                if(uchanged != null)toner.tonerChanges.add(uchanged);
                                if(changed != null)toner.tonerChanges.add(changed);
                            }
                            agentHandlerHolder.getStoreHandler().loadTonerOrderSet(unionDevice, toner);
                        }
                    }
                    else{
                        // Walks the local toners and looks up the received toner with the same id;
                        // at most one level per toner is merged, the received maximum removed from
                        // the received list.
                        Iterator tonerIterator = unionDevice.printDevice.toners.iterator();
                        while (tonerIterator.hasNext()){
                            Toner toner = (Toner)tonerIterator.next();
                            toner.agentId = this.agentId;
                            unionDevice.reassignPart(toner);
                            Toner localToner = device.printDevice.toners.getById(toner.tonerId);
                            TonerLevel level = localToner.tonerLevels.removeMaxLevel();
                            if(level != null){
                                boolean insertLevel = true;
                                boolean force = false;
                                // The last incremental decrease takes priority, then the last
                                // increase. Only when neither exists does an AcceptIncLevels
                                // command force the insert: for its tonerId if set, otherwise for
                                // every toner of its device.
                                if(localToner.lastIncLevelDecrease != null){
                                    level = localToner.lastIncLevelDecrease;
                                }
                                else if(localToner.lastIncLevelIncrease != null){
                                    level = localToner.lastIncLevelIncrease;
                                }
                                else if(data.remoteCommand != null && data.remoteCommand.remoteCmd == CommandEnum.AcceptIncLevels){
                                    if(!StringUtils.isNullOrEmpty(data.remoteCommand.tonerId)){
                                        if(data.remoteCommand.tonerId.equals(toner.tonerId)){
                                            force = true;
                                        }
                                    }
                                    else{
                                        if(data.remoteCommand.deviceId.equals(toner.deviceId)){
                                            force = true;
                                        }
                                    }
                                }
                                // The chosen level is dropped when the local maximum level has a
                                // higher originId, whether or not the insert was forced.
                                if(toner.tonerLevels.getMaxLevel() != null){
                                    if (toner.tonerLevels.getMaxLevel().originId > level.originId) {
                                        insertLevel = false;
                                        LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Skipping level: " + level.originId);
                                    }
                                }
                                if (insertLevel) {
                                    toner.tonerLevels.addTonerLevel(level, force, DefinitionCache.getInstance(this.agentId).getDeviceDefinition(unionDevice), LogHandler.getHandler(LogManager.logger).logThinAgent);
                                    LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Inserting level: " + level.originId);
                                }
                            }
                        }
                    }

                    // Persists the merged device and clears the store change list before the sync
                    // times are stored.
                    agentHandlerHolder.getDeviceHandler().persistFetchedDeviceData(unionDevice);
                    this.storeHandler.getStore().changelist = null;

                    //Set Sync Times
                    agentHandlerHolder.getThinAgentClients().getDeviceSyncTimes().setDownSyncTime(unionDevice.deviceId, data.deviceLastDownSync);
                    // The device down-sync time comes from the remote's report and the up-sync
                    // time from the package; the device server sync time is cleared only when the
                    // remote echoes the same value, then the table is saved.
                    agentHandlerHolder.getThinAgentClients().getDeviceSyncTimes().setUpSyncTime(unionDevice.deviceId, data.syncTimestamp);
                    if(data.deviceServerSyncTime != null && agentHandlerHolder.getThinAgentClients().getDeviceSyncTimes().getServerSyncTime(unionDevice.deviceId) != null && data.deviceServerSyncTime.equals(agentHandlerHolder.getThinAgentClients().getDeviceSyncTimes().getServerSyncTime(unionDevice.deviceId))){
                        agentHandlerHolder.getThinAgentClients().getDeviceSyncTimes().setServerSyncTime(unionDevice.deviceId, null);
                    }
                    agentHandlerHolder.getThinAgentClients().getDeviceSyncTimes().save("deviceSyncTimes", this.agentId);
                }

                // Client times are updated for every non-deleted device, including statuses 4 to
                // 7; lastFullSync moves only on full packages, and the echoed serverSyncTime is
                // cleared as in the basic overload.
                if(data.thinAgentClient != null){
                    data.thinAgentClient.downSyncTimestamp = data.lastDownSync;
                }
                if(data.thinAgentClient != null){
                    data.thinAgentClient.upSyncTimestamp = data.syncTimestamp;
                }
                if(data.thinAgentClient != null && data.fullSync){
                    data.thinAgentClient.lastFullSync = data.syncTimestamp;
                }

                //Send Downsync here
                if(data.serverSyncTime != null && data.thinAgentClient != null && data.thinAgentClient.serverSyncTime != null && data.serverSyncTime.equals(data.thinAgentClient.serverSyncTime)){
                    data.thinAgentClient.serverSyncTime = null;
                }
                // The reply carries the merged device and the handleFoundDevice status, 0 for an
                // existing device.
                sendSyncData(unionDevice, data.agentId, this.storeHandler, status, data.packageId);
            }
            else{
                // The device stops being tracked for thin sync and its removal is written to the
                // device sync table.
                agentHandlerHolder.getThinAgentClients().removeThinDevice(unionDevice.deviceId);
                agentHandlerHolder.getThinAgentClients().getDeviceSyncTimes().save("deviceSyncTimes", this.agentId);
            }
        }
        catch (Exception e){
            if(device != null){
                LogHandler.getHandler(LogManager.logger).logThinAgent.severe("Failed to update local data for device: " + device.deviceId + " source agent: " + data.agentId);
            }
            AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
        }
        finally{
            try {
                // Runs on every path: clears the change list, closes the store and persists the
                // client list with its updated timestamps.
                this.storeHandler.getStore().changelist = null;
                closeAgentStore();
                agentHandlerHolder.getThinAgentClients().save("thinAgentClients", this.agentId);
            }
            catch (Exception e){
                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
            }
        }
        return reply;
    }


    /**
     * Handles a package from a local agent describing one printer. It registers the location and
     * the client, marked agentType 1 so sendSyncData never replies to it. When printerDetail is
     * given, it finds or creates a virtual device for that printer, adds it through
     * handleFoundDevice if new and updates it through LocalAgentCore. The agent store is not
     * opened and no reply is sent. Always returns true.
     */
    public boolean handleReceivedData(AMQP.BasicProperties properties, ThinAgentSyncData data, PrinterDetailInfo printerDetail){
        LocalAgentCore localAgentCore = LocalAgentCore.getInstance(this.agentId);
        boolean reply = true;
        IAgentHandlers agentHandlerHolder = null;
        agentHandlerHolder = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
        boolean added = false;
        LogHandler.getHandler(LogManager.logger).logThinAgent.info("Received Localagent device data package with DeviceId: " + data.deviceId + " and serial:"+ data.deviceSerial +" from Agent: " +data.agentId);

        try{
            Location agentLocation = null;
            if(data.agentLocation != null){
                // Any location with the same contactId is replaced, not merged, and persisted on
                // its own.
                if(agentHandlerHolder.getContactHandler().getLocations().getById(data.agentLocation.contactId) != null){
                    agentHandlerHolder.getContactHandler().getLocations().removeById(data.agentLocation.contactId);
                }
                agentHandlerHolder.getContactHandler().getLocations().add(data.agentLocation);
                agentHandlerHolder.getContactHandler().persistLocation(data.agentLocation);
                agentLocation = data.agentLocation;
            }
            if(data.thinAgentClient != null){
                // Without a location the client's location field becomes null while any earlier
                // locationId is kept.
                if(data.agentLocation != null)data.thinAgentClient.locationId = data.agentLocation.contactId;
                data.thinAgentClient.location = data.agentLocation;
                data.thinAgentClient.agentType = 1;
                agentHandlerHolder.getThinAgentClients().addUpdateThinClient(data.thinAgentClient);
                NetworkDevice unionDevice = null;

                // Without printer details only the client record is updated, and its up-sync time
                // stays unchanged.
                if(printerDetail != null){
                    // The device is found by the printer's local device id, then by the virtual
                    // MAC built from the same id.
                    unionDevice = agentHandlerHolder.getDeviceHandler().getPrintDevices().getByLocalDeviceId(printerDetail.deviceInstanceID);
                    if(unionDevice == null){
                        unionDevice = agentHandlerHolder.getDeviceHandler().getPrintDevices().getByMac(localAgentCore.buildVirtualMac(printerDetail.deviceInstanceID));
                    }
                    if(unionDevice != null){
                        unionDevice.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getFullUpdateOptions(unionDevice);

                    }
                    else{
                        // A new device takes this agent's id from the current config and the
                        // client's IP and host name. Example: host pc01.corp gives the name pc01,
                        // while a host name equal to the IP gives the IP as name.
                        unionDevice = new NetworkDevice(ConfigManager.getCurrentConfig().getAgentId());
                        unionDevice.ipAddress = data.thinAgentClient.agentIP;
                        unionDevice.hostName = data.thinAgentClient.agentHostname;
                        unionDevice.deviceAdded = new Timestamp(new Date().getTime());
                        if(!unionDevice.ipAddress.equals(unionDevice.hostName)){
                            unionDevice.name = unionDevice.hostName.split("\\.")[0];
                        }
                        else{
                            unionDevice.name = unionDevice.ipAddress;
                        }
                        unionDevice.isReachable = true;
                        unionDevice.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getSnmpScanOptions(unionDevice);
                        added = true;
                    }
                    ScanSettings ss = new ScanSettings(AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig());
                    ss.scanMode = 99;
                    ss.fromThinAgent = true;
                    ss.log = LogHandler.getHandler(LogManager.logger).logSnmp;

                    if(unionDevice.printDevice == null)unionDevice.initPrintDevice();
                    // The name is then replaced by the client host name for new and existing
                    // devices alike.
                    unionDevice.name = data.thinAgentClient.agentHostname;
                    String deviceName = data.thinAgentClient.agentHostname;
                    // When nameCleanPattern matches, its first group becomes the base name. If the
                    // name is empty or equals that base, the port is appended. Example: host pc01
                    // that does not match gives pc01_#USB001; a matching host whose group differs
                    // keeps the full host name without a port.
                    Matcher m = NetworkManager.nameCleanPattern.matcher(unionDevice.name);
                    if(m.matches()){
                        deviceName = m.group(1);
                    }
                    if(StringUtils.isNullOrEmpty(unionDevice.name) || unionDevice.name.equals(deviceName)){
                        unionDevice.name = deviceName + "_#" + printerDetail.portName;
                    }

                    // An existing MAC is kept; only an empty one gets the virtual MAC from the
                    // instance id.
                    if(StringUtils.isNullOrEmpty(unionDevice.macAddress))unionDevice.macAddress = localAgentCore.buildVirtualMac(printerDetail.deviceInstanceID);

                    if(!StringUtils.isNullOrEmpty(printerDetail.deviceInstanceID)){
                        unionDevice.printDevice.localDeviceId = printerDetail.deviceInstanceID;
                    }
                    unionDevice.sysDescription = data.thinAgentClient.agentName + " " + data.thinAgentClient.agentVersion;
                    unionDevice.printDevice.serialNo = printerDetail.serialNo;
                    unionDevice.model = printerDetail.model;
                    unionDevice.manufacturer = printerDetail.manufacturer;
                    // Clears only the Mac and NotScanned warning bits; all other tracking flags
                    // keep their values.
                    unionDevice.trackingWarningFlags = unionDevice.trackingWarningFlags & ~TrackingWarningFlags.Mac.getValue();
                    unionDevice.trackingWarningFlags = unionDevice.trackingWarningFlags & ~TrackingWarningFlags.NotScanned.getValue();

                    // The chained assignment sets the same device type on both the device and the
                    // printer details.
                    unionDevice.deviceType = printerDetail.deviceType = DeviceTypes.SCPushLocalAgent.getValue();
                    unionDevice.extServiceTypes = 5;
                    if(agentLocation != null)unionDevice.contactId = agentLocation.contactId;

                    int status = 0;

                    // Only newly created devices go through handleFoundDevice; existing ones keep
                    // status 0 and go straight to the update below.
                    if(added){
                        status = AgentManager.getInstance().getDeviceHandler(this.agentId).handleFoundDevice(unionDevice, true, ss);
                        switch(status){
                            case 1:
                                //add successful
                                LogHandler.getHandler(LogManager.logger).logThinAgent.info(String.format(ThreadLocalizer.getRestLocalizer().addManaged, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                                break;
                            case 2:
                                //add Unmanaged
                                LogHandler.getHandler(LogManager.logger).logThinAgent.info(String.format(ThreadLocalizer.getRestLocalizer().addUnmanaged, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                                break;
                            case 3:
                                //add Managed but Licencerestrictions
                                LogHandler.getHandler(LogManager.logger).logThinAgent.info(String.format(ThreadLocalizer.getRestLocalizer().addManaged, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                                LogHandler.getHandler(LogManager.logger).logThinAgent.warning(String.format(ThreadLocalizer.getRestLocalizer().addNoLicense, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                                break;
                            case 4:
                                //Device already known
                                LogHandler.getHandler(LogManager.logger).logThinAgent.warning(String.format(ThreadLocalizer.getRestLocalizer().addKnown, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                                break;
                            case 5:
                                //general error
                                LogHandler.getHandler(LogManager.logger).logThinAgent.warning(String.format(ThreadLocalizer.getRestLocalizer().addFailed, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                                break;
                            case 6:
                                //restricted general
                                LogHandler.getHandler(LogManager.logger).logThinAgent.warning(String.format(ThreadLocalizer.getRestLocalizer().addFailedGeneral, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                                break;
                            case 7:
                                //Ignore added
                                LogHandler.getHandler(LogManager.logger).logThinAgent.warning(String.format(ThreadLocalizer.getRestLocalizer().addIgnored, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model));
                                break;
                            case 8:
                                LogHandler.getHandler(LogManager.logger).logThinAgent.info(String.format(ThreadLocalizer.getRestLocalizer().addGroupCreated, unionDevice.name, unionDevice.ipAddress, unionDevice.manufacturer, unionDevice.model, unionDevice.manufacturer));
                                break;
                            default:
                                break;
                        }
                    }


                    // Statuses 4 to 7 leave the device unregistered and unpersisted, but the
                    // client's up-sync time is still moved.
                    if(status < 4 || status == 8){
                        localAgentCore.updateLocalDeviceData(unionDevice, printerDetail, false, null);
                        agentHandlerHolder.getThinAgentClients().addThinDevice(unionDevice.deviceId, data.agentId);
                        agentHandlerHolder.getDeviceHandler().persistFetchedDeviceData(unionDevice);
                    }

                    if(data.thinAgentClient != null){
                        data.thinAgentClient.upSyncTimestamp = data.syncTimestamp;
                    }

                }
            }
        }
        catch (Exception e){
            if(printerDetail != null){
                LogHandler.getHandler(LogManager.logger).logThinAgent.severe("Failed to update local data for device: " + printerDetail.deviceInstanceID + " source agent: " + data.agentId);
            }
            AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
        }
        finally{
            try {
                // The client list is saved on every path, so the agentType and location set above
                // are persisted even when the device update fails.
                agentHandlerHolder.getThinAgentClients().save("thinAgentClients", this.agentId);
            }
            catch (Exception e){
                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
            }
        }
        return reply;
    }
    /**
     * Rewrites the references that received toner changes and orders hold, from the remote's ids
     * to the local level and counter ids of the merged device. Each lookup tries the in-memory
     * lists by originId first and then the store; a reference found in neither keeps its received
     * value. Every change and order gets a new timestamp even when the device has no local match.
     */
    private void fixReferenceIds(IAgentHandlers agentHandlerHolder, NetworkDevice device, NetworkDevice unionDevice) throws Exception{
        boolean updateTimestamp = true;
        Iterator it = device.printDevice.toners.iterator();
        while (it.hasNext()){
            Toner toner = (Toner) it.next();

            toner.tonerChanges.sortById();
            Iterator cit = toner.tonerChanges.iterator();
            while (cit.hasNext()){
                TonerChange change = (TonerChange) cit.next();
                if(updateTimestamp)change.updateTimestamp();
                if(unionDevice != null && unionDevice.printDevice != null){
                    Toner uToner =  unionDevice.printDevice.toners.getById(toner.tonerId);
                    if(uToner != null){
                        TonerLevel lastLevel = uToner.tonerLevels.getByOrigin(change.insertLevelId);
                        if(lastLevel == null){
                            lastLevel = agentHandlerHolder.getStoreHandler().getTonerLevelByOrigin(uToner, change.insertLevelId);
                        }
                        if(lastLevel != null){
                            change.insertLevelId = lastLevel.tonerLevelId;
                        }
                        TonerLevel changeLevel = uToner.tonerLevels.getByOrigin(change.changeLevelId);
                        if(changeLevel == null){
                            changeLevel = agentHandlerHolder.getStoreHandler().getTonerLevelByOrigin(uToner, change.changeLevelId);
                        }
                        if(changeLevel != null){
                            change.changeLevelId = changeLevel.tonerLevelId;
                        }
                        PrintCounter insertCounter = unionDevice.printDevice.counters.getByOrigin(change.insertCounterId);
                        if(insertCounter == null){
                            insertCounter = agentHandlerHolder.getStoreHandler().getPrintCounterByOrigin(unionDevice, change.insertCounterId);
                        }
                        if(insertCounter != null){
                            change.insertCounterId = insertCounter.counterId;
                        }
                        PrintCounter changeCounter = unionDevice.printDevice.counters.getByOrigin(change.changeCounterId);
                        if(changeCounter == null){
                            changeCounter = agentHandlerHolder.getStoreHandler().getPrintCounterByOrigin(unionDevice, change.changeCounterId);
                        }
                        if(changeCounter != null){
                            change.changeCounterId = changeCounter.counterId;
                        }
                    }
                }
            }
            Iterator oit = toner.tonerOrders.iterator();
            while (oit.hasNext()){
                TonerOrder order = (TonerOrder)oit.next();
                if(updateTimestamp)order.updateTimestamp();
                if(unionDevice != null && unionDevice.printDevice != null){
                    Toner uToner =  unionDevice.printDevice.toners.getById(toner.tonerId);
                    if(uToner != null){
                        TonerLevel changeLevel = uToner.tonerLevels.getByOrigin(order.tonerLevelId);
                        if(changeLevel == null){
                            changeLevel = agentHandlerHolder.getStoreHandler().getTonerLevelByOrigin(uToner, order.tonerLevelId);
                        }
                        if(changeLevel != null){
                            order.tonerLevelId = changeLevel.tonerLevelId;
                        }
                        PrintCounter changeCounter = unionDevice.printDevice.counters.getByOrigin(order.counterId);
                        if(changeCounter == null){
                            changeCounter = agentHandlerHolder.getStoreHandler().getPrintCounterByOrigin(unionDevice, order.counterId);
                        }
                        if(changeCounter != null){
                            order.counterId = changeCounter.counterId;
                        }
                    }
                }
            }


        }


    }
    /**
     * Prepares incremental levels the same way as normal ones: originId takes the remote id when
     * still 0, and tonerLevelId becomes the id of the stored incremental level with that origin,
     * or 0. Example: received id 57 with origin 0 and a stored level of origin 57 and id 912
     * yields origin 57 and id 912. Unlike other lookups, only the store is searched.
     */
    private void fixIncLevelIds(IAgentHandlers agentHandlerHolder, TonerLevelList levels, NetworkDevice unionDevice) throws Exception{
        boolean updateTimestamp = true;
        Iterator it = levels.iterator();
        while (it.hasNext()){
            TonerLevel level = (TonerLevel)it.next();
            if(updateTimestamp)level.updateTimestamp();
            if(level.originId == 0){
                level.originId = level.tonerLevelId;
                level.tonerLevelId = 0;
            }
            else{
                level.tonerLevelId = 0;
            }
            if(unionDevice != null && unionDevice.printDevice != null){
                Toner uToner =  unionDevice.printDevice.toners.getById(level.tonerId);
                if(uToner != null){
                    TonerLevel uTonerLevel = agentHandlerHolder.getStoreHandler().getIncTonerLevelByOrigin(uToner, level.originId);
                    if(uTonerLevel != null){
                        level.tonerLevelId = uTonerLevel.tonerLevelId;
                    }
                }
            }
        }
    }
    /**
     * Prepares a received device for merging. For counters, alerts, incremental levels and each
     * toner's levels, the received id moves into originId when that is 0 and the id is replaced by
     * the matching local id, or 0 when none exists. Full packages give unmatched levels fresh
     * local ids. Every processed record gets a new timestamp. Nothing is done when the device has
     * no print data.
     */
    private void fixRemoteIds(IAgentHandlers agentHandlerHolder, NetworkDevice device, NetworkDevice unionDevice, ThinAgentSyncData data) throws Exception{
        boolean updateTimestamp = true;
        Iterator it;
        if(device.printDevice != null){
            device.printDevice.counters.sortById();
            it = device.printDevice.counters.iterator();

            while (it.hasNext()){
                PrintCounter counter = (PrintCounter) it.next();
                if(updateTimestamp)counter.updateTimestamp();
                TCounter tcounter = null;
                // For a counter created on the remote, its sub-counter keyed by the old id follows
                // the counter's new id, which is 0 until a local counter matches below.
                if(counter.originId == 0){
                    counter.originId = counter.counterId;
                    counter.counterId = 0;
                    if(counter.tCounters != null){
                        tcounter = counter.tCounters.getById(counter.originId);
                    }
                    if(tcounter != null){
                        tcounter.counterId = counter.counterId;
                        if(updateTimestamp)tcounter.updateTimestamp();
                    }
                }
                else{
                    counter.counterId = 0;
                }
                if(unionDevice != null && unionDevice.printDevice != null){
                    PrintCounter uCounter = unionDevice.printDevice.counters.getByOrigin(counter.originId);
                    if(uCounter == null){
                        uCounter = agentHandlerHolder.getStoreHandler().getPrintCounterByOrigin(unionDevice, counter.originId);
                    }
                    if(uCounter != null){
                        counter.counterId = uCounter.counterId;
                        // A matching local counter's id is also pushed to the received
                        // sub-counter, but only when the local counter holds a sub-counter under
                        // the same origin id.
                        if(counter.tCounters != null && uCounter.tCounters != null){
                            if(uCounter.tCounters.getById(counter.originId) != null){
                                if(tcounter == null)tcounter = counter.tCounters.getById(counter.originId);
                                if(tcounter != null)tcounter.counterId = counter.counterId;
                            }
                        }
                    }
                }
            }
            device.printDevice.alerts.sortById();
            it = device.printDevice.alerts.iterator();
            while (it.hasNext()){
                DeviceAlert alert = (DeviceAlert) it.next();
                if(updateTimestamp)alert.updateTimestamp();
                // Same origin handling for alerts: the remote id is kept as originId and the local
                // id is looked up in memory first, then in the store.
                if(alert.originId == 0){
                    alert.originId = alert.alertId;
                    alert.alertId = 0;
                }
                else{
                    alert.alertId = 0;
                }
                if(unionDevice != null && unionDevice.printDevice != null){
                    DeviceAlert uAlert = unionDevice.printDevice.alerts.getByOrigin(alert.originId);
                    if(uAlert == null){
                        uAlert = agentHandlerHolder.getStoreHandler().getAlertByOrigin(unionDevice, alert.originId);
                    }
                    if(uAlert != null && uAlert != null){
                        alert.alertId = uAlert.alertId;
                    }
                }
            }
            // Incremental levels are remapped before the toners so the last increase and decrease
            // lookups further down can find their local ids in this list.
            if(data.incTonerlevels != null){
                data.incTonerlevels.sortById();
                fixIncLevelIds(agentHandlerHolder, data.incTonerlevels, unionDevice);
            }
            it = device.printDevice.toners.iterator();
            while (it.hasNext()){
                Toner toner = (Toner)it.next();
                if(updateTimestamp)toner.updateTimestamp();
                toner.tonerLevels.sortById();
                toner.tonerChanges.sortById();
                TonerLevelList incTonerLevels = null;
                boolean hasIncLevels = false;
                // Only on full packages: the toner's normal levels join its incremental levels so
                // that the id assignment below also covers normal levels without a local match.
                if(data.incTonerlevels != null && data.fullSync){
                    incTonerLevels = data.incTonerlevels.getByTonerId(toner.tonerId);
                    if(incTonerLevels.size() > 0){
                        hasIncLevels = true;
                    }
                }
                if(hasIncLevels){
                    incTonerLevels.addAll(toner.tonerLevels);
                }

                Iterator levelIt = toner.tonerLevels.iterator();
                while (levelIt.hasNext()){
                    TonerLevel level = (TonerLevel) levelIt.next();
                    if(updateTimestamp)level.updateTimestamp();
                    if(level.originId == 0){
                        level.originId = level.tonerLevelId;
                        level.tonerLevelId = 0;
                    }
                    else{
                        level.tonerLevelId = 0;
                    }
                    if(unionDevice != null && unionDevice.printDevice != null){
                        Toner uToner =  unionDevice.printDevice.toners.getById(toner.tonerId);
                        if(uToner != null){
                            TonerLevel uTonerLevel = uToner.tonerLevels.getByOrigin(level.originId);
                            if(uTonerLevel == null){
                                uTonerLevel = agentHandlerHolder.getStoreHandler().getTonerLevelByOrigin(uToner, level.originId);
                            }
                            if(uTonerLevel != null){
                                level.tonerLevelId = uTonerLevel.tonerLevelId;
                            }
                        }
                    }
                }
                // Sorting by originId makes new ids come from the id manager in the remote's
                // creation order; levels already matched locally keep their ids.
                if(hasIncLevels){
                    // assign new local ids to levels that have none yet
                    incTonerLevels.sortByOriginId();
                    levelIt = incTonerLevels.iterator();
                    while (levelIt.hasNext()){
                        TonerLevel incLevel = (TonerLevel) levelIt.next();
                        if(incLevel.tonerLevelId == 0){
                            incLevel.tonerLevelId = agentHandlerHolder.getStoreHandler().getStore().getIdManager().getTonerLevelId();
                        }
                    }
                }

                // Extra data sent for the toner is applied before its last increase and decrease
                // levels are remapped.
                data.tonerExtraData.useTonerExtraData(toner, data);
                // The last decrease level follows the same origin rule; its local id comes from
                // the received incremental levels first, then from the store's incremental levels.
                if(toner.lastIncLevelDecrease != null){
                    if(updateTimestamp)toner.lastIncLevelDecrease.updateTimestamp();
                    if(toner.lastIncLevelDecrease.originId == 0){
                        toner.lastIncLevelDecrease.originId = toner.lastIncLevelDecrease.tonerLevelId;
                        toner.lastIncLevelDecrease.tonerLevelId = 0;
                    }
                    else{
                        toner.lastIncLevelDecrease.tonerLevelId = 0;
                    }
                    if(unionDevice != null && unionDevice.printDevice != null){
                        Toner uToner =  unionDevice.printDevice.toners.getById(toner.tonerId);
                        if(uToner != null){
                            TonerLevel uTonerLevel = data.incTonerlevels.getByOrigin(toner.lastIncLevelDecrease.originId);
                            if(uTonerLevel == null){
                                uTonerLevel = agentHandlerHolder.getStoreHandler().getIncTonerLevelByOrigin(uToner, toner.lastIncLevelDecrease.originId);
                            }
                            if(uTonerLevel != null){
                                toner.lastIncLevelDecrease.tonerLevelId = uTonerLevel.tonerLevelId;
                            }
                        }
                    }
                }
                // The last increase level is remapped exactly like the last decrease above.
                if(toner.lastIncLevelIncrease != null){
                    if(updateTimestamp)toner.lastIncLevelIncrease.updateTimestamp();
                    if(toner.lastIncLevelIncrease.originId == 0){
                        toner.lastIncLevelIncrease.originId = toner.lastIncLevelIncrease.tonerLevelId;
                        toner.lastIncLevelIncrease.tonerLevelId = 0;
                    }
                    else{
                        toner.lastIncLevelIncrease.tonerLevelId = 0;
                    }
                    if(unionDevice != null && unionDevice.printDevice != null){
                        Toner uToner =  unionDevice.printDevice.toners.getById(toner.tonerId);
                        if(uToner != null){
                            TonerLevel uTonerLevel = data.incTonerlevels.getByOrigin(toner.lastIncLevelIncrease.originId);
                            if(uTonerLevel == null){
                                uTonerLevel = agentHandlerHolder.getStoreHandler().getIncTonerLevelByOrigin(uToner, toner.lastIncLevelIncrease.originId);
                            }
                            if(uTonerLevel != null){
                                toner.lastIncLevelIncrease.tonerLevelId = uTonerLevel.tonerLevelId;
                            }
                        }
                    }
                }
            }
        }
    }
}
