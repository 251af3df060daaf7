/*
 * Serves the agent's REST calls under /enums and /contacts and answers each with a JSONResult
 * streamed as JSON. Each HTTP method splits the path info into a section and a remainder, builds
 * AgentRequestParams from the request, and picks a handler with a nested switch on the two.
 * Handlers report failures to a per-request ErrorCollector instead of throwing. Once dispatch is
 * done, any collected error replaces the handler's result with an error result. Otherwise the
 * handler's result is completed and streamed. Every method ends by clearing the agent data's store
 * handler. GET reads enum lists and contact data, PUT creates or updates contacts, DELETE removes
 * them, and POST imports a location list upload.
 */
package components.agent.backend.rest;

import components.agent.backend.AgentRequestParams;
import components.base.error.ErrorCollector;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.JSONResult;
import components.common.backend.StreamUtils;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.common.backup.BackupIntervalEnum;
import components.common.contacts.ContactTypes;
import components.common.events.FleetEventLevel;
import components.common.events.FleetEventTypes;
import components.common.mail.smtp.SMTPTransports;
import components.common.mail.store.MailStoreTypes;
import components.common.mapper.JSONMapper;
import components.common.objects.IntValue;
import components.common.objects.StringValue;
import components.common.scheduler.IntervalUnitEnum;
import components.common.store.DbEngineTypes;
import components.common.tplRenderer.RenderType;
import components.core.backend.AgentLocalization;
import components.core.configuration.SnmpSetting;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.Location;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroups;
import components.core.device.DeviceGroup;
import components.core.device.TonerThresholdValue;
import components.core.device.alerts.AlertHandlingMethods;
import components.core.device.alerts.AlertHandlingSet;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.enums.EnumContainer;
import components.core.device.enums.SupplyEventLevels;
import components.core.device.enums.ThresholdTypes;
import components.core.locale.ThreadLocalizer;
import components.core.netscan.ScanGroupHandling;
import components.core.netscan.ScanModes;
import components.core.netscan.ScanResult;
import components.core.sync.SyncModes;
import components.snmp.AuthenticationProtocolEnum;
import components.snmp.PrivacyProtocolEnum;
import components.snmp.SnmpVersionEnum;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Servlet whose four handlers share no mutable state beyond the login service passed in, so each
 * request builds its own collector, parameters and result.
 */
public class MasterJSON extends HttpServlet {

	/**
	 * Package prefix for the reflective enum lookup in doGet; a remainder such as thresholdTypes
	 * becomes a class name appended to this prefix.
	 */
	static final String deviceEnumsBase = "components.core.device.enums.";

	/**
	 * Resolves the logged-in user of a request; used where a handler must check rights or act on
	 * behalf of the caller.
	 */
	public IBackendLogin agentLogin;

	public MasterJSON(IBackendLogin login) {
		this.agentLogin = login;
	}

