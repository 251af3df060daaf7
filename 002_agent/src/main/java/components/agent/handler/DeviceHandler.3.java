package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.snmp.SnmpCore;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;
import java.util.List;
import java.util.logging.Logger;

public class DeviceHandler implements IDeviceHandler
{
    protected String agentId;

    @Override
    public NetworkDevice updateDeviceBean(final NetworkDevice device, final String sc_username) throws IllegalAccessException, NoSuchFieldException, Exception
    {
        NetworkDevice newDev = null;
        boolean recalc = false;
        boolean canPrint = false;
        boolean useLicense = false;
        newDev = this.getDeviceById(device.deviceId);
        if (newDev != null) {
            canPrint = newDev.managed;
            useLicense = newDev.useLicense;
            device.printDevice.encoding = newDev.printDevice.encoding;
            device.printDevice.consoleEncoding = newDev.printDevice.consoleEncoding;
            if (newDev.manufacturer == null) {
                newDev.manufacturer = "";
            }
            if (device.manufacturer == null) {
                device.manufacturer = "";
            }
            if (newDev.model == null) {
                newDev.model = "";
            }
            if (device.model == null) {
                device.model = "";
            }
            if (!newDev.manufacturer.equalsIgnoreCase(device.manufacturer)) {
                recalc = true;
                if (device.manufacturer.equals("-")) {
                    device.cmanufacturer = "";
                    device.manufacturer = newDev.manufacturer;
                }
                else {
                    device.cmanufacturer = device.manufacturer;
                }
            }
            if (!newDev.model.equalsIgnoreCase(device.model)) {
                recalc = true;
                if (device.model.equals("-")) {
                    device.cmodel = "";
                    device.model = newDev.model;
                }
                else {
                    device.cmodel = device.model;
                }
            }
            newDev.cloneFrom(device);
            if (recalc) {
                newDev.reassignParts();
            }

            if (canPrint != device.managed) { //list removal and license
                if (canPrint) {
                    this.getManagedDevices().removeById(newDev);
                    this.getUnmanagedDevices().add(newDev);
                    newDev.isReachable = false;
                    AgentManager.getInstance().getLicenseHandler(agentId).removeLicense(newDev);
                    LogManager.logger.getLog().info("Device with ip: " + device.ipAddress + " set to unmanaged state by user: " + sc_username);
                }
                else {
                    this.getUnmanagedDevices().removeById(newDev);
                    this.getManagedDevices().add(newDev);
                    AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(newDev);
                    LogManager.logger.getLog().info("Device with ip: " + device.ipAddress + " set to managed state by user: " + sc_username);
                }
            }

            if (useLicense != device.useLicense) { //license
                if (useLicense) {
                    AgentManager.getInstance().getLicenseHandler(agentId).removeLicense(newDev);
                    newDev.trackingWarningFlags |= TrackingWarningFlags.licenseDeactivated.getValue();
                    newDev.isReachable = false;
                }
                else {
                    AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(newDev);
                    newDev.trackingWarningFlags &= ~TrackingWarningFlags.licenseDeactivated.getValue();
                }
            }

            if (StringUtils.isNullOrEmpty(newDev.groupId)) {
                newDev.groupId = "0";
            }
            return newDev;
        }
        throw new Exception(ThreadLocalizer.getRestLocalizer().machineNotPartOfDevicelist);
    }

