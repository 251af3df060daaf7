package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.events.FleetEventTypes;
import components.common.tplRenderer.XMLFile;
import components.core.contacts.Customer;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.GroupList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.netscan.ScanGroupHandling;
import components.core.netscan.ScanModes;
import components.core.netscan.ScanSettings;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

public class DeviceHandler implements IDeviceHandler {
   /**
    * Private Member
    */
   private GroupList deviceGroups;

   /**
    * Protected Members
    */
   protected String agentId;

   @Override
   public void persistFetchedDeviceData(
         NetworkDevice targetDevice,
         boolean fetchedToners,
         boolean fetchedCounters,
         boolean fetchedTrays,
         boolean fetchedCovers,
         boolean fetchedAlerts,
         boolean fetchedConsole,
         boolean fetchedExtendedScan,
         boolean checkSupplies)
            throws SQLException {

      if (targetDevice.deleted) {
         return;
      }

      if (targetDevice.printDevice != null && targetDevice.printDevice.alerts.size() > 0) {
         fetchedAlerts = true;
      }

      checkEvents(targetDevice);

      if (fetchedToners || fetchedCounters || fetchedTrays || fetchedCovers
            || fetchedAlerts || fetchedConsole || fetchedExtendedScan) {
         targetDevice.updateTimestamp();
         try {
            AgentManager.getInstance().getStoreHandler(agentId).persistDevice(targetDevice);
         } catch (Exception e) {
            AgentErrorHandler.logError("Failed to save Device.", targetDevice);
         }
      }

      if (fetchedToners) {
         try {
            AgentManager.getInstance().getStoreHandler(agentId).persistToners(targetDevice);
         } catch (Exception e) {
            AgentErrorHandler.logError("Failed to save Toners.", targetDevice);

         }
         try {
            AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevels(targetDevice);
         } catch (Exception e) {
            AgentErrorHandler.logError("Failed to save Tonerlevels.", targetDevice);
         }
         try {
            AgentManager.getInstance().getStoreHandler(agentId).persistLastTonerLevels(targetDevice);
         } catch (Exception e) {
            AgentErrorHandler.logError("Failed to save Last Tonerlevels.", targetDevice);
         }
      }

      if (fetchedCounters) {
         try {
            AgentManager.getInstance().getStoreHandler(agentId).persistCounters(targetDevice);
         } catch (Exception e) {
            AgentErrorHandler.logError("Failed to save Counters.", targetDevice);
         }
         try {
            AgentManager.getInstance().getStoreHandler(agentId).persistLastCounters(targetDevice);
         } catch (Exception e) {
            AgentErrorHandler.logError("Failed to save Last Counter.", targetDevice);
         }
      }

      try {
         if (fetchedTrays) {
            AgentManager.getInstance().getStoreHandler(agentId).persistInputTrays(targetDevice);
         }
      } catch (Exception e) {
         AgentErrorHandler.logError("Failed to save Input Trays.", targetDevice);
      }

      try {
         if (fetchedTrays) {
            AgentManager.getInstance().getStoreHandler(agentId).persistOutputTrays(targetDevice);
         }
      } catch (Exception e) {
         AgentErrorHandler.logError("Failed to save Output Trays.", targetDevice);
      }

      try {
         if (fetchedCovers) {
            AgentManager.getInstance().getStoreHandler(agentId).persistCovers(targetDevice);
         }
      } catch (Exception e) {
         AgentErrorHandler.logError("Failed to save Covers.", targetDevice);
      }

      try {
         if (fetchedAlerts) {
            AgentManager.getInstance().getStoreHandler(agentId).persistAlerts(targetDevice, true);
         }
      } catch (Exception e) {
         AgentErrorHandler.logError("Failed to save Alerts.", targetDevice);
      }

      try {
         if (fetchedConsole) {
            AgentManager.getInstance().getStoreHandler(agentId).persistConsole(targetDevice);
         }
      } catch (Exception e) {
         AgentErrorHandler.logError("Failed to save Console.", targetDevice);
      }

      if (checkSupplies) {
         checkSupplies(targetDevice);
      }

      if (fetchedCounters) {
         checkCounters(targetDevice);
      }

      try {
         AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().updateLastDevicesUpdate();
         AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().save(
               AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath(), true, true);
         RuntimeUtils.getInstance().flushDisk();
         AgentManager.getInstance().getAgentHandlerHolder(agentId).clearStoreHandler();
      } catch (Exception e) {
         ErrorHandler.handleException(e);
      }
   }

