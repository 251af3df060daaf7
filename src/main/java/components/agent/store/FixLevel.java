package components.agent.store;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.QueueManager;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.enums.FillingTypes;
import components.common.enums.TonerTypes;
import components.core.device.DeviceAlert;
import components.core.device.DeviceGroup;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.definition.CounterIndex;
import components.core.device.tickets.Ticket;
import components.core.device.tickets.TicketTypes;

import java.util.List;

public class FixLevel {

  private static int fixLevel = 17;

  public static int checkFixlevel(IStoreHandler handler) throws Exception {
    int currentFixlevel = handler.getStore().getFixLevel();

    if (currentFixlevel < fixLevel) {
      for (int i = currentFixlevel + 1; i <= fixLevel; i++) {
        currentFixlevel = runFixLevel(i, handler);
      }
    }

    handler.getStore().getDataStore().dbFixLevel = currentFixlevel;

    return currentFixlevel;
  }

  public static int runFixLevel(int i, IStoreHandler handler) throws Exception {
    switch (i) {
      case (2):
        runLevel2(handler);
        break;
      case (5):
        if (!AgentManager.getInstance().isServerSite()) runLevel5(handler);
        break;
      case (6):
        runLevel6(handler);
        break;
      case (7):
        runLevel7(handler);
        break;
      case (8):
        runLevel8(handler, i);
        break;
      case (9):
        runLevel9(handler, i);
        break;
      case (10):
        runLevel10(handler, i);
        break;
      case (11):
        runLevel11(handler, i);
        break;
      case (12):
        runLevel12(handler, i);
        break;
      case (13):
        runLevel13(handler, i);
        break;
      case (14):
        runLevel14(handler, i);
        break;
      case (15):
        runLevel15(handler, i);
        break;
      case (16):
        runLevel16(handler, i);
        break;
      case (17):
        runLevel17(handler, i);
        break;
      case (9999):
        runLevelFake(handler, i);
        break;
    }
    return i;
  }

  /**
   * update default tonerchange threshold in toners
   */
  public static void runLevel2(IStoreHandler handler) throws Exception {
    LogManager.logger.getLog().info("Running Fixlevel 2 on Database for Agent: " + handler.getAgentId());
    handler.getStore().execStatement("update toners set tonerchangeThreshold = -99999 where tonerchangeThreshold = -1");
    handler.getStore().updateFixLevel(2);
    handler.getStore().compactDatabase();
    handler.getStore().closeDatabase();
    handler.getStore().openConnection();

    AgentManager.getInstance().getLicenseHandler(handler.getAgentId()).resetLicenses();
    AgentManager.getInstance().getAgentHandlerHolder(handler.getAgentId()).initHandlers(true, true, QueueManager.getInstance());
    LogManager.logger.getLog().info("Finished Fixlevel 2 on Database for Agent: " + handler.getAgentId());
  }

  /**
   * persist correct printcounter for inserts and changes
   */
  public static void runLevel5(IStoreHandler handler) throws Exception {
    LogManager.logger.getLog().info("Running Fixlevel 5 on Database for Agent: " + handler.getAgentId());
    PrintCounter counter = null;
    for (NetworkDevice networkDevice : AgentManager.getInstance().getDeviceHandler(handler.getAgentId()).getPrintDevices()) {
      for (TonerChange tonerChange : (List<TonerChange>) (List) handler.getTonerChanges(networkDevice, "", "", 0, 0)) {
        counter = handler.getPrintCounter(tonerChange.insertCounterId, false, false);
        if (counter != null) {
          tonerChange.insertTotalCount = counter.total;
          tonerChange.insertMonoCount = counter.totalMono;
          tonerChange.insertColorCount = counter.totalColor;
          if (tonerChange.changeCounterId > 0) {
            counter = handler.getPrintCounter(tonerChange.changeCounterId, false, false);
            if (counter != null) {
              tonerChange.changeTotalCount = counter.total;
              tonerChange.changeMonoCount = counter.totalMono;
              tonerChange.changeColorCount = counter.totalColor;

              Toner toner = networkDevice.printDevice != null ? networkDevice.printDevice.toners.getById(tonerChange.tonerId) : null;
              if (toner != null) {
                toner.updateInsertPart(toner.getPart(), false);
                toner.calcChangeCoverage(tonerChange, counter);
              }
            }
          }
          tonerChange.updateTimestamp();
          handler.persistTonerChange(networkDevice, tonerChange);
        }
      }
    }
    handler.getStore().updateFixLevel(5);
    LogManager.logger.getLog().info("Finished Fixlevel 5 on Database for Agent: " + handler.getAgentId());
  }

