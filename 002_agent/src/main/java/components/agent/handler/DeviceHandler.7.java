package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.templates.FieldReader;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.XLSFile;
import components.core.device.NetworkDevice;
import components.core.device.PrintDevice;
import components.core.device.SupplyPart;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class DeviceHandler implements IDeviceHandler {
	
	protected String agentId;
	
	private void cleanDuplicateParts(Logger log) throws Exception {
		if(log != null)
			log.info("Cleaning possible duplicate parts for agent: " + agentId);
		else 
			LogManager.logger.getLog().info("Cleaning possible duplicate parts for agent: " + agentId);
		int count = 0;
		for(SupplyPart part : getSupplyParts().toArray(new SupplyPart[getSupplyParts().size()])) { // loop all
			List<SupplyPart> list = getSupplyParts().getAllByPart(part);
			if(list.size() > 1) { // found several with same part-id
				SupplyPart keep = null;
				// find a preferred main part
				for(SupplyPart sp : list) {
					if(sp.tonerIndex > 0) {
						keep = sp;
						break;
					}
				}
				if(keep == null) // no preferred part, simply pick the first
					keep = list.get(0);
				// take best from all
				for(SupplyPart sp : list) {
					// skip the main part
					if(sp.partId.equalsIgnoreCase(keep.partId)) continue;
					// found data to keep
					if(!StringUtils.isNullOrEmpty(sp.supplyPartNo)) 
						keep.supplyPartNo = sp.supplyPartNo;
					if(sp.supplyPagesReach > 0 && keep.supplyPagesReach == 0)
						keep.supplyPagesReach = sp.supplyPagesReach;
					if(keep.supplyPagesCoverage == 5 && sp.supplyPagesCoverage != 5)
						keep.supplyPagesCoverage = sp.supplyPagesCoverage;
					if(keep.tonerMaxLevel == 0 && sp.tonerMaxLevel != 0)
						keep.tonerMaxLevel = sp.tonerMaxLevel;
					if(keep.querySupply && !sp.querySupply)
						keep.querySupply = sp.querySupply;
					if(keep.orderSupply && !sp.orderSupply)
						keep.orderSupply = sp.orderSupply;
					if(keep.allowInterpolate && !sp.allowInterpolate)
						keep.allowInterpolate = sp.allowInterpolate;
					if(!keep.forceInterpolate && sp.forceInterpolate)
						keep.forceInterpolate = sp.forceInterpolate;
					// delete dup
					getSupplyParts().delete(sp);
					AgentManager.getInstance().getStoreHandler(agentId).deletePart(sp);
					count++;
				}
				// save the changes
				keep.updateTimestamp();
				AgentManager.getInstance().getStoreHandler(agentId).persistSupplyPart(keep);
			}
		}
		if(log != null)
			log.info(String.format("Cleaned %d duplicate parts for agent: %s", count, agentId));
		else 
			LogManager.logger.getLog().info(String.format("Cleaned %d duplicate parts for agent: %s", count, agentId));
	}

	public NetworkDevice findDevice(NetworkDevice dev) throws Exception {
		NetworkDevice checkDevice = null;
		// look up by mac, serial number, hostname or ip, whichever is set first
		if(!StringUtils.isNullOrEmpty(dev.macAddress)) {
			checkDevice = getManagedDevices().getByMac(dev.macAddress);
			if(checkDevice == null) 
				checkDevice = getUnmanagedDevices().getByMac(dev.macAddress);
		}
		else if(!StringUtils.isNullOrEmpty(dev.printDevice.serialNo)) {
			checkDevice = getManagedDevices().getBySerialNo(dev.printDevice.serialNo);
			if(checkDevice == null) 
				checkDevice = getUnmanagedDevices().getBySerialNo(dev.printDevice.serialNo);
		}
		else if(!StringUtils.isNullOrEmpty(dev.hostName)) {
			checkDevice = getManagedDevices().getByHostname(dev.hostName);
			if(checkDevice == null) 
				checkDevice = getUnmanagedDevices().getByHostname(dev.hostName);
		}
		else if(!StringUtils.isNullOrEmpty(dev.ipAddress)) {
			checkDevice = getManagedDevices().getByIp(dev.ipAddress);
			if(checkDevice == null) 
				checkDevice = getUnmanagedDevices().getByIp(dev.ipAddress);
		}
		return checkDevice;
	}

	@Override
	public ScanResult importDeviceList(InputStream inputStream, String fileName, String user) throws Exception {
		String standardHeader = "/import/Armada.xml";
		String extendedHeader = "/import/DeviceList.xml";
		
		boolean standardFormat = true;
		ScanResult scanResult = null;
		DeviceList newDevices = new DeviceList();
		DeviceList towDevices = new DeviceList();
		int countMissing = 0;
		LogManager.logger.getLog().info(String.format("DeviceList import of file: %s for agent: %s started by User: %s", fileName, agentId, user));
		FieldReader file = null;
		if(PathUtils.getFileExtension(fileName).equals("xlsx")) { // Excel file
			XLSFile xmlFile = XLSFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath()+standardHeader);
			xmlFile.openIn(inputStream);
			xmlFile.readHeader();
			if(!xmlFile.matchesDefinition()) { // the import file does not match the standard definition
				XLSFile inFile = xmlFile; // preserve first, load extended def now and copy the lines
				xmlFile = XLSFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath()+extendedHeader);
				xmlFile.copyInput(inFile);
				standardFormat = false;
			}
			file = xmlFile;
		} 
		else { // CSV file
			CSVFile csvFile = CSVFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath()+standardHeader);
			csvFile.openIn(inputStream);
			csvFile.readHeader();
			if(!csvFile.matchesDefinition()) { // the import file does not match the standard definition
				CSVFile inFile = csvFile; // preserve first, load extended def now and copy the lines
				csvFile = CSVFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath()+extendedHeader);
				csvFile.copyInput(inFile);
				standardFormat = false;
			}
			file = csvFile;
		}
		if(file.matchesDefinition()) {
			while (((IORenderer) file).readLine()) {
				// createDevice
				NetworkDevice device = new NetworkDevice(agentId);
				device.printDevice = new PrintDevice(device);
				// read settings from the import file
				file.getFieldValues(device, null);
				file.getFieldValues(device.printDevice, null);
				file.getFieldValues(device.printDevice.contract, null);
				String contractTypeName = "";
				device.trackingWarningFlags |= TrackingWarningFlags.NotScanned.getValue(); // mark all imported devices as not scanned
				// we need a hostname or ipadress for processing
				if(StringUtils.isNullOrEmpty(device.ipAddress) && StringUtils.isNullOrEmpty(device.hostName)) {
					continue;
				}
				boolean deviceInRule = false;
				NetworkDevice checkDevice = null;
				if(!StringUtils.isNullOrEmpty(device.macAddress)) { // check if requested device already exists
					checkDevice = getManagedDevices().getByMac(device.macAddress);
					if(checkDevice == null) checkDevice = getUnmanagedDevices().getByMac(device.macAddress);
					if(checkDevice != null) deviceInRule = true;
				}
				else if(!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) { // check if requested device already exists
					checkDevice = getManagedDevices().getBySerialNo(device.printDevice.serialNo);
					if(checkDevice == null) checkDevice = getUnmanagedDevices().getBySerialNo(device.printDevice.serialNo);
					if(checkDevice != null) deviceInRule = true;
				}
				else if(!StringUtils.isNullOrEmpty(device.hostName)) { // check if requested device already exists
					checkDevice = getManagedDevices().getByHostname(device.hostName);
					if(checkDevice == null) checkDevice = getUnmanagedDevices().getByHostname(device.hostName);
					if(checkDevice != null) deviceInRule = true;
				}
				else if(!StringUtils.isNullOrEmpty(device.ipAddress)) { // check if requested device already exists
					checkDevice = getManagedDevices().getByIp(device.ipAddress);
					if(checkDevice == null) checkDevice = getUnmanagedDevices().getByIp(device.ipAddress);
					if(checkDevice != null) deviceInRule = true;
				}
				else {
					LogHandler.getHandler(LogManager.logger).logScan.warning(String.format("Device on line: %d skipped, because of missing mac, hostname and ip address", ((IORenderer) file).getLine()));
				}
				// continue parsing device import
				if(standardFormat) {
					if(!StringUtils.isNullOrEmpty(device.hostName))
						device.name = device.hostName;
					else
						device.name = device.ipAddress;
					if(!StringUtils.isNullOrEmpty(device.ipAddress))
						device.hostName = device.ipAddress;
				}
				else {
		        	if(StringUtils.isNullOrEmpty(device.hostName)) device.hostName = device.ipAddress;
		        	if(StringUtils.isNullOrEmpty(device.name)) device.name = device.ipAddress;
		        	contractTypeName = file.getFieldBySourceName("contractTypeName").get();
				}
				
				if(!deviceInRule) { // add new rule
					if(file.getFieldBySourceName("delete").getBool()) continue; // dont add as new if its designated to be deleted
					// check and set the Group
					device.groupId = getGroupId(file.get(file.getFieldBySourceName("groupName").getName()));
					if(StringUtils.isNullOrEmpty(device.groupId)) {
						device.groupId = "0";
					}
					device.deviceAdded = new Timestamp((new Date()).getTime()); // override the default timeStamp
					// read deviceRecipientGroups
					if(!standardFormat) {
						device.managerGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("managerGroup").getName()), file.get(file.getFieldBySourceName("managerGroupEmail").getName()), "manager");
						device.supplyGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("supplyGroup").getName()), file.get(file.getFieldBySourceName("supplyGroupEmail").getName()), "supplier");
						device.serviceGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("serviceGroup").getName()), file.get(file.getFieldBySourceName("serviceGroupEmail").getName()), "service");
						
						if(!StringUtils.isNullOrEmpty(contractTypeName))
							device.contractType = DeviceContractTypes.getByName(contractTypeName).getValue(); // create Contract
					}
					if(StringUtils.isNullOrEmpty(device.macAddress))
						device.macAddress = device.hostName;
					newDevices.add(device);
				} else { // change existing rule
					boolean changedData = false;
					boolean locationChanged = false;

					if(file.getFieldBySourceName("delete").getBool()) { // designated to be deleted
						deleteDevice(checkDevice, "importDeviceList");
						countMissing++;
						continue;
					}
					
					// check and set the Managed flag
					if(checkDevice.managed != device.managed) {
						checkDevice.managed = device.managed;
						changedData = true;
						if(device.managed) {
							getUnmanagedDevices().remove(checkDevice);
							getManagedDevices().add(checkDevice);
						} else {
							getManagedDevices().remove(checkDevice);
							getUnmanagedDevices().add(checkDevice);
						}
					}
					// set the changed device data
					if(!StringUtils.isNullOrEmpty(device.name)) {
						checkDevice.name = device.name;
						changedData = true;
						locationChanged = true;
					}
					if(!StringUtils.isNullOrEmpty(device.hostName)) {
						checkDevice.hostName = device.hostName;
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.ipAddress)) {
						checkDevice.ipAddress = device.ipAddress;
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.printDevice.printerName)) {
						checkDevice.printDevice.printerName = device.printDevice.printerName;
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.printDevice.inventoryNo)) {
						checkDevice.printDevice.inventoryNo = device.printDevice.inventoryNo.equals("-") ? "" : device.printDevice.inventoryNo; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.printDevice.serviceId)) {
						checkDevice.printDevice.serviceId = device.printDevice.serviceId.equals("-") ? "" : device.printDevice.serviceId; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.printDevice.costCentre)) {
						checkDevice.printDevice.costCentre = device.printDevice.costCentre.equals("-") ? "" : device.printDevice.costCentre; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) {
						checkDevice.printDevice.serialNo = device.printDevice.serialNo.equals("-") ? "" : device.printDevice.serialNo; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.macAddress)) {
						checkDevice.macAddress = device.macAddress.equals("-") ? "" : device.macAddress; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.location)) {
						checkDevice.location = device.location.equals("-") ? "" : device.location; // yes we allow to set empty instead of not updating...
						changedData = true;
						locationChanged = true;
					}
					if(!StringUtils.isNullOrEmpty(device.building)) {
						checkDevice.building = device.building.equals("-") ? "" : device.building; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.floor)) {
						checkDevice.floor = device.floor.equals("-") ? "" : device.floor; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.room)) {
						checkDevice.room = device.room.equals("-") ? "" : device.room; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.reference1)) {
						checkDevice.reference1 = device.reference1.equals("-") ? "" : device.reference1; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.reference2)) {
						checkDevice.reference2 = device.reference2.equals("-") ? "" : device.reference2; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.reference3)) {
						checkDevice.reference3 = device.reference3.equals("-") ? "" : device.reference3; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(!StringUtils.isNullOrEmpty(device.servicePartner)) {
						checkDevice.servicePartner = device.servicePartner.equals("-") ? "" : device.servicePartner; // yes we allow to set empty instead of not updating...
						changedData = true;
					}
					if(checkDevice.updateLocationFromBFR()) {
						locationChanged = true;
					}
					if(!StringUtils.isNullOrEmpty(device.contact)) {
						checkDevice.contact = device.contact.equals("-") ? "" : device.contact; // yes we allow to set empty instead of not updating...
						changedData = true;
						locationChanged = true;
					}
					if(!StringUtils.isNullOrEmpty(device.printDevice.operator)) {
						checkDevice.printDevice.operator = device.printDevice.operator.equals("-") ? "" : device.printDevice.operator; // yes we allow to set empty instead of not updating...
						changedData = true;
						locationChanged = true;
					}
					if(checkDevice.printDevice.contract.contingentMono != device.printDevice.contract.contingentMono) {
						checkDevice.printDevice.contract.contingentMono = device.printDevice.contract.contingentMono; 
						changedData = true;
					}
					if(checkDevice.printDevice.contract.contingentColor != device.printDevice.contract.contingentColor) {
						checkDevice.printDevice.contract.contingentColor = device.printDevice.contract.contingentColor; 
						changedData = true;
					}
					if(checkDevice.printDevice.contract.contingentThresholdMono != device.printDevice.contract.contingentThresholdMono) {
						checkDevice.printDevice.contract.contingentThresholdMono = device.printDevice.contract.contingentThresholdMono; 
						changedData = true;
					}
					if(checkDevice.printDevice.contract.contingentThresholdColor != device.printDevice.contract.contingentThresholdColor) {
						checkDevice.printDevice.contract.contingentThresholdColor = device.printDevice.contract.contingentThresholdColor; 
						changedData = true;
					}
					// read general GroupId
					String newGroupId = getGroupId(file.get(file.getFieldBySourceName("groupName").getName()));
					if(StringUtils.isNullOrEmpty(checkDevice.groupId)) {
						checkDevice.groupId = "0";
						changedData = true;
					}
					if(StringUtils.isNullOrEmpty(newGroupId)) {
						newGroupId = "0";
					}
					if(!StringUtils.isNullOrEmpty0(newGroupId) && !checkDevice.groupId.equals(newGroupId)) {
						checkDevice.groupId = newGroupId;
						changedData = true;
					}
					// read deviceRecipientGroups
					if(!standardFormat) {
						String newManagerGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("managerGroup").getName()), file.get(file.getFieldBySourceName("managerGroupEmail").getName()), "manager");
						if(!newManagerGroupId.equals(checkDevice.managerGroupId)) {
							checkDevice.managerGroupId = newManagerGroupId;
							changedData = true;
						}
						String newSupplyGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("supplyGroup").getName()), file.get(file.getFieldBySourceName("supplyGroupEmail").getName()), "supplier");
						if(!newSupplyGroupId.equals(checkDevice.supplyGroupId)) {
							checkDevice.supplyGroupId = newSupplyGroupId;
							changedData = true;
						}
						String newServiceGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("serviceGroup").getName()), file.get(file.getFieldBySourceName("serviceGroupEmail").getName()), "service");
						if(!newServiceGroupId.equals(checkDevice.serviceGroupId)) {
							checkDevice.serviceGroupId = newServiceGroupId;
							changedData = true;
						}
						String newCounterNotifyRecipientGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("counterRecipientGroup").getName()), file.get(file.getFieldBySourceName("counterRecipientGroupEmail").getName()), "supplier");
						if(!newCounterNotifyRecipientGroupId.equals(checkDevice.counterNotificationRecipientGroupId)) {
							checkDevice.counterNotificationRecipientGroupId = newCounterNotifyRecipientGroupId;
							changedData = true;
						}
						String newCounterClearRecipientGroupId = parseRecipientGroupString(file.get(file.getFieldBySourceName("clearingRecipientGroup").getName()), file.get(file.getFieldBySourceName("clearingRecipientGroupEmail").getName()), "supplier");
						if(!newCounterClearRecipientGroupId.equals(checkDevice.counterClearingRecipientGroupId)) {
							checkDevice.counterClearingRecipientGroupId = newCounterClearRecipientGroupId;
							changedData = true;
						}

						if(!StringUtils.isNullOrEmpty(contractTypeName)) { // create Contract
							checkDevice.contractType = DeviceContractTypes.getByName(contractTypeName).getValue();
							changedData = true;
						}
						if(!device.contractNo.equals(checkDevice.contractNo)) {
							checkDevice.contractNo = device.contractNo;
							changedData = true;
						}
					}
					if(locationChanged && AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isAllowDataUpdate() && checkDevice.managed) {
						checkDevice.trackingWarningFlags |= TrackingWarningFlags.pendingSet.getValue();
						if(!AgentManager.getInstance().isServerSite()) // we do not send the set to server
							towDevices.add(checkDevice);
					}
					if(changedData) {
						try {
							checkDevice.updateTimestamp();
							AgentManager.getInstance().getStoreHandler(agentId).persistDevice(checkDevice);
						} catch (Exception ex) { AgentErrorHandler.logError("Agent: " + agentId + " Failed to save imported data", checkDevice); }
					}
					LogManager.logger.getLog().warning(String.format("Agent: %s Device %s - %s skipped,  because it already exists", agentId, device.hostName, device.ipAddress));
				}
			}
			((IORenderer) file).closeIn();
			LogManager.logger.getLog().info(String.format("Finished DeviceList import of file: %s for agent: %s", fileName, agentId));
		}
		else {
			throw new Exception(ThreadLocalizer.getRestLocalizer().invalidInputFormat);
		}
			if(towDevices.count() > 0)
				setDeviceData(towDevices, "Set Management data");
			scanResult = new ScanResult(0, 0, -1, ThreadLocalizer.getRestLocalizer().noNewDevices);
			scanResult.missingPrintDevices = countMissing;
			// scan and add the new devices
			if(newDevices.count() > 0) {
				LogManager.logger.getLog().info(String.format("Starting Devicescan for new added Devices from DeviceList import of file: %s for agent: %s", fileName, agentId));
				if(NetworkManager.getInstance() != null)
					scanResult = NetworkManager.getInstance().scanDeviceList(newDevices, " from Devicelist");
				else {
					scanResult = new ScanResult(0, newDevices.size(), 0);
				}
				for (Iterator iterator = newDevices.iterator(); iterator.hasNext();) {
					NetworkDevice device = (NetworkDevice) iterator.next();
					try {
						ScanSettings settings = new ScanSettings(AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig());
						settings.assignNewToGroup = false;
						settings.scanGroupHandling = 0; // do not modify groups on scan
						settings.log = LogHandler.getHandler(LogManager.logger).logSnmp;
						scanResult.resultCode = handleFoundDevice(device, device.managed, settings);
					} catch (Exception e) { AgentErrorHandler.handleException(e, device); }
				}
				LogManager.logger.getLog().info(String.format("Finished Devicescan for new added Devices from DeviceList import of file: %s for agent: %s", fileName, agentId));
			} else {
				LogManager.logger.getLog().info(String.format("No new added Devices found in DeviceList import of file: %s for agent: %s", fileName, agentId));
			}
		buildFilterMap();
		return scanResult;
	}

}