   public void checkEvents(NetworkDevice targetDevice) {
      if (targetDevice.isReachable
            && ((targetDevice.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue())
               != TrackingWarningFlags.DeviceValidate.getValue())) {
         targetDevice.eventState &= ~FleetEventTypes.deviceNotAccessible.getFlag();
      } else if (!targetDevice.isReachable) {
         if ((targetDevice.eventState & FleetEventTypes.deviceNotAccessible.getFlag())
               == FleetEventTypes.deviceNotAccessible.getFlag()) {
            return;
         }
         if (targetDevice.printDevice.lastDeviceStatusUpdate != null) {
            Calendar eventTime = Calendar.getInstance();
            eventTime.setTime(new Date(targetDevice.printDevice.lastDeviceStatusUpdate.getTime()));
            eventTime.add(Calendar.DAY_OF_YEAR,
                  AgentManager.getInstance().getConfigHandler(agentId).getEventConfig().getNotAccessibleDays());
            Calendar nTime = Calendar.getInstance();
            nTime.setTime(new Date());
            if (eventTime.before(nTime) == true) {
               try {
                  AgentManager.getInstance().getEventHandler(agentId).addDeviceNotAccessible(targetDevice,
                        targetDevice.printDevice.lastDeviceStatusUpdate);
                  targetDevice.eventState |= FleetEventTypes.deviceNotAccessible.getFlag();
               } catch (Exception e) {
                  AgentErrorHandler.handleException(e, targetDevice);
               }
            }
         }
      }

   }

   public void writeDeviceStatus() throws Exception {
      XMLFile deviceStatus = (XMLFile)
            XMLFile.loadDefinition(AgentManager.getInstance().
                  getConfigHandler(agentId).getSystemConfig().getTemplatePath() +
                  "/xmlFiles/DeviceStatus.xml",
                  XMLFile.class);
      deviceStatus.openOut(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceStatusPath() + "/DeviceStatus.xml");
      getManagedDevices().getReadLock();
      try {
         for (NetworkDevice device : getManagedDevices()) {
            deviceStatus.fillFieldValues(device, "");
            deviceStatus.fillFieldValues(device.printDevice, "");
            deviceStatus.renderLine();
         }
      } finally {
         getManagedDevices().releaseReadLock();
      }
      deviceStatus.closeOut();
   }

   public int addManagedDevice(NetworkDevice device, ScanSettings settings) throws SQLException {
      ScanGroupHandling result = ScanGroupHandling.addManaged;
      try {
         result = addDevice(device, true, settings);
      } catch (Exception e) {
         AgentErrorHandler.handleException(e, device);
      }

      if (result == ScanGroupHandling.addManaged) {
         AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(device);
         if (AgentManager.getInstance().getLicenseHandler(agentId).checkLicense(device)) {
            return 1;
         } else {
            return 3;
         }
      } else if (result == ScanGroupHandling.addUnmanaged) {
         return 2;
      } else if (result == ScanGroupHandling.createManufacturerGroup) {
         AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(device);
         if (AgentManager.getInstance().getLicenseHandler(agentId).checkLicense(device)) {
            return 5;
         } else {
            return 3;
         }
      } else {
         return 4;
      }
   }


   public boolean addUnmanagedDevice(NetworkDevice device, ScanSettings settings) throws Exception {
      addDevice(device, false, settings);

      return true;
   }


   public void updateDeviceCustomer(NetworkDevice device) throws Exception {
      Customer info = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
      device.customerNo = info.contactNo;
      device.customerName = info.company;
   }

   @Override
   public void updateDevicesCustomer() throws Exception {
      Customer info = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
      for (NetworkDevice device : getManagedDevices()) {
         device.customerNo = info.contactNo;
         device.customerName = info.company;
      }
      for (NetworkDevice device : getUnmanagedDevices()) {
         device.customerNo = info.contactNo;
         device.customerName = info.company;
      }
   }