  /**
   * clean up invalid contactids
   */
  public static void runLevel6(IStoreHandler handler) throws Exception {
    if (!AgentManager.getInstance().isServerSite()) {
      LogManager.logger.getLog().info("Running Fixlevel 6 on Database for Agent: " + handler.getAgentId());
      for (NetworkDevice networkDevice : AgentManager.getInstance().getDeviceHandler(handler.getAgentId()).getPrintDevices()) {
        if (StringUtils.isNullOrEmpty(networkDevice.contactId)) {
          networkDevice.contactId = "-1";
          networkDevice.updateTimestamp();
          handler.persistDevice(networkDevice);
        } else if (!networkDevice.contactId.equals("-1") &&
            AgentManager.getInstance().getContactHandler(handler.getAgentId()).getLocations().getById(networkDevice.contactId) == null) {
          networkDevice.contactId = "-1";
          networkDevice.updateTimestamp();
          handler.persistDevice(networkDevice);
        }
      }
    }
    handler.getStore().updateFixLevel(6);
    LogManager.logger.getLog().info("Finished Fixlevel 6 on Database for Agent: " + handler.getAgentId());
  }

  /**
   * init alert attributes in tickets
   */
  public static void runLevel7(IStoreHandler handler) throws Exception {
    LogManager.logger.getLog().info("Running Fixlevel 7 on Database for Agent: " + handler.getAgentId());
    for (Ticket ticket : handler.getTickets("", "", 0, 0)) {
      if (ticket.ticketType == TicketTypes.alertTicket.getValue()) {
        DeviceAlert alert = handler.getAlertByTicket(ticket.ticketId);
        if (alert != null) {
          ticket.ticketServerityLevel = alert.alertLevel;
          ticket.ticketTrainingLevel = alert.alertTrainingLevel;
          ticket.ticketAlertGroup = alert.alertGroup;
          ticket.ticketAlertGroupIndex = alert.alertGroupIndex;
          handler.persistTicket(ticket, true);
        }
      }
    }
    handler.getStore().updateFixLevel(7);
    LogManager.logger.getLog().info("Finished Fixlevel 7 on Database for Agent: " + handler.getAgentId());
  }