    @Override
    public String updateSnmpData(final NetworkDevice device) throws Exception
    {
        String result = "";
        if (AgentManager.getInstance().isServerSite()) {
            return result;
        }
        if (!AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isAllowDataUpdate()) {
            return result;
        }
        if (!device.managed) {
            return result;
        }
        if (device.deviceType != DeviceTypes.NetworkPrinter.getValue()) {
            return result;
        }
        NetworkDevice newDev = null;
        newDev = this.getDeviceById(device.deviceId);
        if (newDev != null) {
            boolean update = true;
            boolean deviceNAme = false;
            boolean contact = false;
            boolean location = false;
            boolean inventory = false;
            boolean operator = false;
            SnmpRequest snmp = null;
            boolean isPendingSet = false;
            device.printDevice.encoding = newDev.printDevice.encoding;
            device.printDevice.consoleEncoding = newDev.printDevice.consoleEncoding;
            try {
                isPendingSet = (device.trackingWarningFlags & TrackingWarningFlags.pendingSet.getValue()) > 0;
                if (!newDev.name.equals(device.name) || isPendingSet) {
                    deviceNAme = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isAllowHostnameSet();
                }
                if (!newDev.contact.equals(device.contact) || isPendingSet) {
                    contact = true;
                }
                if (!newDev.location.equals(device.location) || isPendingSet) {
                    location = true;
                }
                if (!newDev.printDevice.inventoryNo.equals(device.printDevice.inventoryNo) || isPendingSet) {
                    inventory = true;
                }
                if (!newDev.printDevice.operator.equals(device.printDevice.operator) || isPendingSet) {
                    operator = true;
                }
                if (contact || location || inventory || operator || deviceNAme) {
                    newDev.trackingWarningFlags |= TrackingWarningFlags.pendingSet.getValue();
                    snmp = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
                    if (snmp != null) {
                        SnmpCore.getInstance().getPrintDeviceEncoding(device, snmp);
                        if (contact) {
                            try {
                                SnmpCore.getInstance().setSNMPContact(device, snmp);
                                update = true;
                            }
                            catch (final SnmpException ex) {
                                if (ex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                }
                                else {
                                    update = false;
                                }
                                result += ex.getLocalizedMessage();
                                AgentErrorHandler.handleException(ex, device);
                            }
                        }
                        if (location) {
                            try {
                                SnmpCore.getInstance().setSNMPLocation(device, snmp);
                                update = true;
                            }
                            catch (final SnmpException ex) {
                                if (ex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                }
                                else {
                                    update = false;
                                }
                                result += ex.getLocalizedMessage();
                                AgentErrorHandler.handleException(ex, device);
                            }
                        }
                        if (inventory) {
                            try {
                                SnmpCore.getInstance().setSNMPInventory(device, snmp);
                                update = true;
                            }
                            catch (final SnmpException ex) {
                                if (ex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                }
                                else {
                                    update = false;
                                }
                                result += ex.getLocalizedMessage();
                                AgentErrorHandler.handleException(ex, device);
                            }
                        }
                        if (operator) {
                            try {
                                SnmpCore.getInstance().setSNMPOperator(device, snmp);
                                update = true;
                            }
                            catch (final SnmpException ex) {
                                if (ex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                }
                                else {
                                    update = false;
                                }
                                result += ex.getLocalizedMessage();
                                AgentErrorHandler.handleException(ex, device);
                            }
                        }
                        if (deviceNAme) {
                            try {
                                SnmpCore.getInstance().setSNMPHostname(device, snmp);
                                update = true;
                            }
                            catch (final SnmpException ex) {
                                if (ex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                }
                                else {
                                    update = false;
                                }
                                result += ex.getLocalizedMessage();
                                AgentErrorHandler.handleException(ex, device);
                            }
                        }
                    }
                }
            }
            catch (final Exception e) {
                update = false;
            }
            finally {
                if (snmp != null) {
                    snmp.closeSession();
                }
                if (update) {
                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                }
            }
        }
        return result;
    }

    @Override
    public NetworkDevice getDeviceById(String deviceId) throws Exception
    {
        NetworkDevice device = null;
        device = this.getManagedDevices().getById(deviceId.trim());
        if (device == null) {
            device = this.getUnmanagedDevices().getById(deviceId.trim());
        }
        return device;
    }

    public NetworkDevice getDeviceByServiceId(String serviceId) throws Exception
    {
        NetworkDevice device = null;
        device = this.getManagedDevices().getByServiceId(serviceId.trim());
        if (device == null) {
            device = this.getUnmanagedDevices().getByServiceId(serviceId.trim());
        }
        return device;
    }

    public NetworkDevice getDeviceBySerialNo(String serialNo) throws Exception
    {
        NetworkDevice device = null;
        device = this.getManagedDevices().getBySerialNo(serialNo.trim());
        if (device == null) {
            device = this.getUnmanagedDevices().getBySerialNo(serialNo.trim());
        }
        return device;
    }

    public NetworkDevice getDeviceByDeviceObject(final NetworkDevice src) throws Exception
    {
        NetworkDevice device = null;
        device = this.getManagedDevices().getByMac(src.macAddress);
        if (device == null) {
            device = this.getManagedDevices().getBySerialNo(src.printDevice.serialNo);
        }
        if (device == null) {
            device = this.getUnmanagedDevices().getByMac(src.macAddress);
        }
        if (device == null) {
            device = this.getUnmanagedDevices().getBySerialNo(src.printDevice.serialNo);
        }
        return device;
    }