   private ScanGroupHandling addDevice(NetworkDevice device,
                                       boolean managed, ScanSettings settings) throws Exception {

      ScanGroupHandling result = ScanGroupHandling.addUnmanaged;
      if (managed) {
         result = ScanGroupHandling.addManaged;
      }
      assignDeviceGroup(device, settings, true);

      if (device.getGroup() == null) {
         result = ScanGroupHandling.get(settings.scanGroupHandling);
      }

      switch (result) {
         case addUnmanaged:
            try {
               device.managed = false;
               getUnmanagedDevices().getWriteLock();
               getUnmanagedDevices().add(device);
               Customer info = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
               device.customerNo = info.contactNo;
               device.customerName = info.company;
            } finally {
               getUnmanagedDevices().releaseWriteLock();
            }
            break;
         case ignore:
            device.managed = false;
            break;
         case createManufacturerGroup:
            if (!StringUtils.isNullOrEmpty(device.manufacturer)) {

               DeviceGroup group = new DeviceGroup(agentId);
               group.groupName = device.manufacturer.toUpperCase();
               group.assignManufacturer = device.manufacturer.toUpperCase();
               deviceGroups.add(group);
               AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(group);

               assignDeviceGroup(device, settings, true);
            } else {
               result = ScanGroupHandling.addManaged;
            }
            // falls through: the device is added as managed
         default:
            try {
               device.managed = true;
               getManagedDevices().getWriteLock();
               getManagedDevices().add(device);
               Customer info = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
               device.customerNo = info.contactNo;
               device.customerName = info.company;
            } finally {
               getManagedDevices().releaseWriteLock();
            }
            break;
      }
      if (result != ScanGroupHandling.ignore) {
         device.deviceAdded = new Timestamp(new Date().getTime());
         AgentManager.getInstance().getStoreHandler(agentId).persistDeviceFull(device);

         if (!AgentManager.getInstance().isServerSite()) {
            checkSupplies(device);
            checkCounters(device);

            if ((AgentManager.getInstance().
                  getConfigHandler(agentId).getNetworkConfig().isNotifyNewDevices() == true) ||
                  settings.notifyNewDevices == true) {
               if (settings.firstTime == false) {
                  AgentManager.getInstance().getNotificationHandler(agentId).notifyNewDevice(device);
               }
            }

         }

         try {
            if (settings.firstTime == false) { // not in first scan
               AgentManager.getInstance().getEventHandler(agentId).addDeviceAdded(device);
            }
         } catch (Exception e) {
            AgentErrorHandler.handleException(e, device);
         }
      }

      return result;
   }

   /**
    * just check the supplies
    *
    * @param device device to check
    */
   public void checkSupplies(NetworkDevice device) {
      try {
         buildInitialTonerChanges(device);
      } catch (Exception e) {
         AgentErrorHandler.handleException(e, device);
      }

      if (!device.managed) {
         return;
      }
      DeviceDefinition curDef = null;
      try {
         curDef = DefinitionCache.getInstance(agentId).getDeviceDefinition(device);
      } catch (Exception e) {
         AgentErrorHandler.handleException(e, device);
      }

      try {
         checkForTonerChange(device, curDef);
      } catch (Exception e) {
         AgentErrorHandler.handleException(e, device);
      }

      try {
         checkForTonerOrder(device, curDef);
      } catch (Exception e) {
         AgentErrorHandler.handleException(e, device);
      }

      try {
         checkForTonerChangeRequest(device);
      } catch (Exception e) {
         AgentErrorHandler.handleException(e, device);
      }
   }

   /**
    * Checks the counter contingent of a managed device.
    *
    * @param device device to check
    */
   public void checkCounters(NetworkDevice device) {
      if (!device.managed) {
         return;
      }

      if (!AgentManager.getInstance().isServerSite()) {

         try {
            AgentManager.getInstance().getNotificationHandler(agentId).checkDeviceContingent(device);
         } catch (Exception e) {
            AgentErrorHandler.handleException(e, device);
         }
      }
   }