	/**
	 * Answers read calls: lists of localized enum values and id/name pairs under /enums, and
	 * contact data, exports, setup actions and password changes under /contacts.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			// MAX_PRIORITY is 10, so the handling thread runs at 5; a refused priority change is
			// ignored so the request still proceeds.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY / 2);
		} catch (Exception ex) { /* Do Nothing */
		}
		String pathInfo = req.getPathInfo();
		String path = "";
		// The session must carry a sessionTemp attribute, otherwise toString throws before any
		// handler runs; its value is the folder the location export writes into.
		String sessionTemp = req.getSession().getAttribute("sessionTemp").toString();
		// The locale is set before dispatch because the enum containers and localized labels below
		// read it from ThreadLocalizer.
		AgentLocalization.setupLocale(req);
		// Strips the section prefix so the inner switch sees only the remainder, for example
		// /enums/scanModes gives section /enums and remainder /scanModes; a path with neither
		// prefix keeps an empty section and falls to the invalid-call branch.
		if (pathInfo.startsWith("/enums")) {
			path = "/enums";
			pathInfo = pathInfo.replace("/enums", "");
		}
		if (pathInfo.startsWith("/contacts")) {
			path = "/contacts";
			pathInfo = pathInfo.replace("/contacts", "");
		}
		// Collects every exception of this request; the response stage below checks it to decide
		// between an error reply and the handler's result.
		ErrorCollector errColl = new ErrorCollector(LogManager.logger);
		JSONResult result = null;
		AgentRequestParams reqParams = null;
		if (RuntimeUtils.getInstance().logRestRequests)
			LogManager.logger.getLog().info(req.toString());
		try {
			// If the parameters cannot be built, the error is recorded and reqParams stays null,
			// which skips dispatch entirely so the reply carries only that error.
			reqParams = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(reqParams.toString());
		} catch (Exception ex) {
			errColl.handleException(ex);
			LogManager.logger.getLog().info(req.toString());
		}
		if (reqParams != null) {
			switch (path) {
			case "/enums":
				switch (pathInfo) {
				// Enum cases of this form fill the result from an EnumContainer built with the
				// thread's locale string, so labels follow the locale set above.
				case "/contactTypes":
					try {
						result = new JSONResult(req, resp);
						result.success = true;
						result.message = "success";
						
						EnumContainer e = new EnumContainer(ContactTypes.values(),ThreadLocalizer.getLocaleString());
						result.setData(e.getEnums());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/scanModes":
					try {
						result = new JSONResult(req, resp);
						result.success = true;
						result.message = "success";
						
						EnumContainer e = new EnumContainer(ScanModes.values(),ThreadLocalizer.getLocaleString());
						result.setData(e.getEnums());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/recipientTypes":
					try {
						result = new JSONResult(req, resp);
						result.success = true;
						result.message = "success";
						// Uses publicValues rather than values, so this list is a subset of the
						// one /contactTypes returns.
						EnumContainer e = new EnumContainer(ContactTypes.publicValues(),ThreadLocalizer.getLocaleString());
						result.setData(e.getEnums());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/alertTrainingLevels":
					try {
						result = new JSONResult(req, resp);
						result.success = true;
						result.message = "success";
						EnumContainer e = new EnumContainer(AlertTrainingLevels.values(), ThreadLocalizer.getLocaleString());
						result.setData(e.getEnums());
						// Orders the entries in ascending sortId; the comparator casts each
						// element to AlertTrainingLevels, so the list must hold those constants,
						// and a failed cast is caught and reported as the request's error.
						Collections.sort(result.data, new Comparator<Object>() {
							@Override
							public int compare(Object lhs, Object rhs) {
								AlertTrainingLevels ld = ((AlertTrainingLevels) lhs);
								AlertTrainingLevels rd = ((AlertTrainingLevels) rhs);
								// Three-way compare without subtraction: sortIds 3 and 1 give 1,
								// so the entry with sortId 1 comes first; equal ids give 0 and
								// keep their relative order.
								return ld.getSortId() > rd.getSortId() ? 1 : (ld.getSortId() < rd.getSortId() ? -1 : 0);
							}

						});
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/alertServerityLevels":
					try {
						result = new JSONResult(req, resp);
						result.success = true;
						result.message = "success";
						EnumContainer e = new EnumContainer(AlertServerityLevels.values(), ThreadLocalizer.getLocaleString());
						result.setData(e.getEnums());
						Collections.sort(result.data, new Comparator<Object>() {
							@Override
							public int compare(Object lhs, Object rhs) {
								AlertServerityLevels ld = ((AlertServerityLevels) lhs);
								AlertServerityLevels rd = ((AlertServerityLevels) rhs);
								return ld.getSortId() > rd.getSortId() ? 1 : (ld.getSortId() < rd.getSortId() ? -1 : 0);
							}

						});
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/databaseTypes":
					try {
						result = new JSONResult(req, resp);
						result.success = true;
						result.message = "success";
						EnumContainer e = new EnumContainer(DbEngineTypes.values(), ThreadLocalizer.getLocaleString());
						result.setData(e.getEnums());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/recipientGroups":
					try {
						result = new JSONResult(req, resp);
						// Puts the suppliers-and-managers group first, keyed by its int value and
						// labelled by the enum localizer, before the defined groups.
						result.addData(new IntValue(RecipientGroups.suppliersManagers.getValue(), ThreadLocalizer.getEnumLocalizer()
								.translate(RecipientGroups.suppliersManagers)));
						// Defined groups follow, each keyed by its groupId with its name passed
						// through translateDefaults.
						for (RecipientGroup e : reqParams.getAgentData().getContactHandler().getRecipientGroups())
							result.addData(new StringValue(e.groupId,ThreadLocalizer.getRestLocalizer().translateDefaults(e.groupName)));
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/recipientGroupsDefined":
					try {
						result = new JSONResult(req, resp);
						for (RecipientGroup e : reqParams.getAgentData().getContactHandler().getRecipientGroups())
							result.addData(new StringValue(e.groupId,ThreadLocalizer.getRestLocalizer().translateDefaults(e.groupName)));
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
					
				case "/recipients":
					try {
						result = new JSONResult(req, resp);
						
						// A leading entry with id -1 stands for the machine service group ahead of
						// the real recipients, which are keyed by contactId and labelled with
						// their full name.
						result.addData(new IntValue(-1, ThreadLocalizer.getRestLocalizer().machineServiceGroup));
						for (Recipient e : reqParams.getAgentData().getContactHandler().getRecipients())
							result.addData(new StringValue(e.contactId, ThreadLocalizer.getRestLocalizer().translateDefaults(e.fqName())));
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
					
				case "/recipientsTicket":
					try {
						result = new JSONResult(req, resp);					
						// A fixed list of four machine groups with ids 1 to 4; no stored
						// recipients are added.
						result.addData(new IntValue(1, ThreadLocalizer.getRestLocalizer().machineServiceGroup)); 
						result.addData(new IntValue(2, ThreadLocalizer.getRestLocalizer().machineManagerGroup));
						result.addData(new IntValue(3, ThreadLocalizer.getRestLocalizer().machineSupplyGroup)); 
						result.addData(new IntValue(4, ThreadLocalizer.getRestLocalizer().machineServiceManagerGroup));
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
					
				case "/recipientGroupsGroup":
					try {
						result = new JSONResult(req, resp);
						// The Group variants lead with id -1 labelled systemDefault, while the
						// Device variants below lead with -1 labelled systemGroupDefault; the rest
						// of the list is the same in both.
						result.addData(new IntValue(-1,  ThreadLocalizer.getRestLocalizer().systemDefault));
						for (RecipientGroup e : reqParams.getAgentData().getContactHandler().getRecipientGroups())
							result.addData(new StringValue(e.groupId, ThreadLocalizer.getRestLocalizer().translateDefaults( e.groupName)));
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;

				case "/recipientGroupsDevice":
					try {
						result = new JSONResult(req, resp);
						result.addData(new IntValue(-1,  ThreadLocalizer.getRestLocalizer().systemGroupDefault));
						for (RecipientGroup e : reqParams.getAgentData().getContactHandler().getRecipientGroups())
							result.addData(new StringValue(e.groupId, ThreadLocalizer.getRestLocalizer().translateDefaults(e.groupName)));
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
					
				case "/locationsDevice":
					try {
						result = new JSONResult(req, resp);
						// Location lists use the string id "-1" for the default entry, while each
						// location is keyed by contactId and labelled by buildGroupName.
						result.addData(new StringValue("-1", ThreadLocalizer.getRestLocalizer().systemGroupDefault ));
						for (Location l : reqParams.getAgentData().getContactHandler().getLocations())
							result.addData(new StringValue(l.contactId, l.buildGroupName()));
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/locationsGroup":
					try {
						result = new JSONResult(req, resp);
						result.addData(new StringValue("-1", ThreadLocalizer.getRestLocalizer().systemDefault));
						for (Location l : reqParams.getAgentData().getContactHandler().getLocations())
							result.addData(new StringValue(l.contactId, l.buildGroupName()));
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
					
				case "/deviceGroups":
					try {
						result = new JSONResult(req, resp);
						// The "no group" entry uses id "0" rather than -1, so clients must treat
						// both ids as special.
						result.addData(new StringValue("0", ThreadLocalizer.getRestLocalizer().none));
						
						for (DeviceGroup dg : reqParams.getAgentData().getDeviceHandler().getDeviceGroups())
							result.addData(new StringValue(dg.groupId, ThreadLocalizer.getRestLocalizer().translateDefaults(dg.groupName)));
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/alertSetsDevice":
					try {
						result = new JSONResult(req, resp);
						result.addData(new StringValue("-1",  ThreadLocalizer.getRestLocalizer().systemGroupDefault));
						// Alert handling sets are listed with their stored name, without
						// translation.
						for (AlertHandlingSet l : reqParams.getAgentData().getAlertHandler().getAlertHandlingSets())
							result.addData(new StringValue(	l.setId, l.setName));
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;				
					
				case "/alertSetsGroup":
					try {
						result = new JSONResult(req, resp);
						result.addData(new StringValue("-1", ThreadLocalizer.getRestLocalizer().systemDefault));
						for (AlertHandlingSet l : reqParams.getAgentData().getAlertHandler().getAlertHandlingSets())
							result.addData(new StringValue(l.setId, l.setName));

					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
				case "/snmpConfigs":
					try {
						result = new JSONResult(req, resp);							
						// The double cast reinterprets the raw snmpSettings list as SnmpSetting
						// entries; an element of another type fails when the loop assigns it, and
						// the error is reported.
						for (SnmpSetting s : (List<SnmpSetting>) (List) reqParams.getAgentData().getConfigHandler().getSnmpConfig().snmpSettings)
							result.addData(new StringValue(s.getSnmpConfigId(), s.getConfigName()));
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
				case "/supplyEventLevels":
					try {
						result = new JSONResult(req, resp);													
						// Levels whose value is 0 are left out here, while the Device and Group
						// variants list every level, 0 included, after their -1 default entry.
						for (SupplyEventLevels s : SupplyEventLevels.values())
							if(s.getValue()!=0)
								result.addData(new IntValue (s.getValue(), s.getDisplayValue()));
							
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
				case "/supplyEventLevelsDevice":
					try {
						result = new JSONResult(req, resp);	
						result.addData(new IntValue (-1, ThreadLocalizer.getRestLocalizer()
								.systemGroupDefault));
						for (SupplyEventLevels s : SupplyEventLevels.values())
							result.addData(new IntValue (s.getValue(), s.getDisplayValue()));
							
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
				case "/supplyEventLevelsGroup":
					try {
						result = new JSONResult(req, resp);	
						result.addData(new IntValue (-1, ThreadLocalizer.getRestLocalizer()
								.systemDefault));
						for (SupplyEventLevels s : SupplyEventLevels.values())
							result.addData(new IntValue (s.getValue(), s.getDisplayValue()));
							
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
					
				case "/scanGroupHandling":
					try {
						result = new JSONResult(req, resp);													
						for (ScanGroupHandling s : ScanGroupHandling.values())
							result.addData(new IntValue (s.getValue(), s.getDisplayValue()));
							
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
				case "/tonerThresholdsOrder":
					try {
						result = new JSONResult(req, resp);	
						for (TonerThresholdValue value : reqParams.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues()) 
							if(value.thresholdType == ThresholdTypes.supplyOrder.getValue()){	
								result.addData(new StringValue(value.thresholdId, value.getThresholdName()));
							}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/tonerThresholdsPackOrder":
					try {
						result = new JSONResult(req, resp);	
						for (TonerThresholdValue value : reqParams.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues()) 
							if(value.thresholdType == ThresholdTypes.supplyOrderPack.getValue()){	
								result.addData(new StringValue(value.thresholdId, value.getThresholdName()));
							}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;					
				case "/tonerThresholdsRequest":
					try {
						result = new JSONResult(req, resp);	
						for (TonerThresholdValue value : reqParams.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues()) 
							if(value.thresholdType == ThresholdTypes.changeRequest.getValue()){	
								result.addData(new StringValue(value.thresholdId, value.getThresholdName()));
							}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
				case "/tonerThresholdsPackOrderGroup":
					try {
						result = new JSONResult(req, resp);	
						// Unlike the other threshold entries, which use StringValue, the -1
						// default is an IntValue.
						result.addData(new IntValue (-1, ThreadLocalizer.getRestLocalizer().systemDefault));
						for (TonerThresholdValue value : reqParams.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues()) 
							if(value.thresholdType == ThresholdTypes.supplyOrderPack.getValue()){	
								result.addData(new StringValue(value.thresholdId, value.getThresholdName()));
							}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
				case "/tonerThresholdsOrderGroup":
					try {
						result = new JSONResult(req, resp);	
						result.addData(new IntValue (-1, ThreadLocalizer.getRestLocalizer().systemDefault));
						for (TonerThresholdValue value : reqParams.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues()) 
							if(value.thresholdType == ThresholdTypes.supplyOrder.getValue()){	
								result.addData(new StringValue(value.thresholdId, value.getThresholdName()));
							}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
				case "/tonerThresholdsRequestGroup":
					try {
						result = new JSONResult(req, resp);	
						result.addData(new IntValue (-1, ThreadLocalizer.getRestLocalizer().systemDefault));
						for (TonerThresholdValue value : reqParams.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues()) 
							if(value.thresholdType == ThresholdTypes.changeRequest.getValue()){	
								result.addData(new StringValue(value.thresholdId, value.getThresholdName()));
							}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
				case "/tonerThresholdsOrderDevice":
					try {
						result = new JSONResult(req, resp);	
						result.addData(new IntValue (-1,  ThreadLocalizer.getRestLocalizer().systemGroupDefault));
						for (TonerThresholdValue value : reqParams.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues()) 
							if(value.thresholdType == ThresholdTypes.supplyOrder.getValue()){	
								result.addData(new StringValue(value.thresholdId, value.getThresholdName()));
							}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
					
				case "/tonerThresholdsPackOrderDevice":
					try {
						result = new JSONResult(req, resp);	
						result.addData(new IntValue (-1,  ThreadLocalizer.getRestLocalizer().systemGroupDefault));
						for (TonerThresholdValue value : reqParams.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues()) 
							if(value.thresholdType == ThresholdTypes.supplyOrderPack.getValue()){	
								result.addData(new StringValue(value.thresholdId, value.getThresholdName()));
							}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
				case "/tonerThresholdsRequestDevice":
					try {
						result = new JSONResult(req, resp);	
						result.addData(new IntValue (-1,  ThreadLocalizer.getRestLocalizer().systemGroupDefault));
						for (TonerThresholdValue value : reqParams.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues()) 
							if(value.thresholdType == ThresholdTypes.changeRequest.getValue()){	
								result.addData(new StringValue(value.thresholdId, value.getThresholdName()));
							}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
					
				case "/smtpTransports":
					try {
						result = new JSONResult(req, resp);
						// These containers are built without a locale string, unlike the cases
						// further up that pass ThreadLocalizer.getLocaleString().
						EnumContainer e = new EnumContainer(SMTPTransports.values());
						result.setData(e.getEnums());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/backupIntervals":
					try {
						result = new JSONResult(req, resp);
						EnumContainer e = new EnumContainer(BackupIntervalEnum.values());
						result.setData(e.getEnums());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/mailStoreTypes":
					try {
						result = new JSONResult(req, resp);
						EnumContainer e = new EnumContainer(MailStoreTypes.values());
						result.setData(e.getEnums());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/intervalUnits":
					try {
						result = new JSONResult(req, resp);
						EnumContainer e = new EnumContainer(IntervalUnitEnum.values());
						result.setData(e.getEnums());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/syncModes":
					try {
						result = new JSONResult(req, resp);
						EnumContainer e = new EnumContainer(SyncModes.values());
						result.setData(e.getEnums());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
				case "/snmpVersions":
					try {
						result = new JSONResult(req, resp);
						EnumContainer e = new EnumContainer(SnmpVersionEnum.values());
						result.setData(e.getEnums());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
				case "/authenticationProtocols":
					try {
						result = new JSONResult(req, resp);
						// Falls back to v1 when the SNMP configuration names no implementation;
						// only an implementation equal to v1, ignoring case, gets the reduced
						// list.
						String snmpVersion = "v1";
						if (!StringUtils.isNullOrEmpty(reqParams.getAgentData().getConfigHandler().getSnmpConfig().getSnmpImplementation()))
							snmpVersion = reqParams.getAgentData().getConfigHandler().getSnmpConfig().getSnmpImplementation();
						if (snmpVersion.equalsIgnoreCase("v1")) {
							// leave out the SHA2 protocols
							AuthenticationProtocolEnum[] values = new AuthenticationProtocolEnum[AuthenticationProtocolEnum.values().length - 4];
							int index = 0;
							for (AuthenticationProtocolEnum apEnum: AuthenticationProtocolEnum.values()) {
								// Copies the remaining constants in declaration order, with index
								// counting the slots filled so far.
								if (!apEnum.getName().startsWith("SHA2_")) {
									values[index] =  apEnum;
									index++;
								}
							}
							EnumContainer e = new EnumContainer(values);
							result.setData(e.getEnums());
						} else { 
							EnumContainer e = new EnumContainer(AuthenticationProtocolEnum.values());
							result.setData(e.getEnums());
						}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;	
				case "/privacyProtocols":
					try {
						result = new JSONResult(req, resp);
						String snmpVersion = "v1";
						if (snmpVersion.equalsIgnoreCase("v1")) {
							// Sized for exactly two constants whose names start with CFB_AES3DES_,
							// which the loop below skips.
							PrivacyProtocolEnum[] values = new PrivacyProtocolEnum[PrivacyProtocolEnum.values().length - 2];
							int index = 0;
							for (PrivacyProtocolEnum ppEnum: PrivacyProtocolEnum.values()) {
								if (!ppEnum.getName().startsWith("CFB_AES3DES_")) {
									values[index] =  ppEnum;
									index++;
								}
							}
							EnumContainer e = new EnumContainer(values);
							result.setData(e.getEnums());
						} else {
							EnumContainer e = new EnumContainer(PrivacyProtocolEnum.values());
							result.setData(e.getEnums());
						}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;			
					
				case "/alertHandlingMethods":
					try {
						result = new JSONResult(req, resp);
						EnumContainer e = new EnumContainer(AlertHandlingMethods.values());
						result.setData(e.getEnums());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/deviceContractTypes":
					try {
						result = new JSONResult(req, resp);
						EnumContainer e = new EnumContainer(DeviceContractTypes.values());
						result.setData(e.getEnums());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/eventTypes":
					try {
						result = new JSONResult(req, resp);
						// visibleValues limits the list to the event types the enum marks as
						// visible; the same holds for event levels below.
						EnumContainer e = new EnumContainer(FleetEventTypes.visibleValues());
						result.setData(e.getEnums());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/eventLevels":
					try {
						result = new JSONResult(req, resp);
						EnumContainer e = new EnumContainer(FleetEventLevel.visibleValues());
						result.setData(e.getEnums());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				default:
					// any other path names an enum class in the device enums package
					String enumElemName = pathInfo.replace("/", "");
					String enumName = enumElemName.substring(0, 1).toUpperCase() + enumElemName.substring(1);
					try {
						// Only classes in the device enums package can be reached; an unknown name
						// throws ClassNotFoundException and becomes an invalid-call error.
						Class enumClass = Class.forName(deviceEnumsBase + enumName);
						try {
							Class[] paramTypes = new Class[] {};
							result = new JSONResult(req, resp);
							result.success = true;
							result.message = "success";
							
							// Calls the static values() reflectively; the receiver argument is
							// ignored for static methods, and the raw constants are returned
							// without an EnumContainer wrapper.
							Enum[] enums = (Enum[])enumClass.getMethod("values", paramTypes).invoke(enumClass, (Object[]) null);
							result.setData(enums);
						} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
								| InvocationTargetException e) {
							errColl.handleException(e);
						}
					} catch (ClassNotFoundException e1) {
						try {
							// Throws and catches at once so the message, formatted with the
							// remainder, goes through the collector like any other failure.
							throw new Exception(String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, pathInfo));
						} catch (Exception e) {
							errColl.handleException(e, false);
						}
					}
				}
				break;
				
			case "/contacts":
				switch (pathInfo) {
				case "/exportLocationList":
					try {
						result = new JSONResult(req, resp);
						// CSV is the default; only a format parameter equal to excel switches to
						// an xlsx file.
						String extension = ".csv";
						RenderType fileType = RenderType.csv;		
						if (reqParams.getParameter("format").equals("excel")) {
							fileType = RenderType.excel;
							extension = ".xlsx";
						}
						// The export file is written into the session's temp folder and named with
						// a short timestamp, for example LocationList_ plus the formatted date
						// plus .csv.
						result.fileName = sessionTemp + "/LocationList_"
								+ StringUtils.FormatDateTimeShort(new Date()) + extension;
						OutputStream stream = new FileOutputStream(result.fileName);
						// The filters come from the request parameters, and the file's base name
						// without extension is passed along with the chosen render type.
						reqParams.getAgentData().getContactHandler().exportLocationList(stream, reqParams.filters, FileUtils.getFileNameWithoutExtension(result.fileName),fileType);
						stream.close();
						result.success = true;
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/client":
					try {
						result = new JSONResult(req, resp);
						// Returns the client through getClientSafe; the customer case below works
						// the same way.
						result.data.add(reqParams.getAgentData().getContactHandler().getClientSafe());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/customer":
					try {
						result = new JSONResult(req, resp);
						result.data.add(reqParams.getAgentData().getContactHandler().getCustomerSafe());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/manager":
					try {
						result = new JSONResult(req, resp);
						// Each of these three cases returns the stored recipients filtered by one
						// contact type.
						result.setData(reqParams.getAgentData().getContactHandler().getRecipients().getByType(ContactTypes.Manager));
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/supplier":
					try {
						result = new JSONResult(req, resp);
						result.setData(reqParams.getAgentData().getContactHandler().getRecipients().getByType(ContactTypes.Supplier));
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/other":
					try {
						result = new JSONResult(req, resp);
						result.setData(reqParams.getAgentData().getContactHandler().getRecipients().getByType(ContactTypes.Other));
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/recipients":
					try {
						result = new JSONResult(req, resp);
						result.setData(reqParams.getAgentData().getContactHandler().getRecipients());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/locations":
					try {
						result = new JSONResult(req, resp);
						result.setData(reqParams.getAgentData().getContactHandler().getLocations());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/recipientGroups":
					try {
						result = new JSONResult(req, resp);
						result.setData(reqParams.getAgentData().getContactHandler().getRecipientGroups());
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/createRecipientGroupsFromDeviceGroups":
					try {
						UserLogin currentLogin = agentLogin.getLogin(req);
						// Only device groups visible to the calling user are turned into recipient
						// groups.
						reqParams.getAgentData().getContactHandler().createGroupsFromDeviceGroups(reqParams.getAgentData().getDeviceHandler().getDeviceGroups().getByUser(currentLogin));
						result = new JSONResult(req, resp);
						result.message = ThreadLocalizer.getRestLocalizer().successCreateRecipientGroups;
						result.success = true;
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/setupBrotherPrintSmart":
					try {
						reqParams.getAgentData().getContactHandler().setupBrotherPrintSmart();
						result = new JSONResult(req, resp);
						result.message = ThreadLocalizer.getRestLocalizer().successSetupPrintSmart;
						result.success = true;
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/removeBrotherPrintSmart":
					try {
						UserLogin currentLogin = agentLogin.getLogin(req);
						// The calling user's login name is passed to the removal.
						reqParams.getAgentData().getContactHandler().removeBrotherPrintSmart(currentLogin.userLogin);
						result = new JSONResult(req, resp);
						result.message =  ThreadLocalizer.getRestLocalizer().successRemovePrintSmart;
						result.success = true;
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/changePwd":
					try {
						result = new JSONResult(req, resp);
						result.setReq(req);
						result.setResp(resp);
						// All three parameters must be present; the first missing one stops the
						// change with an error naming it.
						if (!reqParams.hasParameter("contactId"))
							throw new Exception("Missing Parameter: contactId");
						if (!reqParams.hasParameter("userId"))
							throw new Exception("Missing Parameter: userId");
						if (!reqParams.hasParameter("value"))
							throw new Exception("Missing Parameter: value");

						UserLogin currentLogin = agentLogin.getLogin(req);
						// A caller may change another user's password only when the login allows
						// user management; otherwise userId must match the caller's own.
						if (!currentLogin.manageUsers && !currentLogin.userId.equals(reqParams.getParameter("userId")))
							throw new Exception("You do not have the required access rights to call this function!");
						// The login is looked up by contact and user id; when nothing is found, no
						// change is made or stored.
						UserLogin l = reqParams.getAgentData().getContactHandler().getLogin(reqParams.getParameter("contactId"), reqParams.getParameter("userId"));
						if (l != null) {
							// The new value is stored as given, then the login is timestamped and
							// persisted through the store handler.
							l.userPassword = reqParams.getParameter("value");
							l.updateTimestamp();
							reqParams.getAgentData().getStoreHandler().persistLogin(l);
							result.success = true;
						}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				}
				break;
			
			
			// Any section other than /enums and /contacts is reported as an invalid call with the
			// remainder in the message.
			default:
				try {
					throw new Exception(String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, pathInfo));
				} catch (Exception e) {
					errColl.handleException(e, false);
				}
			}
		}
		// Any collected error wins over a handler's result: a fresh result is built with the last
		// message, its nested message and the full error list as data.
		if (errColl.hasError()) {
			result = new JSONResult(req, resp);
			result.success = false;
			result.message = errColl.lastMessage;
			result.nestedMessage = errColl.lastError.getNestedMessage();
			result.setData(errColl.getErrors());
			try {
				result.stream2Json();
			} catch (Exception e) {
				errColl.handleException(e);
				// If even streaming the JSON fails, the client gets a plain 500 with the last
				// collected message.
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errColl.lastMessage);
			}
		} else {
			try {
				result.success = true;
				// A message set by the handler, such as the recipient-group creation text, is
				// kept; only an empty one is replaced with success.
				if (StringUtils.isNullOrEmpty(result.message))
					result.message = "success";
				result.stream2Json();
			} catch (Exception e) {
				errColl.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errColl.lastMessage);
			}
		}
		try {
			// Runs after every reply, including when the parameters could not be built; any
			// exception here, the missing-parameters case included, is swallowed.
			reqParams.getAgentData().clearStoreHandler();
		} catch (Exception e1) {
			/* Do nothing on Dispose fails */
		}

	}

	/**
	 * Creates or updates contacts from a JSON body; only the /contacts section has handlers, and
	 * the reply echoes the stored or submitted objects.
	 */
	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String pathInfo = req.getPathInfo();
		String path = "";
		if (pathInfo.startsWith("/enums")) {
			path = "/enums";
			pathInfo = pathInfo.replace("/enums", "");
		}
		if (pathInfo.startsWith("/contacts")) {
			path = "/contacts";
			pathInfo = pathInfo.replace("/contacts", "");
		}
		ErrorCollector errColl = new ErrorCollector(LogManager.logger);
		JSONResult result = null;
		AgentRequestParams par = null;
		if (RuntimeUtils.getInstance().logRestRequests)
			LogManager.logger.getLog().info(req.toString());
		String input = "";
		try {
			// The body is read into a string first so each handler can deserialize it with the
			// element type it expects.
			input = StreamUtils.getStringFromRequest(req);
			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(input);

			par = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(par.toString());
		} catch (Exception ex) {
			errColl.handleException(ex);
		}
		if (par != null) {
			switch (path) {
			case "/contacts":
				switch (pathInfo) {
				case "/client":
					try {
						// Deserializes the body into a JSONResult whose data elements are Client
						// objects; the request and response are attached afterwards so the result
						// can be streamed.
						result = (JSONResult) JSONMapper.fromJSON(input, JSONResult.class, Client.class);
						result.setReq(req);
						result.setResp(resp);
						// Only the first element is used; data is emptied so the reply can carry
						// the stored client instead of the submitted one.
						Client c = (Client)result.data.get(0);
						result.data.clear();
						synchronized(c){
							// The stored client's logins are handed to the incoming client's
							// logins before it replaces the stored one, so the logins come from
							// the stored client.
							c.logins.setCurrent(par.getAgentData().getContactHandler().getClient().logins);
							// Replacing, timestamping and persisting happen in this order so the
							// persisted client carries the new timestamp.
							par.getAgentData().getContactHandler().setClientSafe(c);
							par.getAgentData().getContactHandler().getClient().updateTimestamp();
							par.getAgentData().getContactHandler().persistClient();							
							result.data.add(par.getAgentData().getContactHandler().getClientSafe());
						}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/customer":
					try {
						result = (JSONResult) JSONMapper.fromJSON(input, JSONResult.class, Customer.class);
						result.setReq(req);
						result.setResp(resp);
						Customer c = (Customer)result.data.get(0);
						result.data.clear();
						synchronized(c){
							par.getAgentData().getContactHandler().setCustomerSafe(c);
							par.getAgentData().getContactHandler().getCustomer().updateTimestamp();
							par.getAgentData().getContactHandler().persistCustomer();							
							result.data.add(par.getAgentData().getContactHandler().getCustomerSafe());
						}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/locations":
					try {
						UserLogin currentLogin = agentLogin.getLogin(req);
						result = (JSONResult) JSONMapper.fromJSON(input, JSONResult.class, Location.class);
						result.setReq(req);
						result.setResp(resp);
						for (Location e : (List<Location>) (List) result.data) {
							par.getAgentData().getContactHandler().addUpdateLocation(e);
							// Each location is added or updated in turn and logged with the
							// calling user.
							LogManager.logger.getLog().info("Location: " + e.city + " / " + e.street + " added/updated state by user: " + currentLogin );

						}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/recipients":
					try {
						result = (JSONResult) JSONMapper.fromJSON(input, JSONResult.class, Recipient.class);
						result.setReq(req);
						result.setResp(resp);
						for (Recipient r : (List<Recipient>) (List) result.data) {
							// When isNullOrEmpty0 holds for contactId, the recipient is new: it
							// gets the defaults of its contact type and is added; otherwise it is
							// timestamped and replaces the stored one.
							if (StringUtils.isNullOrEmpty0(r.contactId)) {
								r.setTypeDefaults(ContactTypes.get(r.contactType));
								par.getAgentData().getContactHandler().getRecipients().add(r);
							} else {
								r.updateTimestamp();
								par.getAgentData().getContactHandler().getRecipients().replace(r);
							}
							par.getAgentData().getContactHandler().persistRecipient(r);
							// The recipient list is re-sorted by type and name after each entry,
							// so it stays ordered even if a later entry fails.
							par.getAgentData().getContactHandler().getRecipients().sortByTypeName();
						}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/recipientGroups":
					try {
						result = (JSONResult) JSONMapper.fromJSON(input, JSONResult.class, RecipientGroup.class);
						result.setReq(req);
						result.setResp(resp);
						for (RecipientGroup r : (List<RecipientGroup>) (List) result.data) {
							// Groups are bound to the agent from the request parameters before
							// they are added, replaced or persisted.
							r.agentId = par.agentId;
							if (StringUtils.isNullOrEmpty0(r.groupId)) {
								par.getAgentData().getContactHandler().getRecipientGroups().add(r);
							} else {
								r.updateTimestamp();
								par.getAgentData().getContactHandler().getRecipientGroups().replace(r);
							}
							par.getAgentData().getContactHandler().persistRecipientGroup(r);
						}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				}
				break;
			// PUT under any other section, or with no section, is reported as an invalid call.
			default:
				try {
					throw new Exception(String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, pathInfo));
				} catch (Exception e) {
					errColl.handleException(e, false);
				}
			}
		}
		if (errColl.hasError()) {
			result = new JSONResult(req, resp);
			result.success = false;
			result.message = errColl.lastMessage;
			result.nestedMessage = errColl.lastError.getNestedMessage();
			result.setData(errColl.getErrors());
			try {
				result.stream2Json();
			} catch (Exception e) {
				errColl.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errColl.lastMessage);
			}
		} else {
			try {
				result.success = true;
				// PUT and DELETE always overwrite the message with success, unlike doGet, which
				// keeps a message the handler set.
				result.message = "success";
				result.stream2Json();
			} catch (Exception e) {
				errColl.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errColl.lastMessage);
			}
		}
		try {
			par.getAgentData().clearStoreHandler();
		} catch (Exception e1) {
			/* Do nothing on Dispose fails */
		}

	}

	/**
	 * Deletes contacts named in a JSON body; each case deserializes the list with its element type
	 * and deletes the entries one by one.
	 */
	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String pathInfo = req.getPathInfo();
		String path = "";
		if (pathInfo.startsWith("/enums")) {
			path = "/enums";
			pathInfo = pathInfo.replace("/enums", "");
		}
		if (pathInfo.startsWith("/contacts")) {
			path = "/contacts";
			pathInfo = pathInfo.replace("/contacts", "");
		}
		ErrorCollector errColl = new ErrorCollector(LogManager.logger);
		JSONResult result = null;
		AgentRequestParams par = null;
		if (RuntimeUtils.getInstance().logRestRequests)
			LogManager.logger.getLog().info(req.toString());
		String input = "";
		try {
			input = StreamUtils.getStringFromRequest(req);
			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(input);

			par = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(par.toString());
		} catch (Exception ex) {
			errColl.handleException(ex);
		}
		if (par != null) {

			switch (path) {
			case "/contacts":
				switch (pathInfo) {
				case "/recipients":
					try {
						// Entries are deleted in body order; an exception stops the loop, so
						// earlier deletions stay done and the error is reported.
						result = (JSONResult) JSONMapper.fromJSON(input, JSONResult.class, Recipient.class);
						result.setReq(req);
						result.setResp(resp);
						for (Recipient r : (List<Recipient>) (List) result.data) {							
							par.getAgentData().getContactHandler().deleteRecipient(r);
						}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/recipientGroups":
					try {
						result = (JSONResult) JSONMapper.fromJSON(input, JSONResult.class, RecipientGroup.class);
						result.setReq(req);
						result.setResp(resp);
						for (RecipientGroup r : (List<RecipientGroup>) (List) result.data) {
							// As on PUT, each group is bound to the request's agent before
							// deletion.
							r.agentId = par.agentId;
							par.getAgentData().getContactHandler().deleteRecipientGroup(r);
						}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/logins":
					try {
						// Logins are deserialized as UserLogin and handed to the contact handler
						// for deletion.
						result = (JSONResult) JSONMapper.fromJSON(input, JSONResult.class, UserLogin.class);
						result.setReq(req);
						result.setResp(resp);
						for (UserLogin u : (List<UserLogin>) (List) result.data) {
							par.getAgentData().getContactHandler().deleteLogin(u);
						}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				case "/locations":
					try {
						result = (JSONResult) JSONMapper.fromJSON(input, JSONResult.class, Location.class);
						result.setReq(req);
						result.setResp(resp);
						for (Location e : (List<Location>) (List) result.data) {
							par.getAgentData().getContactHandler().deleteLocation(e);
						}
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				// Unlike the PUT and GET contact switches, an unknown remainder here is reported
				// as an invalid call.
				default:
					try {
						throw new Exception(String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, pathInfo));
					} catch (Exception e) {
						errColl.handleException(e, false);
					}
				}
				break;

			default:
				try {
					throw new Exception(String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, pathInfo));
				} catch (Exception e) {
					errColl.handleException(e, false);
				}
			}
		}
		if (errColl.hasError()) {
			result = new JSONResult(req, resp);
			result.success = false;
			result.message = errColl.lastMessage;
			result.nestedMessage = errColl.lastError.getNestedMessage();
			result.setData(errColl.getErrors());
			try {
				result.stream2Json();
			} catch (Exception e) {
				errColl.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errColl.lastMessage);
			}
		} else {
			try {
				result.success = true;
				result.message = "success";
				result.stream2Json();
			} catch (Exception e) {
				errColl.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errColl.lastMessage);
			}
		}
		try {
			par.getAgentData().clearStoreHandler();
		} catch (Exception e1) {
			/* Do nothing on Dispose fails */
		}

	}

	/**
	 * Accepts a multipart upload of a location list and answers with the import's scan result.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String pathInfo = req.getPathInfo();
		String path = "";
		// The value is discarded, but the call still fails the request when the session has no
		// sessionTemp attribute.
		req.getSession().getAttribute("sessionTemp").toString();
		AgentLocalization.setupLocale(req);
		if (pathInfo.startsWith("/enums")) {
			path = "/enums";
			pathInfo = pathInfo.replace("/enums", "");
		}
		if (pathInfo.startsWith("/contacts")) {
			path = "/contacts";
			pathInfo = pathInfo.replace("/contacts", "");
		}
		String message = "success";
		String nestedMessage = "";
		// Multipart parts are staged in the JVM temp folder.
		MultipartConfigElement multipartConfig = new MultipartConfigElement(System.getProperty("java.io.tmpdir"));
		// Jetty reads this request attribute to parse multipart bodies, so getPart below works
		// only for multipart/form-data requests.
		if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data"))
			req.setAttribute("org.eclipse.jetty.multipartConfig", multipartConfig);
		ErrorCollector errColl = new ErrorCollector(LogManager.logger);
		JSONResult result = null;
		AgentRequestParams par = null;
		if (RuntimeUtils.getInstance().logRestRequests)
			LogManager.logger.getLog().info(req.toString());

		try {
			par = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(par.toString());
		} catch (Exception ex) {
			errColl.handleException(ex);
		}
		if (par != null) {
			switch (path) {
			case "/contacts":
				switch (pathInfo) {
				case "/importLocationList":
					// The result is created before the try so the error branch can copy its file
					// name.
					result = new JSONResult(req, resp);
					try {
						result.contentType = "text/html";
						// The upload must come in a part named fileUpload.
						Part filePart = req.getPart("fileUpload");
						result.fileName = Paths.get(filePart.getSubmittedFileName()).getFileName().toString();
						Object parents = null;
						// The part's stream and the file name go to the contact handler, and the
						// returned scan result becomes the reply data.
						ScanResult scanResult = par.getAgentData().getContactHandler().importLocationList(filePart.getInputStream(),result.fileName);
						result.data.add(scanResult);
					} catch (Exception ex) {
						errColl.handleException(ex);
					}
					break;
				default:
					try {
						throw new Exception(String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, pathInfo));
					} catch (Exception e) {
						errColl.handleException(e, false);
					}
				}
				break;
			}
		}
		if (errColl.hasError()) {
			// A separate error result is built, carrying the uploaded file name when one was read,
			// so the client can match the error to its upload.
			JSONResult errResult = new JSONResult(req, resp);
			errResult.success = false;
			errResult.message = errColl.lastMessage;
			errResult.nestedMessage = errColl.lastError.getNestedMessage();
			if (result != null)
				errResult.fileName = result.fileName;
			errResult.setData(errColl.getErrors());
			try {
				errResult.stream2Json();
			} catch (Exception e) {
				errColl.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errColl.lastMessage);
			}
		} else {
			try {
				result.success = true;
				// The success reply always carries the message success and an empty nested
				// message.
				result.message = message;
				result.nestedMessage = nestedMessage;
				result.stream2Json();
			} catch (Exception e) {
				errColl.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errColl.lastMessage);
			}
		}
		try {
			// Runs after every reply, including when the parameters could not be built; any
			// exception here is swallowed.
			par.getAgentData().clearStoreHandler();
		} catch (Exception e1) {
			/* Do nothing on Dispose fails */
		}
	}

}
