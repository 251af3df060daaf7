package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.LoggedException;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.contacts.ContactTypes;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.changedItems.DeviceChangesTracker;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.device.Contract;
import components.core.device.DeviceGroup;
import components.core.device.DeviceSwapProperty;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterList;
import components.core.error.AgentErrorHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceHandler implements IDeviceHandler
{
    protected String agentId;
	private boolean colorLevelCounterEnabled = false;
	private boolean extendedCounterEnabled = false;
	
	private DeviceChangesTracker deviceChangesTracker = new DeviceChangesTracker();
	
	private DeviceList managedDevices;
	private DeviceList unmanagedDevices;
	private DeviceList missingPrintDevices;
	private DeviceList foundPrintDevices;
	private DeviceList foundOtherDevices;
	private GroupList deviceGroups;
	private SupplyPartList supplyParts;
	private TCounterList tCounterNames;
	private Map<String, ArrayList<String>> filterMap;
	private Contract contract;
	
	private String parseRecipientGroupString(String value, String emailRecipients,String contactType) throws Exception {
	    
	    	RecipientGroup targetGroup;
	    	RecipientGroup emptyGroup;
	    	Recipient foundRecipient;
	    	Recipient newRecipient;
	    
        	// Format je Eintrag: [Name1 Name2 {Flags}#Firma]Mail oder nur Mail
        	
	    	Pattern recipientPattern = Pattern.compile("\\[{1}([^\\s#]*)[\\s]*([^#]*)[#]?([^\\]]*)\\]{1}(.*)");
            Pattern typeFlagPattern = Pattern.compile("([^\\s\\{]*)[\\s]*[\\{][\\s]?([01^\\}]*)\\}");
            String groupId = "-1"; // default
            
            if (StringUtils.isNullOrEmpty(value)==false) 
            {
               groupId = this.getRecipientGroupId(value);
               targetGroup = AgentManager.getInstance().getContactHandler(agentId).getRecipientGroup(groupId);
               emptyGroup = new RecipientGroup();
               BeanUtils.copyObject(targetGroup, emptyGroup);

               if (StringUtils.isNullOrEmpty(emailRecipients)==false) {
            	   
            	   // 1. vorhandene Recipients vom Typ löschen
            	   int recipientType = ContactTypes.Other.getValue();
            	   switch (contactType) {
					case "manager":
						recipientType = ContactTypes.Manager.getValue();
						break;
					case "supplier":
						recipientType = ContactTypes.Supplier.getValue();
						break;
					case "service":
						recipientType = ContactTypes.Supplier.getValue();
						break;
					default:
						break;
            	   }
            	   
            	   Recipient[] existingRecipients =
            			   (Recipient[]) targetGroup.getRecipients().getByType(
            					   ContactTypes.get(recipientType)).toArray(
            					   new Recipient[targetGroup.getRecipients().getByType(
                       					   				ContactTypes.get
                       					   					(recipientType)).size()]);
            	   for (Recipient existingRecipient : existingRecipients) {
            		   targetGroup.removeRecipient(existingRecipient);
            	   }
            	   
            	   // 2. neue Recipients überprüfen, ob sie neu sind und in die Gruppe einbinden
            	   
            	   String cellValues[] = emailRecipients.split("(?<!\\\\),");

            	   for(String str: cellValues){ 
            		   
            		   str=str.replaceAll("\\\\,","\\,");
            		   newRecipient = new Recipient();
            		   newRecipient.contactType = recipientType;
            		   newRecipient.setTypeDefaults();
            		   String typeFlagValue = "";

            		   Matcher recipientValues = recipientPattern.matcher(str.trim().toString()); 
            		   if (recipientValues.find()) {
            			   
            			   newRecipient.name1 = recipientValues.group(1);
            			   newRecipient.name2 = recipientValues.group(2);
            			   
            			   Matcher typeFlagValues = typeFlagPattern.matcher(recipientValues.group(2).trim().toString()); 
            			   if (typeFlagValues.find()) {
            				   newRecipient.name2 = typeFlagValues.group(1);
            				   typeFlagValue = typeFlagValues.group(2);
            				   newRecipient.setTypeFlags(typeFlagValue);
            			   }
            			   newRecipient.company = recipientValues.group(3);
            			   newRecipient.mail = recipientValues.group(4);
            		   }
            		   else {
            			   newRecipient.name1 = str.split("@")[0].trim();
            			   newRecipient.mail = str.trim(); 
            		   }

            		   foundRecipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().findEqual(newRecipient);
            		   if (foundRecipient == null) {
            			   // neuen Recipient anlegen und in alle Listen einbinden
            			   AgentManager.getInstance().getStoreHandler(agentId).persistContact(newRecipient);
            			   AgentManager.getInstance().getContactHandler(agentId).getRecipients().add(newRecipient);
            			   targetGroup.addRecipient(newRecipient);
            		   }
            		   else {
            			   targetGroup.addRecipient(foundRecipient);
            			   targetGroup.updateTimestamp();
            			   boolean persist = false;
            			   if (StringUtils.isNullOrEmpty(newRecipient.mail)==false) {
            				   foundRecipient.mail = newRecipient.mail;
            				   foundRecipient.updateTimestamp();
            				   persist = true;
            			   }
            			   if (StringUtils.isNullOrEmpty(newRecipient.company)==false) {
            				   foundRecipient.company = newRecipient.company;
            				   foundRecipient.updateTimestamp();
            				   persist = true;
            			   }
            			   if (StringUtils.isNullOrEmpty(typeFlagValue)==false) {
            				   foundRecipient.setTypeFlags(typeFlagValue);
            				   foundRecipient.updateTimestamp();
            				   persist = true;
            			   }
            			   
            			   if (persist) {
            				   AgentManager.getInstance().getStoreHandler(agentId).persistContact(foundRecipient);
            			   }
            		   }

            	   }
            	   AgentManager.getInstance().getStoreHandler(agentId).persistRecipientGroup(targetGroup);

               }

               switch (contactType) {
					case "manager":
						if (targetGroup.isDefaultManager == true) {
						    groupId = "-1";
						}
						break;
					case "supplier":
						if (targetGroup.isDefaultSupply == true) {
						    groupId = "-1";
						}
						break;
					case "service": 
					    if (targetGroup.isDefaultService == true) {
						    groupId = "-1";
						}
						break;
					default:
						break;
            	}
  
            }
        return groupId;
    }
    
    public String buildGroupString(RecipientGroupList groupList) {
    	
    	RecipientGroup selectedGroup;
 
    	if (groupList.size()==0) {
    		return "";
    	}
    	
		selectedGroup = (RecipientGroup) groupList.get(0);
			
		if (selectedGroup==null) {
			return "";
		}
		
		if (selectedGroup.groupName==null) {
			return "";
		}
		return selectedGroup.groupName.trim();
    }
    
    public String buildMailString(RecipientGroupList groupList) throws InterruptedException {
    	
		RecipientGroup selectedGroup;
 
    	if (groupList.size()==0) {
    		return "";
    	}
    	
		selectedGroup = (RecipientGroup) groupList.get(0);
			
		if (selectedGroup==null) {
			return "";
		}

		String emailString="";
		
		for (Recipient recipient : (ArrayList<Recipient>)selectedGroup.getRecipients()) {

			if (StringUtils.isNullOrEmpty(recipient.mail)) {
				continue;
			}
			
			String tmpMailString="";

			if (emailString != "") {
				tmpMailString = tmpMailString + ", ";
			}
			
			tmpMailString = tmpMailString + "[";

			if (StringUtils.isNullOrEmpty(recipient.name1)==false) {
				tmpMailString = tmpMailString + recipient.name1.trim().replaceAll("\\,","\\\\,") + " ";
			}
			if (StringUtils.isNullOrEmpty(recipient.name2)==false) {
				tmpMailString = tmpMailString + recipient.name2.trim().replaceAll("\\,","\\\\,");
			}
			if (StringUtils.isNullOrEmpty(recipient.company)==false) {
				tmpMailString = tmpMailString.trim() + "#" + recipient.company.trim().replaceAll("\\,","\\\\,");
			}
			tmpMailString = tmpMailString.trim() + "]";

			if (StringUtils.isNullOrEmpty(recipient.mail)==false) {
				tmpMailString = tmpMailString + recipient.mail.trim();
			}
			if (tmpMailString.equals(", []")==false && tmpMailString.equals("[]")==false) {
				emailString = emailString + tmpMailString;
			}
		}
		return emailString;
    }
    
	public String getGroupId(String value) throws Exception {
	    
    	DeviceGroup newGroup;
	    
    	if (StringUtils.isNullOrEmpty(value)==true) {
            return null;
        }
	    
    	DeviceGroup group = getDeviceGroups().getByNameCI(value);
        if (group == null) {
            newGroup = new DeviceGroup(agentId);
            newGroup.groupName = value;
            getDeviceGroups().add(newGroup);
            AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(newGroup);
            group = newGroup;
        }
        return group.groupId;
    }
	
	private String getRecipientGroupId(String value) throws Exception {
	    
    	RecipientGroup newGroup;
	    
    	if (StringUtils.isNullOrEmpty(value)==true) {
            return null;
        }
        RecipientGroup group = AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups().getByNameCI(value);
        if (group == null) {
            newGroup = new RecipientGroup();
            newGroup.groupName = value;
            newGroup.agentId = agentId;
            AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups().add(newGroup);
            AgentManager.getInstance().getStoreHandler(agentId).persistRecipientGroup(newGroup);
            group = newGroup;
        }
        return group.groupId;
    }
	
	@Override
	public void exportDeviceList(OutputStream outStream, Map<String,Object> filters, String tenant, RenderType renderType) throws Exception {
		
		FieldRenderer templateRenderer = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate("../import/DeviceList", "",renderType);
     	templateRenderer.setReportName(tenant);
     	((IORenderer) templateRenderer).openOut(outStream);
     	
			for (NetworkDevice device :getPrintDevices().getFiltered(filters)) { 
	    		
		    	templateRenderer.clearFieldValues();
		    	
		    	templateRenderer.fillFieldValues(device, null);
		    	templateRenderer.fillFieldValues(device.printDevice, null);
		    	
		    	templateRenderer.setFieldValueBySourceName("", "contractTypeName", (DeviceContractTypes.get(device.contractType).name()));
				templateRenderer.fillFieldValues(device.getGroup(), null);
				templateRenderer.fillFieldValues(device.printDevice.contract,null);
				templateRenderer.setFieldValueBySourceName("supplyGroup", this.buildGroupString(device.getSupplyGroups()));
				templateRenderer.setFieldValueBySourceName("serviceGroup", this.buildGroupString(device.getServiceGroups()));
				templateRenderer.setFieldValueBySourceName("managerGroup", this.buildGroupString(device.getManagerGroups()));
				templateRenderer.setFieldValueBySourceName("counterRecipientGroup", this.buildGroupString(device.getCounterNotificationRecipientGroups()));
				templateRenderer.setFieldValueBySourceName("clearingRecipientGroup", this.buildGroupString(device.getCounterClearingRecipientGroups()));
				templateRenderer.setFieldValueBySourceName("supplyGroupEmail", this.buildMailString(device.getSupplyGroups()));
				templateRenderer.setFieldValueBySourceName("serviceGroupEmail", this.buildMailString(device.getServiceGroups()));
				templateRenderer.setFieldValueBySourceName("managerGroupEmail", this.buildMailString(device.getManagerGroups()));
				templateRenderer.setFieldValueBySourceName("counterRecipientGroupEmail", this.buildMailString(device.getCounterNotificationRecipientGroups()));
				templateRenderer.setFieldValueBySourceName("clearingRecipientGroupEmail", this.buildMailString(device.getCounterClearingRecipientGroups()));
				
				String value = "";
				try {
					value = device.getTonerOrderThresholdValue().getThresholdName();
				}
				catch (Exception e) {
				}
				templateRenderer.setFieldValueBySourceName("orderThreshold", value);
				value = "";
				try {
					value = device.getTonerOrderPackThresholdValue().getThresholdName();
				}
				catch (Exception e) {
				}
				templateRenderer.setFieldValueBySourceName("packOrderThreshold", value);
				value = "";
				try {
					value = device.getTonerChangeThresholdValue().getThresholdName();
				}
				catch (Exception e) {
				}
				templateRenderer.setFieldValueBySourceName("changeThreshold", value);
				
	     		((IORenderer) templateRenderer).renderLine();
	    	}
	    	
	    	((IORenderer) templateRenderer).closeOut();
    }
    
	@Override
    public void exportSuppliesList(OutputStream outStream, String tenant, RenderType renderType) throws Exception {
		
		FieldRenderer templateRenderer = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate("../import/SupplyParts", "",renderType);
     	templateRenderer.setReportName(tenant);
     	((IORenderer) templateRenderer).openOut(outStream);
     	
     	for (SupplyPart supplyPart :getSupplyParts().sortByManuModel()) {
     		templateRenderer.clearFieldValues();

     		templateRenderer.fillFieldValues(supplyPart, null);
	    	
     		if (!StringUtils.isNullOrEmpty(supplyPart.tonerDescription)) {
     			templateRenderer.setFieldValueBySourceName("tonerDescription", supplyPart.tonerDescription.replaceAll(";", ","));
     		}
     		if (!StringUtils.isNullOrEmpty(supplyPart.supplyPartDescription)) {
     			templateRenderer.setFieldValueBySourceName("supplyPartDescription", supplyPart.supplyPartDescription.replaceAll(";", ","));
     		}
				
     		templateRenderer.setFieldValueBySourceName("tonerColorDesc", supplyPart.getTonerColorName());
			templateRenderer.setFieldValueBySourceName("tonerTypeDesc", supplyPart.getTonerTypeName());
     		((IORenderer) templateRenderer).renderLine();
     	}
     	((IORenderer) templateRenderer).closeOut();
    }
    
    @Override
	public void updateOpenOrders(SupplyPart supplyPart) throws Exception {
    	
    	Toner toner;
    	TonerOrder tonerOrder;
    	
    	NetworkDevice[] managedDevices = getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()]);
    	
        for (NetworkDevice device : managedDevices) {

        	if (device.printDevice==null) {
        		continue;
        	}
        	
        	toner = device.printDevice.toners.getByPartId(supplyPart.partId);
	        
        	if (toner==null) {
	        	continue;
	        }
	        
	        tonerOrder = toner.tonerOrders.getMaxId();
	        if (tonerOrder==null) {
	        	continue;
	        }

    		if (tonerOrder.tonerOrderSend==false && tonerOrder.erpHandled == false && tonerOrder.orderCanceled==false) {
    			boolean update = false; 
    			if (StringUtils.isNullOrEmpty(tonerOrder.supplyPartNo)==true) {
    				tonerOrder.supplyPartNo = supplyPart.supplyPartNo;
    				tonerOrder.updateTimestamp();
    				update = true;
    			}
    			if (StringUtils.isNullOrEmpty(tonerOrder.supplyPartDescription)==true) {
    				tonerOrder.supplyPartDescription = supplyPart.supplyPartDescription;
    				tonerOrder.updateTimestamp();
    				update = true;
    			}
    			if (update==true) {
    				AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(device, tonerOrder);
    			}
    		}
    	}
    }
    
    public void updateOpenOrders(SupplyPart supplyPart,String supplyPartId) throws Exception {

    	Toner toner;
    	TonerOrder tonerOrder;
    	
    	NetworkDevice[] managedDevices = getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()]);
    	
        for (NetworkDevice device : managedDevices) {

        	if (device.printDevice==null) {
        		continue;
        	}
        	
        	toner = device.printDevice.toners.getByPartId(supplyPartId);
	        
        	if (toner==null) {
	        	continue;
	        }
	        
	        tonerOrder = toner.tonerOrders.getMaxId();
	        if (tonerOrder==null) {
	        	continue;
	        }
    		
	        if (tonerOrder.tonerOrderSend==false && tonerOrder.erpHandled == false && tonerOrder.orderCanceled==false) {
    			boolean update = false; 
    			if (StringUtils.isNullOrEmpty(tonerOrder.supplyPartNo)==true) {
    				tonerOrder.supplyPartNo = supplyPart.supplyPartNo;
    				tonerOrder.updateTimestamp();
    				update = true;
    			}
    			if (StringUtils.isNullOrEmpty(tonerOrder.supplyPartDescription)==true) {
    				tonerOrder.supplyPartDescription = supplyPart.supplyPartDescription;
    				tonerOrder.updateTimestamp();
    				update = true;
    			}
    			if (update==true) {
    				AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(device, tonerOrder);
    			}
    		}
    	}
    }
    
    @Override
	public void updateSupplyInserts(SupplyPart supplyPart) throws Exception {
    	
    	Toner toner;
    	
    	NetworkDevice[] managedDevices = getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()]);
    	
        for (NetworkDevice device : managedDevices) {

        	if (device.printDevice==null) {
        		continue;
        	}
        	
        	toner = device.printDevice.toners.getByPartId(supplyPart.partId);
	        
        	if (toner==null) {
	        	continue;
	        }

        	toner.updateInsertPart(supplyPart, true);
        }
    }
    
    public void clearData() {
    	
    	if (managedDevices != null) {
	    	managedDevices.clear();
    	}
    	if (unmanagedDevices != null) {
	    	unmanagedDevices.clear();
    	}
    	if (missingPrintDevices != null) {
	    	missingPrintDevices.clear();
    	}
    	if (foundPrintDevices != null) {
	    	foundPrintDevices.clear();
    	}
    	if (foundOtherDevices != null) {
	    	foundOtherDevices.clear();
    	}
    	if (deviceGroups != null) {
	    	deviceGroups.clear();
    	}
    	if (supplyParts != null) {
	    	supplyParts.clear();
    	}
    	if (filterMap != null) {
    		filterMap.clear();
    	}
    	managedDevices = null;
    	unmanagedDevices = null;
    	missingPrintDevices = null;
    	foundPrintDevices = null;
    	deviceGroups = null;
    	supplyParts = null;
    	contract = null;
    }
    
    
	@Override
	public void swapDevice(NetworkDevice device) throws Exception {
		
		String ip = NetworkManager.getInstance()
				.getUpdatedIp(device).getHostAddress();
		DeviceList scanList = new DeviceList();
		NetworkDevice newDevice = new NetworkDevice(agentId);
		newDevice.initPrintDevice();
		newDevice.ipAddress = ip;
		newDevice.name = newDevice.hostName = newDevice.ipAddress;
		newDevice.trackingWarningFlags |= TrackingWarningFlags.NotScanned
				.getValue();
		scanList.add(newDevice);

		ScanSettings scanSettings = new ScanSettings(AgentManager.getInstance()
				.getConfigHandler(agentId).getNetworkConfig());
		scanSettings.assignNewToGroup = false;
		scanSettings.scanGroupHandling = 0;
		ScanResult result = NetworkManager.getInstance().scanDeviceList(
				scanList, "");
		if (newDevice.isReachable == false
				|| result.resultCode != 0) {
			throw new LoggedException(
					ThreadLocalizer.getRestLocalizer().deviceNotReachable);
		}
		if (device.macAddress.equals(newDevice.macAddress)
				&& device.printDevice.serialNo
						.equals(newDevice.printDevice.serialNo)) {
			throw new Exception(ThreadLocalizer.getRestLocalizer().deviceExists);
		}
		device.useLicense = false;
		device.updateTimestamp();
		try {
			AgentManager.getInstance().getStoreHandler(agentId)
					.persistDevice(device);
		} catch (Exception ex) {
			AgentErrorHandler.logError("Failed to save Device.", device);
			throw ex;
		}

		NetworkDevice existingDevice = getManagedDevices().getBySerialNo(
				newDevice.printDevice.serialNo);

		if (existingDevice == null) {
			existingDevice = getManagedDevices()
					.getByMac(newDevice.macAddress);
		}
		if (existingDevice == null) {
			existingDevice = getUnmanagedDevices().getBySerialNo(
					newDevice.printDevice.serialNo);
		}
		if (existingDevice == null) {
			existingDevice = getUnmanagedDevices().getByMac(
					newDevice.macAddress);
		}

		if (existingDevice != null) {
			if (existingDevice.managed == false) {
				existingDevice.managed = true;
				getUnmanagedDevices().remove(existingDevice);
				getManagedDevices().add(existingDevice);
			}

			existingDevice.useLicense = true;
			AgentManager.getInstance().getLicenseHandler(agentId)
					.applyLicense(existingDevice);
			existingDevice.updateTimestamp();
			existingDevice.updateScannedData(newDevice);
			newDevice = existingDevice;
		} else {
			// add the new device
			addManagedDevice(newDevice, scanSettings);
		}

		syncSwapProperties(device, newDevice);
		syncSwapProperties(device.printDevice, newDevice.printDevice);

		newDevice.updateTimestamp();
		try {
			AgentManager.getInstance().getStoreHandler(agentId)
					.persistDevice(newDevice);
		} catch (Exception ex) {
			AgentErrorHandler.logError("Failed to save Device.", newDevice);
			throw ex;
		}

		updateSnmpData(newDevice);
	}

	private void syncSwapProperties(Object fromObject, Object toObject)
			throws IllegalArgumentException, IllegalAccessException,
			NoSuchFieldException {

		// Get the class
		Class cls = fromObject.getClass();

		do {
			// iterate over all fields
			for (Field field : cls.getDeclaredFields()) {
				if (field.isAnnotationPresent(DeviceSwapProperty.class) == true) {
					BeanUtils.setProperty(toObject, field,
							BeanUtils.getProperty(fromObject, field));
				}
			}
			cls = cls.getSuperclass();
		} while (cls != null);
	}
	 
    public Map<String, ArrayList<String>> getFilterMap() throws Exception {
		if (filterMap == null) {
			buildFilterMap();
		}
		return filterMap;
	}
	
	@Override
	public void removeDuplicateSupplies() throws Exception {
		for (NetworkDevice device : getPrintDevices() ) {
			removeDuplicateSupplies(device);
		}
	}

	@Override
	public void removeDuplicateSupplies(NetworkDevice device)  throws Exception {
		
		try {
		    LockManager.getInstance().getTrackTaskLock();
	        LockManager.getInstance().getUpstreamTaskLock();
	        LockManager.getInstance().getDownstreamTaskLock();
	        
	        device.removeDuplicateSupplies();
		}
		finally {
			LockManager.getInstance().freeTrackTaskLock();
			LockManager.getInstance().freeUpstreamTaskLock();
			LockManager.getInstance().freeDownstreamTaskLock();
		}
	    
	}
	@Override
	public synchronized boolean isColorLevelCounterEnabled() {
		return colorLevelCounterEnabled;
	}

	@Override
	public synchronized void setColorLevelCounterEnabled(boolean colorLevelCounterEnabled) {
		this.colorLevelCounterEnabled = colorLevelCounterEnabled;
	}

	@Override
	public synchronized boolean isExtendedCounterEnabled() {
		return extendedCounterEnabled;
	}

	@Override
	public synchronized void setExtendedCounterEnabled(boolean extendedCounterEnabled) {
		this.extendedCounterEnabled = extendedCounterEnabled;
	}

	@Override
	public  synchronized DeviceChangesTracker getDeviceChangesTracker() {
		return deviceChangesTracker;
	}

	public synchronized void setDeviceChangesTracker(
			DeviceChangesTracker deviceChangesTracker) {
		this.deviceChangesTracker = deviceChangesTracker;
	}

	public synchronized void setDeviceGroups(GroupList deviceGroups) {
		this.deviceGroups = deviceGroups;
	}

	@Override
	public synchronized TCounterList getTCounterNames() {
		return tCounterNames;
	}

	public synchronized void setTCounterNames(TCounterList tCounterNames) {
		this.tCounterNames = tCounterNames;
	}
}