   /**
    * @param device             identified device
    * @param settings           scan settings
    * @param assignNewToDefault true if the device was newly found
    * @throws Exception
    */
   @Override
   public void assignDeviceGroup(NetworkDevice device,
                                 ScanSettings settings, boolean assignNewToDefault) throws Exception {
      String deviceGroupId = "0";
      boolean assigned = false;

      Logger log = null;
      if (!AgentManager.getInstance().isServerSite()) {
         if (settings.log != null) {
            log = settings.log;
         } else {
            log = LogHandler.getHandler(LogManager.logger).logScan;
         }
      } else {
         log = LogManager.logger.getLog();
      }

      if (StringUtils.isNullOrEmpty(settings.newDevicesGroup)) {
         settings.newDevicesGroup = "0";
      }

      if (settings.assignNewToGroup && assignNewToDefault) {
         deviceGroupId = settings.newDevicesGroup;
         assigned = true;
      } else if (settings.assignNewToGroup && !assignNewToDefault) {
         if (!StringUtils.isNullOrEmpty(device.groupId)) {
            if (device.groupId.equals(settings.newDevicesGroup)) {
               deviceGroupId = settings.newDevicesGroup;
            } else {
               deviceGroupId = "";
            }
         }
      } else if (!StringUtils.isNullOrEmpty0(settings.deviceGroupId)) {
         deviceGroupId = settings.deviceGroupId;
      }

      boolean allowReAssign = true;
      DeviceGroup curDeviceGroup = getDeviceGroups().getById(device.groupId);
      if (curDeviceGroup != null) {
         allowReAssign = curDeviceGroup.allowReAssign;
      }

      if (!StringUtils.isNullOrEmpty0(deviceGroupId)) {
         DeviceGroup deviceGroup = getDeviceGroups().getById(deviceGroupId);
         if (deviceGroup != null) {
            if (deviceGroup.autoAssign || assigned) {
               if (!device.groupId.equals(deviceGroup.groupId)) {
                  boolean doAssign = true;

                  if (!StringUtils.isNullOrEmpty(deviceGroup.assignManufacturer)) {
                     if (!deviceGroup.isManufacturerMatch(device.manufacturer)) {
                        doAssign = false;
                     }
                  }
                  if (doAssign) {
                     if (allowReAssign) {
                        device.groupId = deviceGroup.groupId;
                     } else {
                        if (device.groupId.equals("0")) {
                           device.groupId = deviceGroup.groupId;
                        }
                     }
                     if (log != null) {
                        log.info(String.format(ThreadLocalizer.getRestLocalizer().assignGroup,
                              device.name, device.ipAddress, device.manufacturer, device.model,
                              deviceGroup.groupName));
                     }
                  }
               }
            }
         } else {
            if (log != null) {
               log.warning(String.format("Invalid Device GroupId: %s specified for Printdevice: %s Model: %s - %s.",
                     deviceGroupId, device.hostName, device.manufacturer, device.model));
            }
         }
      } else if ((deviceGroupId.equals("0")) && settings.assignNewToGroup && settings.newDevicesGroup.equals("0")) {
         device.groupId = deviceGroupId;
      } else {
         getDeviceGroups().getReadLock();
         try {
            DeviceGroup group = null;
            if (device.manufacturer == null) {
               device.manufacturer = "";
            }

            for (DeviceGroup deviceGroup : getDeviceGroups(device.manufacturer, false)) {
               if (deviceGroup.autoAssign) {
                  if (deviceGroup.isManufacturerMatch(device.manufacturer)) {
                     if (!deviceGroup.hasIpRanges()) {
                        group = deviceGroup;
                     } else if (deviceGroup.isIpRangeMatch(device.ipAddress)) {
                        // exit at first assign match
                        group = deviceGroup;
                        break;
                     }
                  }
               }
            }
            if (group != null) {
               if (!device.groupId.equals(group.groupId)) {
                  if (allowReAssign) {
                     device.groupId = group.groupId;
                  } else {
                     if (device.groupId.equals("0")) {
                        device.groupId = group.groupId;
                     }
                  }
                  if (log != null) {
                     log.info(String.format(ThreadLocalizer.getRestLocalizer().assignGroup,
                           device.name, device.ipAddress, device.manufacturer, device.model,
                           group.groupName));
                  }
               }

            }

            if (group == null) {
               // assign via ipranges without manufacturer

               for (DeviceGroup deviceGroup : getDeviceGroups("", true)) {
                  if (deviceGroup.autoAssign) {
                     if (deviceGroup.isIpRangeMatch(device.ipAddress)) {
                        if (!device.groupId.equals(deviceGroup.groupId)) {
                           if (allowReAssign) {
                              device.groupId = deviceGroup.groupId;
                           } else {
                              if (device.groupId.equals("0")) {
                                 device.groupId = deviceGroup.groupId;
                              }
                           }
                           if (log != null) {
                              log.info(String.format(ThreadLocalizer.getRestLocalizer().assignGroup,
                                    device.name, device.ipAddress, device.manufacturer, device.model, deviceGroup.groupName));
                           }
                        }
                     }
                  }
               }

            }

         } finally {
            getDeviceGroups().releaseReadLock();
         }
      }

   }