    public NetworkDevice getDeviceByMac(String macAddress) throws Exception
    {
        NetworkDevice device = null;
        device = this.getManagedDevices().getByMac(macAddress);
        if (device == null) {
            device = this.getUnmanagedDevices().getByMac(macAddress);
        }
        return device;
    }

    public NetworkDevice getDeviceByContractNo(String contractNo) throws Exception
    {
        NetworkDevice device = null;
        device = this.getManagedDevices().getByContractNo(contractNo.trim());
        if (device == null) {
            device = this.getUnmanagedDevices().getByContractNo(contractNo.trim());
        }
        return device;
    }

    @Override
    public DeviceGroup getGroupById(final String devGroupId)
    {
        try {
            return this.getDeviceGroups().getById(devGroupId);
        }
        catch (final Exception e) {
            AgentErrorHandler.handleException(e);
            return null;
        }
    }

    @Override
    public void checkForTonerOrder(final NetworkDevice device, final DeviceDefinition postfix) throws Exception
    {
        if (!device.managed) {
            return;
        }
        Logger snmpLogger = LogHandler.getHandler(LogManager.logger).logSnmp;
        device.getWriteLock(snmpLogger);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(snmpLogger);
                    if (toner.isTonerLevelLow && !toner.isTonerOrdered && device.isDoSuppliesOrdering() && toner.isTonerOrderEnabled() && toner.isPartOrderEnabled()) {
                        this.buildTonerOrder(device, toner, false, false, postfix);
                        AgentManager.getInstance().getStoreHandler(agentId).persistToner(device, toner);
                    }
                    else if (toner.isTonerLevelLow && !toner.isTonerOrdered && !device.isDoSuppliesOrdering()) {
                        snmpLogger.warning("Supply ordering disabled for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                    else if (toner.isTonerLevelLow && !toner.isTonerOrdered && !toner.isTonerOrderEnabled()) {
                        snmpLogger.warning("Supply ordering disabled by order threshold for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                    else if (toner.isTonerLevelLow && !toner.isTonerOrdered && !toner.isPartOrderEnabled()) {
                        snmpLogger.warning("Supply ordering disabled by part for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                }
                finally {
                    toner.releaseWriteLock(snmpLogger);
                }
            }
            AgentManager.getInstance().getStoreHandler(agentId).persistDevice(device);
        }
        finally {
            device.releaseWriteLock(snmpLogger);
        }
    }

    @Override
    public void checkForTonerPackOrder(final NetworkDevice device, final List<TonerOrder> buffer) throws Exception
    {
        if (!device.managed) {
            return;
        }
        Logger snmpLogger = LogHandler.getHandler(LogManager.logger).logSnmp;
        device.getWriteLock(snmpLogger);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(snmpLogger);
                    if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered && !toner.isOrderSupressed && !toner.isOrderCanceled && device.isDoSuppliesOrdering() && toner.isPartOrderEnabled() && toner.isTonerPackOrderEnabled() && device.isDoSuppliesPackOrdering()) {
                        TonerOrder tonerOrder = this.buildTonerOrder(device, toner, false, true, null);
                        AgentManager.getInstance().getStoreHandler(agentId).persistToner(device, toner);
                        if (tonerOrder != null) {
                            buffer.add(tonerOrder);
                        }
                    }
                    else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered && !toner.isOrderSupressed && !toner.isOrderCanceled && !device.isDoSuppliesOrdering()) {
                        snmpLogger.warning("Supply ordering disabled for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                    else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered && !toner.isOrderSupressed && !toner.isOrderCanceled && !toner.isTonerPackOrderEnabled()) {
                        snmpLogger.warning("Supply pack ordering disabled by order threshold for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                    else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered && !toner.isOrderSupressed && !toner.isOrderCanceled && !device.isDoSuppliesPackOrdering()) {
                        snmpLogger.warning("Supply pack ordering disabled for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                    else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered && !toner.isOrderSupressed && !toner.isOrderCanceled && !toner.isPartOrderEnabled()) {
                        snmpLogger.warning("Supply pack ordering disabled by part for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                }
                finally {
                    toner.releaseWriteLock(snmpLogger);
                }
            }
            AgentManager.getInstance().getStoreHandler(agentId).persistDevice(device);
        }
        finally {
            device.releaseWriteLock(snmpLogger);
        }
    }

    @Override
    public void checkForTonerChange(final NetworkDevice device, final DeviceDefinition postfix) throws Exception
    {
        if (!device.managed) {
            return;
        }
        Logger snmpLogger = LogHandler.getHandler(LogManager.logger).logSnmp;
        device.getWriteLock(snmpLogger);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(snmpLogger);
                    if (!toner.isTonerLevelLow && toner.isTonerChanged) {
                        this.buildTonerChange(device, toner, false, postfix);
                        AgentManager.getInstance().getStoreHandler(agentId).persistToner(device, toner);
                    }
                }
                finally {
                    toner.releaseWriteLock(snmpLogger);
                }
            }
            AgentManager.getInstance().getStoreHandler(agentId).persistDevice(device);
        }
        finally {
            device.releaseWriteLock(snmpLogger);
        }
    }