  /**
   * clean up invalid group ids
   */
  public static void runLevel8(IStoreHandler handler, int i) throws Exception {
    if (!AgentManager.getInstance().isServerSite()) {
      LogManager.logger.getLog().info("Running Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
      for (DeviceGroup deviceGroup : AgentManager.getInstance().getDeviceHandler(handler.getAgentId()).getDeviceGroups()) {
        if (StringUtils.isNullOrEmpty0(deviceGroup.serviceGroupId)) {
          deviceGroup.serviceGroupId = "-1";
          deviceGroup.updateTimestamp();
        }
        if (StringUtils.isNullOrEmpty0(deviceGroup.supplyGroupId)) {
          deviceGroup.supplyGroupId = "-1";
          deviceGroup.updateTimestamp();
        }
        if (StringUtils.isNullOrEmpty0(deviceGroup.managerGroupId)) {
          deviceGroup.managerGroupId = "-1";
          deviceGroup.updateTimestamp();
        }
        handler.persistDeviceGroup(deviceGroup);
      }
      for (NetworkDevice networkDevice : AgentManager.getInstance().getDeviceHandler(handler.getAgentId()).getPrintDevices()) {
        if (StringUtils.isNullOrEmpty0(networkDevice.serviceGroupId)) {
          networkDevice.serviceGroupId = "-1";
          networkDevice.updateTimestamp();
        }
        if (StringUtils.isNullOrEmpty0(networkDevice.supplyGroupId)) {
          networkDevice.supplyGroupId = "-1";
          networkDevice.updateTimestamp();
        }
        if (StringUtils.isNullOrEmpty0(networkDevice.managerGroupId)) {
          networkDevice.managerGroupId = "-1";
          networkDevice.updateTimestamp();
        }
        handler.persistDevice(networkDevice);
      }
      CounterIndex.cleanCounterIndexes();
    }
    handler.getStore().updateFixLevel(i);
    LogManager.logger.getLog().info("Finished Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
  }

  /**
   * set contract type for all existing orders
   */
  public static void runLevel9(IStoreHandler handler, int i) throws Exception {
    if (!AgentManager.getInstance().isServerSite()) {
      LogManager.logger.getLog().info("Running Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
      for (NetworkDevice networkDevice : AgentManager.getInstance().getDeviceHandler(handler.getAgentId()).getPrintDevices()) {
        if (networkDevice.printDevice != null) {
          for (Toner toner : networkDevice.printDevice.toners.getOrderedToners()) {
            for (TonerOrder tonerOrder : toner.tonerOrders) {
              tonerOrder.contractType = networkDevice.contractType;
              tonerOrder.updateTimestamp();
              handler.persistTonerOrder(networkDevice, tonerOrder);
            }
          }
          for (TonerOrder tonerOrder : handler.getTonerOrders(networkDevice, "", "", 0, 0)) {
            tonerOrder.contractType = networkDevice.contractType;
            tonerOrder.updateTimestamp();
            handler.persistTonerOrder(networkDevice, tonerOrder);
          }
        }
      }
    }
    handler.getStore().updateFixLevel(i);
    LogManager.logger.getLog().info("Finished Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
  }

  /**
   * mark unhandled orders with order run id 0 as handled
   */
  public static void runLevel10(IStoreHandler handler, int i) throws Exception {
    if (!AgentManager.getInstance().isServerSite()) {
      LogManager.logger.getLog().info("Running Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
      for (NetworkDevice networkDevice : AgentManager.getInstance().getDeviceHandler(handler.getAgentId()).getPrintDevices()) {
        if (networkDevice.printDevice != null) {
          for (Toner toner : networkDevice.printDevice.toners.getOrderedToners()) {
            for (TonerOrder tonerOrder : toner.tonerOrders) {
              if (tonerOrder.orderRunId != null && tonerOrder.orderRunId.equals("0") && !tonerOrder.orderHandled) {
                tonerOrder.orderHandled = true;
                tonerOrder.updateTimestamp();
                handler.persistTonerOrder(tonerOrder, false);
              }
            }
            toner.tonerOrders.clearHandled(true);
          }
        }
      }
      CounterIndex.cleanCounterIndexes();
    }
    handler.getStore().updateFixLevel(i);
    LogManager.logger.getLog().info("Finished Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
  }

  /**
   * re-persist client and customer contacts with their logins
   */
  public static void runLevel11(IStoreHandler handler, int i) throws Exception {
    if (!AgentManager.getInstance().isServerSite()) {
      LogManager.logger.getLog().info("Running Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
      AgentManager.getInstance().getContactHandler(handler.getAgentId()).getClient().updateTimestamp();
      for (UserLogin login : AgentManager.getInstance().getContactHandler(handler.getAgentId()).getClient().logins) {
        login.updateTimestamp();
      }
      handler.persistContact(AgentManager.getInstance().getContactHandler(handler.getAgentId()).getClient());

      AgentManager.getInstance().getContactHandler(handler.getAgentId()).getCustomer().updateTimestamp();
      for (UserLogin login : AgentManager.getInstance().getContactHandler(handler.getAgentId()).getCustomer().logins) {
        login.updateTimestamp();
      }
      handler.persistContact(AgentManager.getInstance().getContactHandler(handler.getAgentId()).getCustomer());
    }
    handler.getStore().updateFixLevel(i);
    LogManager.logger.getLog().info("Finished Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
  }

  /**
   * persist supplypart information in tonerchanges
   */
  public static void runLevel12(IStoreHandler handler, int i) throws Exception {
    try {
      handler.getStore().forceUpdate = true;
      LogManager.logger.getLog().info("Running Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
      for (NetworkDevice networkDevice : AgentManager.getInstance().getDeviceHandler(handler.getAgentId()).getPrintDevices()) {
        if (networkDevice.printDevice != null) {
          SupplyPart supplyPart = null;
          for (Toner toner : networkDevice.printDevice.toners) {
            for (TonerChange tonerChange : toner.tonerChanges) {
              supplyPart = null;
              try {
                supplyPart = toner.getPart();
              } catch (Exception e0) {
              }
              if (supplyPart != null && StringUtils.isNullOrEmpty(tonerChange.tonerDescription)) {
                tonerChange.supplyPagesCoverage = supplyPart.supplyPagesCoverage;
                tonerChange.supplyPagesReach = supplyPart.supplyPagesReach;
                tonerChange.supplyPartDescription = supplyPart.supplyPartDescription;
                tonerChange.supplyPartNo = supplyPart.supplyPartNo;
                tonerChange.tonerDescription = toner.tonerDescription;
                tonerChange.tonerSerialNo = toner.tonerSerialNo;
                handler.persistTonerChange(networkDevice, tonerChange);
              }
            }
            for (TonerChange tonerChange : (List<TonerChange>) (List) handler.getTonerChanges(toner, null, null, 0, 0)) {
              supplyPart = null;
              try {
                supplyPart = toner.getPart();
              } catch (Exception e0) {
              }
              if (supplyPart != null && StringUtils.isNullOrEmpty(tonerChange.tonerDescription)) {
                tonerChange.supplyPagesCoverage = supplyPart.supplyPagesCoverage;
                tonerChange.supplyPagesReach = supplyPart.supplyPagesReach;
                tonerChange.supplyPartDescription = supplyPart.supplyPartDescription;
                tonerChange.supplyPartNo = supplyPart.supplyPartNo;
                tonerChange.tonerDescription = toner.tonerDescription;
                tonerChange.tonerSerialNo = toner.tonerSerialNo;
                handler.persistTonerChange(networkDevice, tonerChange);
              }
            }
          }
        }
      }
    } finally {
      handler.getStore().forceUpdate = false;
    }
    handler.getStore().updateFixLevel(i);
    LogManager.logger.getLog().info("Finished Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
  }

  /**
   * persist calculated maxLevel of last tonerLevel
   */
  public static void runLevel13(IStoreHandler handler, int i) throws Exception {
    try {
      handler.getStore().forceUpdate = true;
      LogManager.logger.getLog().info("Running Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
      for (NetworkDevice networkDevice : AgentManager.getInstance().getDeviceHandler(handler.getAgentId()).getPrintDevices()) {
        if (networkDevice.printDevice != null) {
          for (Toner toner : networkDevice.printDevice.toners) {
            TonerLevel tonerLevel = toner.tonerLevels.getMaxLevel();
            if (tonerLevel != null) {
              toner.tonerMaxLevel = tonerLevel.tonerMaxLevel;
              handler.persistToner(networkDevice, toner);
              SupplyPart supplyPart = null;
              try {
                if (!StringUtils.isNullOrEmpty0(toner.partId)) {
                  supplyPart = AgentManager.getInstance().getDeviceHandler(handler.getAgentId()).getSupplyParts().getById(toner.partId);
                } else {
                  supplyPart = AgentManager.getInstance().getDeviceHandler(handler.getAgentId()).getSupplyParts().getByTonerOldKey(networkDevice, toner);
                }
                if (supplyPart != null && supplyPart.tonerMaxLevel == 0) {
                  supplyPart.tonerMaxLevel = toner.tonerMaxLevel;
                  handler.persistSupplyPart(supplyPart);
                }
                toner.getPart();
              } catch (Exception e0) {
                ErrorHandler.handleException(e0);
              }
            }
          }
        }
      }
    } finally {
      handler.getStore().forceUpdate = false;
    }
    handler.getStore().updateFixLevel(i);
    LogManager.logger.getLog().info("Finished Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
  }

  /**
   * build tonerchanges for ordered xerox toners whose level is above the order threshold
   */
  public static void runLevel14(IStoreHandler handler, int i) throws Exception {
    if (!AgentManager.getInstance().isServerSite()) {
      try {
        handler.getStore().forceUpdate = true;
        LogManager.logger.getLog().info("Running Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
        for (NetworkDevice networkDevice : AgentManager.getInstance().getDeviceHandler(handler.getAgentId()).getPrintDevices().getByManufacturer("Xerox")) {
          if (networkDevice.printDevice != null) {
            for (Toner toner : networkDevice.printDevice.toners) {
              if (toner.tonerFillingType == FillingTypes.getsUsed.getValue() && toner.isTonerOrdered) {
                TonerLevel tonerLevel = toner.tonerLevels.getMaxLevel();
                if (tonerLevel != null && tonerLevel.tonerPercentLevel > toner.getTonerOrderThresholdValue()) {
                  try {
                    AgentManager.getInstance().getDeviceHandler(handler.getAgentId()).buildTonerChange(networkDevice, toner, false, null);
                    handler.persistToner(networkDevice, toner);
                  } catch (Exception e0) {
                    ErrorHandler.handleException(e0);
                  }
                }
              }
            }
          }
        }
      } finally {
        handler.getStore().forceUpdate = false;
      }
    }
    handler.getStore().updateFixLevel(i);
    LogManager.logger.getLog().info("Finished Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
  }

  /**
   * clean escape sequence in mib data for tray infos
   */
  public static void runLevel15(IStoreHandler handler, int i) throws Exception {
    try {
      handler.getStore().forceUpdate = true;
      LogManager.logger.getLog().info("Running Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
      for (NetworkDevice networkDevice : AgentManager.getInstance().getDeviceHandler(handler.getAgentId()).getPrintDevices()) {
        if (networkDevice.printDevice != null) {
          for (InputTray inputTray : networkDevice.printDevice.inputTrays) {
            inputTray.trayDesc = cleanMibString(inputTray.trayDesc);
            inputTray.trayName = cleanMibString(inputTray.trayName);
            inputTray.trayVendorName = cleanMibString(inputTray.trayVendorName);
            inputTray.trayModel = cleanMibString(inputTray.trayModel);
            inputTray.trayVersion = cleanMibString(inputTray.trayVersion);
            inputTray.traySerialNo = cleanMibString(inputTray.traySerialNo);
            inputTray.updateTimestamp();
          }
          handler.persistInputTrays(networkDevice);
          for (OutputTray outputTray : networkDevice.printDevice.outputTrays) {
            outputTray.trayDesc = cleanMibString(outputTray.trayDesc);
            outputTray.trayName = cleanMibString(outputTray.trayName);
            outputTray.trayVendorName = cleanMibString(outputTray.trayVendorName);
            outputTray.trayModel = cleanMibString(outputTray.trayModel);
            outputTray.trayVersion = cleanMibString(outputTray.trayVersion);
            outputTray.traySerialNo = cleanMibString(outputTray.traySerialNo);
            outputTray.updateTimestamp();
          }
          handler.persistOutputTrays(networkDevice);
        }
      }
    } finally {
      handler.getStore().forceUpdate = false;
    }
    handler.getStore().updateFixLevel(i);
    LogManager.logger.getLog().info("Finished Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
  }

  /**
   * set current toner serial number as order / change serial number of the latest order
   */
  public static void runLevel16(IStoreHandler handler, int i) throws Exception {
    try {
      handler.getStore().forceUpdate = true;
      LogManager.logger.getLog().info("Running Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
      for (NetworkDevice networkDevice : AgentManager.getInstance().getDeviceHandler(handler.getAgentId()).getPrintDevices()) {
        if (networkDevice.printDevice != null) {
          for (Toner toner : networkDevice.printDevice.toners) {
            TonerOrder tonerOrder = toner.tonerOrders.getMaxId();
            if (tonerOrder != null) {
              if (!tonerOrder.tonerChanged) {
                tonerOrder.tonerOrderSerialNo = toner.tonerSerialNo;
                tonerOrder.updateTimestamp();
              } else {
                tonerOrder.tonerChangeSerialNo = toner.tonerSerialNo;
                tonerOrder.updateTimestamp();
              }
              handler.persistTonerOrder(networkDevice, tonerOrder);
            }
          }
        }
      }
    } finally {
      handler.getStore().forceUpdate = false;
    }
    handler.getStore().updateFixLevel(i);
    LogManager.logger.getLog().info("Finished Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
  }

  /**
   * delete wrongly recorded lexmark supply changes
   */
  public static void runLevel17(IStoreHandler handler, int i) throws Exception {
    try {
      handler.getStore().forceUpdate = true;
      LogManager.logger.getLog().info("Running Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
      for (NetworkDevice networkDevice : AgentManager.getInstance().getDeviceHandler(handler.getAgentId()).getPrintDevices()) {
        if (!StringUtils.isNullOrEmpty(networkDevice.manufacturer) && networkDevice.isManufacturer("lexmark")) {
          if (networkDevice.printDevice != null) {
            for (Toner toner : networkDevice.printDevice.toners) {
              if (!Toner.coloredTonerSet.contains(TonerTypes.get(toner.tonerType))) {
                for (TonerChange tonerChange : (List<TonerChange>) (List) handler.getTonerChanges(toner, null, null, 0, 0)) {
                  if (!tonerChange.manualChange && (tonerChange.tonerchangeDate != null)) {
                    if ((Math.abs(tonerChange.insertLevel - tonerChange.changeLevel) <= 5) || tonerChange.insertLevelId == tonerChange.changeLevelId) {
                      handler.deleteTonerChange(tonerChange);
                    }
                  }
                }
              }
            }
          }
        }
      }
    } finally {
      handler.getStore().forceUpdate = false;
    }
    handler.getStore().updateFixLevel(i);
    LogManager.logger.getLog().info("Finished Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
  }

  private static String cleanMibString(String input) {
    String str = "";
    if (!StringUtils.isNullOrEmpty(input)) {
      str = input.trim().replace("\u03cd\u03b8", "").replace("\u0004`", "");
    }
    return str;
  }

  public static void runLevelFake(IStoreHandler handler, int i) throws Exception {
    if (!AgentManager.getInstance().isServerSite()) {
      LogManager.logger.getLog().info("Running Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());

      throw new NullPointerException();

    }
    LogManager.logger.getLog().info("Finished Fixlevel " + i + " on Database for Agent: " + handler.getAgentId());
  }
}