   public boolean checkManaged(NetworkDevice device) throws Exception {
      NetworkDevice foundDevice = getManagedDevices().getByMac(device.macAddress);
      if (foundDevice == null) {
         foundDevice = getUnmanagedDevices().getByMac(device.macAddress);
      }

      // fallback to serial number
      if ((device.printDevice != null) && (foundDevice == null)) {
         foundDevice = getManagedDevices().getBySerialNo(device.printDevice.serialNo);
         if (foundDevice == null) {
            foundDevice = getUnmanagedDevices().getBySerialNo(device.printDevice.serialNo);
         }
      }

      if (foundDevice == null) {
         return true; // new printDevice found
      }

      return foundDevice.managed;
   }

   @Override
   public int handleFoundDevice(NetworkDevice device,
                                boolean managed, ScanSettings settings) throws Exception {
      int result = 0;
      boolean foundBySerial = false;

      if (StringUtils.isNullOrEmpty(device.macAddress) && settings.scanMode != ScanModes.manual.getValue()) {
         return 5; // network printDevice not handled
      }

      NetworkDevice foundDevice = getManagedDevices().getByMac(device.macAddress);

      if (foundDevice == null) {
         foundDevice = getUnmanagedDevices().getByMac(device.macAddress);
      }

      // fallback to serial number
      if ((device.printDevice != null) && (foundDevice == null)) {
         foundDevice = getManagedDevices().getBySerialNo(device.printDevice.serialNo);
         if (foundDevice == null) {
            foundDevice = getUnmanagedDevices().getBySerialNo(device.printDevice.serialNo);
         }
         if (foundDevice != null) {
            foundBySerial = true;
         }
      }

      if (foundDevice == null) { // new printDevice found
         try {
            if (managed) {
               switch (addManagedDevice(device, settings)) {
                  case 1:
                     result = 1; // added managed + licensed
                     break;
                  case 2:
                     result = 2; // added unmanaged
                     break;
                  case 3:
                     result = 3; // added managed without license
                     break;
                  case 4:
                     result = 7; // device ignored
                     break;
                  case 5:
                     result = 8; // added manufacturer group and device
                     break;
               }
            } else {
               result = 2; // added unmanaged
               addUnmanagedDevice(device, settings);
            }
         } catch (Exception e) {
            AgentErrorHandler.handleException(e, foundDevice);
            result = 6; // failed
         }
      } else {
         try {
            result = 4; // device exists
            if ((foundDevice.managed && foundDevice.useLicense)
                  && foundDevice.hasLicense && !settings.fromThinAgent) {
               foundDevice.updateScannedDataShort(device);
               if (foundBySerial) {
                  foundDevice.macAddress = device.macAddress;
               }
               foundDevice.updateTimestamp();
               assignDeviceGroup(foundDevice, settings, false);

               AgentManager.getInstance().getStoreHandler(agentId).persistDeviceFull(foundDevice);
            }
         } catch (Exception e) {
            AgentErrorHandler.handleException(e, foundDevice);
            result = 6;
         }
      }

      return result;
   }
}