    @Override
    public void checkForTonerChangeRequest(final NetworkDevice device) throws Exception
    {
        if (!device.isDoSuppliesChangeRequests()) {
            return;
        }
        if (!device.managed) {
            return;
        }
        Logger snmpLogger = LogHandler.getHandler(LogManager.logger).logSnmp;
        device.getWriteLock(snmpLogger);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(snmpLogger);
                    if ((!toner.isTonerLevelEmpty || toner.isTonerChangeRequested) && !toner.forceChangeRequest) {
                        continue;
                    }
                    this.buildTonerChangeRequest(device, toner);
                }
                finally {
                    toner.releaseWriteLock(snmpLogger);
                }
            }
        }
        finally {
            device.releaseWriteLock(snmpLogger);
        }
    }

    @Override
    public void buildInitialTonerChanges(final NetworkDevice device) throws Exception
    {
        boolean persistData = false;
        if (StringUtils.isNullOrEmpty0(device.deviceId)) {
            return;
        }
        if (!device.isFetchTonerLevels()) {
            return;
        }
        for (final Toner toner : device.printDevice.toners) {
            TonerLevel maxLevel = toner.tonerLevels.getMaxLevel();
            TonerChange maxChange = toner.tonerChanges.getMaxUnChanged();
            if (maxLevel != null && maxChange == null) { //-- step 1: toner without an open change entry
                PrintCounter pCounter = device.printDevice.counters.getMaxCounter();
                TonerChange newChange = new TonerChange(device, toner, maxLevel, pCounter);
                toner.tonerChanges.add(newChange);
                toner.tonerChangesCalcBase.add(newChange);
                persistData = true;
            }
            else if (maxChange != null && maxChange.insertLevel == -99999 && toner.tonerMaxLevel > 0) { //-- step 2: tonerMaxLevel is calculated
                TonerLevel changeLevel = AgentManager.getInstance().getStoreHandler(agentId).getTonerLevel(toner, maxChange.insertLevelId);
                if (changeLevel != null && changeLevel.tonerMaxLevel == -99999) {
                    changeLevel.tonerMaxLevel = toner.tonerMaxLevel;
                    changeLevel.calcTonerLevel(null, toner);
                    if (changeLevel.tonerPercentLevel > -1) {

                        maxChange.insertLevel = changeLevel.tonerPercentLevel;
                        maxChange.updateTimestamp();

                        changeLevel.updateTimestamp();

                        toner.tonerChangesCalcBase.removeById(maxChange.tonerChangeId);
                        toner.tonerChangesCalcBase.add(maxChange);
                        persistData = true;
                    }
                }
            }
        }
        if (persistData) {
            AgentManager.getInstance().getStoreHandler(agentId).persistTonerChanges(device);
        }
    }

    @Override
    public void buildTonerChange(final NetworkDevice device, final Toner tonerCartridge, final boolean autoOrdered, final DeviceDefinition postfix) throws Exception
    {
        Logger snmpLogger = LogHandler.getHandler(LogManager.logger).logSnmp;
        if (device.deviceType == DeviceTypes.SCLocalAgent.getValue()) {
            snmpLogger = LogHandler.getHandler(LogManager.logger).logLocalAgent;
        }
        else if (device.extServiceTypes == 5) {
            snmpLogger = LogHandler.getHandler(LogManager.logger).logThinAgent;
        }
        this.buildTonerChange(device, tonerCartridge, autoOrdered, postfix, snmpLogger);
    }

}
