/*
 * Exposes the agent's system settings over HTTP: GET reads configuration, licenses, logs,
 * certificates and update status, PUT saves configuration objects, DELETE removes thresholds,
 * alert sets and thin-agent pairings, and POST takes multipart uploads. Each handler builds
 * AgentRequestParams from the request, picks a case from the request's pathInfo, sends every
 * exception into an ErrorCollector, and then writes either the case's JSONResult or a new error
 * JSONResult. Several GET routes write binary or file content straight to the response and return
 * early, which skips the JSON writer. PUT and DELETE parse the request body into a JSONResult
 * whose data list holds typed objects, apply them through the agent's config handler and save them
 * to the config path. Routes that swap the data store stop and reinitialise the shared LockManager
 * locks, ScheduleManager, QueueManager and SnmpCore singletons in a fixed order.
 */
package components.agent.backend.rest;

import components.agent.backend.AgentBackendService;
import components.agent.backend.AgentRequestParams;
import components.agent.backup.AgentBackup;
import components.agent.handler.ConfigHandler;
import components.agent.handler.StoreHandler;
import components.agent.installer.CreateCustomInstaller;
import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.agent.manager.QueueManager;
import components.agent.manager.ScheduleManager;
import components.agent.statistics.AgentState;
import components.agent.store.AgentStore;
import components.agent.sync.AgentSyncHandler;
import components.agent.thinagent.ThinAgentCore;
import components.agent.update.SystemUpdater;
import components.base.error.ErrorCollector;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.services.AgentServiceLinkList;
import components.base.utils.BeanUtils;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.base.version.UpdateRequest;
import components.common.backend.JSONResult;
import components.common.backend.StreamUtils;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.common.configuration.DatabaseConfig;
import components.common.mapper.JSONMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.qrcode.QRCode;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;
import components.common.templates.TemplateParser;
import components.common.tplRenderer.RenderType;
import components.core.backend.AgentLocalization;
import components.core.configuration.BackupConfig;
import components.core.configuration.EventConfig;
import components.core.configuration.MibConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.SmtpConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SnmpSetting;
import components.core.configuration.SyncConfig;
import components.core.configuration.SystemConfig;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;
import components.core.device.Contract;
import components.core.device.TonerThresholdValue;
import components.core.device.alerts.AlertHandlingEntry;
import components.core.device.alerts.AlertHandlingSet;
import components.core.device.list.TonerThresholdList;
import components.core.helpers.CertGenerator;
import components.core.interfaces.CommandEnum;
import components.core.locale.ThreadLocalizer;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.core.snmp.SnmpCore;
import components.core.thinagent.ThinAgentClient;
import components.core.update.UpdateInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.util.URIUtil;

import sun.security.x509.DNSName;
import sun.security.x509.IPAddressName;

/**
 * the REST servlet is relevant for all system configuration settings
 * 
 */
public class SystemJSON extends HttpServlet {
   
   /**
    * Login component passed in by the creator of the servlet; of the handlers below, only DELETE
    * /thinAgentClients reads it, to get the user login that is recorded when a pairing is removed.
    */
   public IBackendLogin agentLogin;
   
   public SystemJSON(IBackendLogin agentLogin) {
      this.agentLogin = agentLogin;
   }
   
   /**
    * Each GET route does one of three things: it writes bytes to the response and returns, it
    * fills resultStream and breaks, or it reports an exception to myCollector. After the switch,
    * the error branch builds a fresh result but keeps any message or nestedMessage the case had
    * already set; the success branch forces success=true and fills in "success" when the case left
    * the message empty.
    */
   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      // setPriority can throw SecurityException; the empty catch ignores it so a thread whose
      // priority can't be changed still serves the request.
      try {
      	// set normal priority for GUI loading
      	Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
      } catch (Exception e) {}
      // pathInfo is the part of the URL after the servlet mapping, for example "/systemConfig",
      // and it alone selects the switch case below.
      String pathInfo = req.getPathInfo();
      // The session must carry a sessionTemp attribute, or toString throws before any error
      // handling starts. Its value is used as a scratch directory: exports, zipped logs and
      // uploads are written to sessiontmp + "/" + name.
      String sessiontmp = req.getSession().getAttribute("sessionTemp").toString();
   	// Collect Error Messages and output
      ErrorCollector myCollector = new ErrorCollector(LogManager.logger);
      // The stream is created before the parameters are parsed, so the error branch can always
      // read resultStream.message, even when parsing fails and the switch is skipped. The two
      // SimplePrint license routes also write into this instance because they don't create their
      // own.
      JSONResult resultStream = null;
      // set default locale by Accept Header
      AgentLocalization.setupLocale(req);
      if (RuntimeUtils.getInstance().logRestRequests) LogManager.logger.getLog().info(req.toString());
      AgentRequestParams par=null;
   	// read Request parameters
      resultStream = new JSONResult(req, resp);
      try {
         // If parsing the parameters fails, par stays null, the whole switch is skipped, and the
         // collector's error leads straight to the error response.
         par = new AgentRequestParams(req);
         if (RuntimeUtils.getInstance().logRestParams) LogManager.logger.getLog().info(par.toString());
      } catch (Exception e) {
         myCollector.handleException(e);
         LogManager.logger.getLog().info(req.toString());
      }
      if (par != null)
         switch (pathInfo) {
            // Writes the config handler's tasks-run value as XML with status 200 and returns, so
            // no JSON envelope is produced; only a failure falls through to the JSON error
            // response.
            case "/health": // fast and lightweight endpoint to get alive status
               try {
                  resp.setStatus(200);
                  XMLMapper.toXMLStream(par.getAgentData().getConfigHandler().getTasksRunned(), resp.getOutputStream());
                  return;
               } catch (Exception e) {
                  myCollector.handleException(e);
               }
               break;
            case "/systemState":
               // Each case replaces the stream created before the switch with a new one bound to
               // the same request and response, so the data and message start empty.
               resultStream = new JSONResult(req, resp);
               try {
                  resultStream.setData(new AgentState());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/restartService":
               resultStream = new JSONResult(req, resp);
               try {
                  // The restart is run through the command handler with three empty arguments, and
                  // the text it returns becomes the response message.
                  resultStream.message = par.getAgentData().getCommandHandler().runCmd(CommandEnum.RestartService, "", "", "");
                  resultStream.success=true;
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            // Writes the agent id as a PNG attachment and returns; if QR generation fails after
            // headers were set, the error JSON is written onto a response that already claims to
            // be image/png.
            case "/qrimage.png":  // returns the agent id as QR image
               try {
                  resp.setHeader("Pragma", "public");
                  resp.setHeader("Content-type", "image/png");
                  resp.setHeader("Content-Disposition", "attachment;filename=\"qrimage.png\"");
                  QRCode.generateQr(par.getAgentData().getAgentId(), resp.getOutputStream());
                  return;
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/addLicenseKey":
               try {
                  resultStream = new JSONResult(req, resp);
                  // With no licenseKey parameter nothing is added, and the request still ends with
                  // success and the default "success" message. The key is trimmed, so pasted keys
                  // with surrounding spaces are accepted.
                  if (par.hasParameter("licenseKey")) {
                     String licenseKey = par.getParameter("licenseKey").trim();
                     par.getAgentData().getLicenseHandler().addLicenseKey(licenseKey);
                     resultStream.message = ThreadLocalizer.getRestLocalizer().keySuccess;
                  }
               } catch (LoggedException le) {
                  // A LoggedException is passed with the false flag, the same flag the default
                  // branch uses for unknown routes, while every other exception here uses the
                  // one-argument form.
                  myCollector.handleException(le, false);
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/agentInfo":
               try {
                  resultStream = new JSONResult(req, resp);
                  // The three setters change the shared license handler before it is serialized,
                  // so the JSON shows the current contact number and booked-service flags from the
                  // agent config rather than values cached earlier.
                  par.getAgentData().getLicenseHandler().setDealerNo(par.getAgentData().getContactHandler().getClient().contactNo);
                  par.getAgentData().getLicenseHandler().setWidgetServiceBooked(par.getAgentData().getConfigHandler().getAgentConfig().isWidgetServiceBooked());
                  par.getAgentData().getLicenseHandler().setThinAgentServiceBooked(par.getAgentData().getConfigHandler().getAgentConfig().isThinAgentServiceBooked());
                  resultStream.data.add(par.getAgentData().getLicenseHandler());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/agentServiceLinks":
               try {
                  // The service link list is read again from serviceLinks.xml in the config path
                  // on every request; a missing or unreadable file becomes a collector error.
                  AgentServiceLinkList myList = AgentServiceLinkList.loadServiceLinkList(par.getAgentData().getConfigHandler().getSystemConfig().getConfigPath() + "/serviceLinks.xml");
                  resultStream = new JSONResult(req, resp);
                  resultStream.setData(myList);
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/thinAgentClients":
               try {
                  resultStream = new JSONResult(req, resp);
                  // The thin-agent clients are looked up through AgentManager by par.agentId, not
                  // through par.getAgentData(). Sort keys from the request are applied only when
                  // at least one is given; otherwise the raw client list is returned.
                  if (par.sorts.size() > 0) {
                     resultStream.setData(AgentManager.getInstance().getAgentHandlerHolder(par.agentId).getThinAgentClients().sortBy(par.sorts));
                  } else {
                     resultStream.setData(AgentManager.getInstance().getAgentHandlerHolder(par.agentId).getThinAgentClients().getClients());
                  }
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/thinAgentSetup":
               try {
                  resultStream = new JSONResult(req, resp);
                  // Builds the installer for par.agentId and returns only its file name in
                  // fileName; the installer file is not streamed by this route.
                  resultStream.fileName = new CreateCustomInstaller(LogManager.logger.getLog()).createCustomInstaller(par.agentId);
                  resultStream.success=true;
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/licenses":
               try {
                  resultStream = new JSONResult(req, resp);
                  resultStream.setData(par.getAgentData().getLicenseHandler().getAgentLicenses().getLicenses());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/systemConfig":
               try {
                  resultStream = new JSONResult(req, resp);
                  // The system config object is serialized as held by the config handler, without
                  // a GUI clone, unlike the network, sync, backup and smtp routes.
                  resultStream.data.add(par.getAgentData().getConfigHandler().getSystemConfig());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/mibConfig":
               try {
                  resultStream = new JSONResult(req, resp);
                  resultStream.data.add(par.getAgentData().getConfigHandler().getMibConfig());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/databaseConfig":
               try {
                  resultStream = new JSONResult(req, resp);
                  resultStream.data.add(par.getAgentData().getConfigHandler().getDatabaseConfig());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/dataStoreConfigs":
               try {
                  resultStream = new JSONResult(req, resp);
                  // Uses getStoreConfigsGuiClone for the per-engine store configs. PUT
                  // /dataStoreConfigs treats a password equal to the ############ mask as
                  // "unchanged" and keeps the stored one.
                  resultStream.setData(par.getAgentData().getConfigHandler().getDatabaseConfig().getStoreConfigsGuiClone());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/snmpSettings":
               try {
                  resultStream = new JSONResult(req, resp);
                  // Returns only the snmpSettings list of the raw SNMP config, while /snmpConfig
                  // below returns the whole object through getSnmpConfigSafe.
                  resultStream.setData(par.getAgentData().getConfigHandler().getSnmpConfig().snmpSettings);
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/snmpConfig":
               try {
                  resultStream = new JSONResult(req, resp);
                  resultStream.data.add(par.getAgentData().getConfigHandler().getSnmpConfigSafe());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/networkConfig":
               try {
                  resultStream = new JSONResult(req, resp);
                  // Returns buildGuiClone() instead of the live network config. PUT /networkConfig
                  // restores the stored proxy password whenever the posted value is the
                  // ############ mask, so a client that echoes the mask keeps the password.
                  resultStream.data.add(par.getAgentData().getConfigHandler().getNetworkConfig().buildGuiClone());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/syncConfig":
               try {
                  resultStream = new JSONResult(req, resp);
                  // Sync config is returned as a GUI clone; the matching PUT restores three
                  // secrets (server login, mail store password and client secret) when the
                  // ############ mask comes back.
                  resultStream.data.add(par.getAgentData().getConfigHandler().getSyncConfig().buildGuiClone());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/updateConfig":
               try {
                  resultStream = new JSONResult(req, resp);
                  resultStream.data.add(par.getAgentData().getConfigHandler().getUpdateConfig());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/backupConfig":
               try {
                  resultStream = new JSONResult(req, resp);
                  // Backup config is returned as a GUI clone; PUT /backupConfig keeps the stored
                  // backup password when it receives the ############ mask.
                  resultStream.data.add(par.getAgentData().getConfigHandler().getBackupConfig().buildGuiClone());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/trackingConfig":
               try {
                  resultStream = new JSONResult(req, resp);
                  resultStream.data.add(par.getAgentData().getConfigHandler().getTrackingConfig());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/notificationConfig":
               try {
                  resultStream = new JSONResult(req, resp);
                  resultStream.data.add(par.getAgentData().getConfigHandler().getNotificationConfig());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/tonerThresholds":
               try {
                  resultStream = new JSONResult(req, resp);
                  // The threshold list lives inside the notification config. PUT
                  // /notificationConfig copies the current list over the posted one, so thresholds
                  // can only be changed through the /tonerThresholds routes.
                  resultStream.setData(par.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/smtpConfig":
               try {
                  resultStream = new JSONResult(req, resp);
                  // SMTP config is returned as a GUI clone; the PUT route keeps both the stored
                  // SMTP password and the client secret when the ############ mask is posted.
                  resultStream.data.add(par.getAgentData().getConfigHandler().getSmtpConfig().buildGuiClone());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/eventConfig":
               try {
                  resultStream = new JSONResult(req, resp);
                  resultStream.data.add(par.getAgentData().getConfigHandler().getEventConfig());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/contract":
               try {
                  resultStream = new JSONResult(req, resp);
                  // With a contractId the contract is read from the store handler; without one,
                  // the agent-level contract held by the device handler is returned.
                  if (par.hasParameter("contractId")) {
                     resultStream.data.add(par.getAgentData().getStoreHandler().getContract(par.getParameter("contractId")));
                  } else
                     resultStream.data.add(par.getAgentData().getDeviceHandler().getContract());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/alertSets":
               try {
                  resultStream = new JSONResult(req, resp);
                  resultStream.setData(par.getAgentData().getAlertHandler().getAlertHandlingSets());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/alertSetEntries":
               try {
                  resultStream = new JSONResult(req, resp);
                  if (par.hasParameter("setId")) {
                  	// An unknown setId becomes an "Unknown AlertSet" error. Without setId the
                  	// entries of the set with id "0" are returned; if that set isn't found, the
                  	// call on null fails and is reported through the collector.
                  	AlertHandlingSet set = par.getAgentData().getAlertHandler().getAlertHandlingSets().getById(par.getParameter("setId")); 
               		if (set != null)
               			resultStream.setData(set.entries);
               		else
        						throw new Exception("Unknown AlertSet");
                  } else {
                  	resultStream.setData(par.getAgentData().getAlertHandler().getAlertHandlingSets().getById("0").entries);
                  }
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/htmlTemplate":
               try {
                  resultStream = new JSONResult(req, resp);
                  if (par.hasParameter("template")) {
                     resultStream.fileName = par.getParameter("template");
                     // checkedPath combines the template directory with the requested name before
                     // loading. The name is also echoed in fileName. The body is escaped and its
                     // line feeds are turned into HTML, the reverse of what PUT /htmlTemplate does
                     // before saving.
                     String fullPath = PathUtils.checkedPath(par.getAgentData().getConfigHandler().getSystemConfig().getTemplatePath(), par.getParameter("template"));
                     TemplateParser tplParser = new TemplateParser();
                     tplParser.loadTemplateBody(fullPath);
                     tplParser.escapeTpl();
                     tplParser.setHtmlLinefeedsTpl();
                     resultStream.data.add(tplParser.getTemplate());
                  }
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/configSet":
               try {
                  resultStream = new JSONResult(req, resp);
                  // The export is written under the session scratch folder with every one of the
                  // fifteen boolean flags set to true; only the resulting file name is returned,
                  // not the file content.
                  resultStream.fileName = par.getAgentData().getConfigHandler().createConfigExport(sessiontmp, "", true, true, true, true, true, true, true, true, true, true, true, true, true, true, true);
                  resultStream.success=true;
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/thinConfigSet":
               try {
                  resultStream = new JSONResult(req, resp);
                  // Casts to ConfigHandler to reach createThinConfigExport; four flags are true
                  // and the last one is false. As with /configSet, only the file name is returned.
                  resultStream.fileName = ((ConfigHandler) par.getAgentData().getConfigHandler()).createThinConfigExport(sessiontmp, "", true, true, true, true, false);
                  resultStream.success=true;
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/exportTemplates":
               try {
                  resultStream = new JSONResult(req, resp);
                  String zipName = "agentTemplates.zip";
                  par.getAgentData().getConfigHandler().exportTemplates(sessiontmp, zipName);
                  // exportTemplates returns nothing, so the file name is built here from the same
                  // folder and zip name that were passed in.
                  resultStream.fileName = sessiontmp + "/" + zipName;
                  resultStream.success=true;
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/rootCertPKCS7":
               try {
                  // Streams agentCA.p7b from the cert path as an attachment and returns; a missing
                  // file becomes a JSON error instead.
                  String fullPath = par.getAgentData().getConfigHandler().getSystemConfig().getCertPath() + "/agentCA.p7b";
                  resp.setHeader("Pragma", "public");
                  resp.setHeader("Content-type", "binary/p7b");
                  resp.setHeader("Content-Disposition", "attachment;filename=\"agentCA.p7b\"");
                  FileUtils.rewrite(fullPath, resp.getOutputStream());
                  return;
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/rootCert":
               try {
                  // Same flow for agentCA.cer, sent with the same binary/p7b content type as the
                  // PKCS7 route.
                  String fullPath = par.getAgentData().getConfigHandler().getSystemConfig().getCertPath() + "/agentCA.cer";
                  resp.setHeader("Pragma", "public");
                  resp.setHeader("Content-type", "binary/p7b");
                  resp.setHeader("Content-Disposition", "attachment;filename=\"agentCA.cer\"");
                  FileUtils.rewrite(fullPath, resp.getOutputStream());
                  return;
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/testStoreConfig":
               try {
                  resultStream = new JSONResult(req, resp);
                  // A client that left the password field showing the ############ mask gets the
                  // stored password of the config with the same dbEngineType. Opening and closing
                  // the database is the whole test: any connection error becomes the response
                  // error, and success formats the engine name into the localized message.
                  DataStoreConfig myStoreConfig = (DataStoreConfig) JSONMapper.fromJSON(par.getParameter("storeConfig"), DataStoreConfig.class);
                  // keep orig password in case that we use the default password and do not change
         			if (myStoreConfig.password.equals("############"))
         				myStoreConfig.password = par.getAgentData().getConfigHandler().getDatabaseConfig().getConfigById(myStoreConfig.dbEngineType).password;
						
                  AgentStore testStore  = new AgentStore(myStoreConfig, par.agentId);
                  testStore.openDatabase(null);
                  testStore.closeDatabase();
                  resultStream.message=String.format(ThreadLocalizer.getRestLocalizer().testStoreConnectionSuccess, myStoreConfig.getDbEngineName());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/migrateStore":
               // The flag is set to true just before the scheduler stops and back to false only
               // after the new scheduler has started. The catch block therefore restarts the
               // scheduler only when it is stopped and no new one was started, so a failure never
               // leaves scheduling off and never starts it twice.
               boolean migrateRestartScheduler = false;
               try {
                  resultStream = new JSONResult(req, resp);
                  // stop the scheduler
                  migrateRestartScheduler = true;
                  // The scheduler is stopped before any store is opened, so scheduled tasks don't
                  // run while the data is copied and the store handlers are swapped.
                  ScheduleManager.getInstance().stop(true);
                  
                  // Source and target configs come from separate parameters, and each one gets its
                  // own mask replacement by its own engine type, so either side may keep its
                  // stored password.
                  DataStoreConfig myStoreConfig = (DataStoreConfig) JSONMapper.fromJSON(par.getParameter("storeConfigSource"), DataStoreConfig.class);
                  // keep orig password in case that we use the default password and do not change
         			if (myStoreConfig.password.equals("############"))
         				myStoreConfig.password = par.getAgentData().getConfigHandler().getDatabaseConfig().getConfigById(myStoreConfig.dbEngineType).password;

         			DataStoreConfig myTargetConfig = (DataStoreConfig) JSONMapper.fromJSON(par.getParameter("storeConfigTarget"), DataStoreConfig.class);
                  // keep orig password in case that we use the default password and do not change
         			if (myTargetConfig.password.equals("############"))
         				myTargetConfig.password = par.getAgentData().getConfigHandler().getDatabaseConfig().getConfigById(myTargetConfig.dbEngineType).password;
         			AgentStore sourceStore  = new AgentStore(myStoreConfig, par.agentId);
         			AgentStore targetStore = new AgentStore(myTargetConfig, par.agentId);
						
         			// The nested try/finally blocks close the target store before the source
         			// store, and both are closed even when opening the target or copying the data
         			// throws.
         			sourceStore.openDatabase(null);
         			try {
         				targetStore.openDatabase(null);
         				try {
         					// copy the DB content
         					StoreHandler.copyStore(sourceStore, targetStore, true, null);
         				} finally {
         					targetStore.closeDatabase();
         				}
         			} finally {
         				sourceStore.closeDatabase();
         			}
         			
         			// reinit the store
         			par.getAgentData().resetStoreHandlers();
         			par.getAgentData().initStoreHandler();
         			
         			// reinit the handlers
         			par.getAgentData().initHandlers(true, true, QueueManager.getInstance());
         			SnmpCore.initInstance(true);

         			// queue manager must be reinit for new store
         			QueueManager.reinitInstance();
         			ScheduleManager.reinitInstance();
         			ScheduleManager.getInstance().start();
         			
         			migrateRestartScheduler = false;
	                  resultStream.message=String.format(ThreadLocalizer.getRestLocalizer().migrateStoreSuccess, myStoreConfig.getDbEngineName(), myTargetConfig.getDbEngineName());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
                  if (migrateRestartScheduler) {
                     try {
                        ScheduleManager.reinitInstance();
                        ScheduleManager.getInstance().start();
                     } catch (Exception e3) {
                        myCollector.handleException(e3);
                     }
                  }
               }
               break;
				// On an agent (not a server site), the three task locks are taken, the posted sync
				// config is swapped in temporarily, and build, send and receive run in a chain
				// that stops at the first false result. A server site only records a full-sync
				// request for the next scheduler cycle, using the force value as the flag.
				case "/syncAgentData": {
					// save original settings that we can restore them if error occurs
					SyncConfig backupSyncConfig=null;
					try {
						resultStream = new JSONResult(req, resp);
						// force is passed as the first argument of every step in the first pass;
						// the follow-up upstream pass below always uses false, false.
						boolean forceSync = par.getParameterAsBoolean("force");
						// Server does not start Upstream Sync and runs on Agents
						if (!AgentManager.getInstance().isServerSite()) {
							// get locks to sync all changes separate from Upstream Sync
							LockManager.getInstance().getTrackTaskLock();
							LockManager.getInstance().getUpstreamTaskLock();
							LockManager.getInstance().getDownstreamTaskLock();
							
							// build new sync config
      	  				SyncConfig currentSyncConfig = (SyncConfig) JSONMapper.fromJSON(par.getParameter("syncConfig"), SyncConfig.class);
      	  				
      	  				// A login password equal to the ############ mask is replaced by the
      	  				// stored sync-server password, so the GUI can post the masked form without
      	  				// losing the secret.
      	  				if (currentSyncConfig.getSyncServerLoginPasswd().equals("############")) {
      	  					currentSyncConfig.setSyncServerLoginPasswd(par.getAgentData().getConfigHandler().getSyncConfig().getSyncServerLoginPasswd());
      	  				}
      	  				
      	  				// we backup the current config to restore it when an error occurs
      	  				backupSyncConfig = ConfigManager.getCurrentConfig().getSyncConfig();
      	  				// set sync config from GUI for this Sync action
      	  				ConfigManager.getCurrentConfig().setSyncConfig(currentSyncConfig);
      	  				
      	  				// create new sync Handler
      	  				AgentSyncHandler mySyncHandler = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());
      	  				
      	  				// synchronize time between syncing machines if needed (not for Windows)
      	  				if (RuntimeUtils.getInstance().isRaspberry())
      	  					mySyncHandler.syncTime();
      	  	
      	  				// build sync data
      	  				boolean success = mySyncHandler.buildSyncData(forceSync, true);
      	  				
      	  				// send sync data to server
      	  				if (success) success = mySyncHandler.sendSyncData(forceSync, true);
      	  	            
      	  				// receive bidirectional sync data from server and persist to local store
      	  				if (success) success = mySyncHandler.receiveBidiSyncData(forceSync, true);
      	  				
      	  				// After a successful bidirectional sync, a full or push sync request
      	  				// triggers a second upstream pass with a fresh handler; the log line is
      	  				// written only for the full-sync case.
      	  				if (success && (ConfigManager.getCurrentConfig().isFullSyncRequested() || ConfigManager.getCurrentConfig().isPushSyncRequested())) {
      	  					if (ConfigManager.getCurrentConfig().isFullSyncRequested())
      	  						LogManager.logger.getLogSync().info("Full Upstream Sync requested");
      	  					
      	  					mySyncHandler = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());
            					success = mySyncHandler.buildSyncData(false, false);
            	  			if (success)
            	  				success = mySyncHandler.sendSyncData(false, false);
            	  		}
      	  				
      	  				// The localized success message is set whatever value the chained success
      	  				// flag ends with; only a thrown exception turns the response into an
      	  				// error.
      	  				resultStream.message = ThreadLocalizer.getRestLocalizer().syncSuccess;
						}
						else {
							// request full Sync for next scheduler cycle
							par.getAgentData().getConfigHandler().setFullSyncRequested(forceSync);
							resultStream.message = ThreadLocalizer.getRestLocalizer().syncRequested;
						}
					} catch (Exception e) {
						myCollector.handleException(e);
      	  			// Restoring the old sync config is wrapped in its own try block, so a failure
      	  			// while restoring is collected as a second error and does not hide the first
      	  			// one.
      	  			try { // in case of exception set old sync config, unmodified values will not be stored
	      	  			if (backupSyncConfig != null)
	      	  				ConfigManager.getCurrentConfig().setSyncConfig(backupSyncConfig);
      	  			} catch (Exception e1) {
							myCollector.handleException(e1);
						}
					}
					finally {
						// All three locks are released in the finally block on every path,
						// including the server-site branch and the failure paths.
						LockManager.getInstance().freeTrackTaskLock();
						LockManager.getInstance().freeUpstreamTaskLock();
						LockManager.getInstance().freeDownstreamTaskLock();
					}
         		break;
				}
				// Builds the sync data without sending it and returns the path of the built
				// archive in fileName for download. The locks are taken here in the order
				// downstream, upstream, track, the reverse of /syncAgentData, and the result of
				// buildSyncData is not checked.
				case "/syncAgentDataDownload": {
					// save original settings that we can restore them if error occurs
					SyncConfig backupSyncConfig=null;
					
					try {
      	  			resultStream = new JSONResult(req, resp);
      				boolean forceSync = par.getParameterAsBoolean("force");
		  	  			LockManager.getInstance().getDownstreamTaskLock();
		  	  			LockManager.getInstance().getUpstreamTaskLock();
		  	  			LockManager.getInstance().getTrackTaskLock();
		  	  			
		  				// build new sync config
		  				SyncConfig currentSyncConfig = (SyncConfig) JSONMapper.fromJSON(par.getParameter("syncConfig"), SyncConfig.class);
		  				if (currentSyncConfig.getSyncServerLoginPasswd().equals("############")) {
		  					currentSyncConfig.setSyncServerLoginPasswd(par.getAgentData().getConfigHandler().getSyncConfig().getSyncServerLoginPasswd());
		  				}

		  				// we backup the current config to restore it when an error occurs
		  				backupSyncConfig = ConfigManager.getCurrentConfig().getSyncConfig();
		  				
		  				// set sync config from GUI for this Sync action
		  				ConfigManager.getCurrentConfig().setSyncConfig(currentSyncConfig);
		  				
		  				// create new sync Handler
		  				AgentSyncHandler mySyncHandler = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());

		  				// synchronize time between syncing machines if needed (not for Windows)
      	  			if (RuntimeUtils.getInstance().isRaspberry())
      	  				mySyncHandler.syncTime();
      	  	      		
		  				// build sync data
		  				mySyncHandler.buildSyncData(forceSync, true);
		  				resultStream.fileName = mySyncHandler.getSyncData().dataArchive;
		  				resultStream.message = ThreadLocalizer.getRestLocalizer().syncSuccess;
		            	resultStream.success = true;
      			} catch (Exception e) {
      				myCollector.handleException(e);
      				// Same restore step as in /syncAgentData: the saved sync config is set back
      				// only when it was captured before the failure.
      				try { // in case of exception set old sync config, unmodified values will not be stored
	      	  			if (backupSyncConfig != null)
	      	  				ConfigManager.getCurrentConfig().setSyncConfig(backupSyncConfig);
      	  			} catch (Exception e1) {
      	  				myCollector.handleException(e1);
						}
      			}
      			finally {
      				LockManager.getInstance().freeTrackTaskLock();
      				LockManager.getInstance().freeUpstreamTaskLock();
      				LockManager.getInstance().freeDownstreamTaskLock();
      			}
         		break;
				}
            // Reads the temp folder from the system config, then relativizes the requested
            // absolute path against it and resolves it again with checkedPath. For example, temp
            // "/srv/tmp" and fileName "/srv/tmp/x.zip" give the relative path "x.zip" and then
            // "/srv/tmp/x.zip".
            case "/getFile":
               try {
                  if (!par.hasParameter("fileName"))
                     throw new LoggedException("Missing required Parameters: fileName");
                  String tempPath = par.getAgentData().getConfigHandler().getSystemConfig().getTempPath();
                  String fileName = PathUtils.checkedPath(tempPath, Paths.get(tempPath).toAbsolutePath().relativize(Paths.get(par.getParameter("fileName")).toAbsolutePath()).toString());
                  resp.setHeader("Pragma", "public");
                  // The client may choose the content type through contentType; without it the
                  // file is sent as text/html.
                  if (par.hasParameter("contentType")) {
                     resp.setHeader("Content-type", par.getParameter("contentType"));
                  } else {
                     resp.setHeader("Content-type", "text/html");
                  }
                  resp.setHeader("Content-Disposition", "attachment;filename=\"" + FileUtils.getFileName(fileName) + "\"");
                  FileUtils.rewrite(fileName, resp.getOutputStream());
                  // The file is deleted right after it is streamed, so a temp file can be
                  // downloaded only once; a later request for the same name fails in the
                  // collector.
                  FileUtils.delete(fileName);
                  return;
               } catch (Exception e) {
                  myCollector.handleException(e);
               }
               break;
				case "/generateCert":
            // Creates its own result before the try block, so even a failure while parsing the
            // names leaves a result in place for the error branch.
            resultStream = new JSONResult(req, resp);
	            try {
	            	List extraNames = new ArrayList<>();
	            		
            		// extraDns and extraIp are newline-separated lists; each line becomes a
            		// DNSName or IPAddressName subject alternative name, and the sun.security.x509
            		// constructors throw IOException on a malformed entry, which aborts the whole
            		// route.
            		String dnsNames = par.getParameter("extraDns");
            		String ipAddresses = par.getParameter("extraIp");
            		
            		if (!StringUtils.isNullOrEmpty(dnsNames)) {
            			for (String dnsName: dnsNames.split("\\n")) {
            				extraNames.add(new DNSName(dnsName));
            			}
            		}
            		if (!StringUtils.isNullOrEmpty(ipAddresses)) {
            			for (String ipAdress: ipAddresses.split("\\n")) {
            				extraNames.add(new IPAddressName(ipAdress));
            			}
            		}
            		// Generates the agent keystore with the CA from agentCA.p12, covering the
            		// host's IPv4 networks plus the extra names; the keystore password is a fixed
            		// literal shared with /uploadCert.
            		CertGenerator.generateCert(par.getAgentData().getConfigHandler().getSystemConfig().getCertPath() + "/agent.jks", "keystore-secret",par.getAgentData().getConfigHandler().getSystemConfig().getCertPath() + "/agentCA.p12", NetworkManager.getInstance().getIPV4Networks(), extraNames);
	            	// The server restarts on a separate single-thread executor after a one-second
	            	// sleep, so this response can be written before the new certificate takes
	            	// effect.
	            	Executors.newSingleThreadExecutor().submit(new Thread() {

	                    @Override
	                    public void run() {
	                        try {
	                        		Thread.sleep(1000);
	                        		AgentBackendService.getInstance().restartServer();
	                        } catch (Exception e) {
	                       	 	ErrorHandler.handleException(e);
	                        }
	                    }
	
	                });
	            	resultStream.success=true;
	            } catch (Exception e2) {
	               myCollector.handleException(e2);
	            }
	            break;
				case "/getSimplePrintActivatedClientLicenses":
	            try {
						// No new result is created in this case, so the data is added to the
						// stream made before the switch.
						resultStream.data.add(par.getAgentData().getLicenseHandler().getActivatedSimplePrintLicenses());
	                resultStream.success=true;
	            } catch (Exception e) {
	               myCollector.handleException(e);
	            }
	            break;
				case "/getSimplePrintClientLicenses":
	            try {
						resultStream.data.add(par.getAgentData().getLicenseHandler().getSimplePrintLicenses());
	                resultStream.success=true;
	            } catch (Exception e) {
	               myCollector.handleException(e);
	            }
	            break;
            // Agent Update functions
				case "/checkForAgentUpdate":
					// A non-server agent checks for the package itself through SystemUpdater; a
					// server site runs the AgentUpdate command instead and wraps the command's
					// message in an empty UpdateRequest so both paths return the same data shape.
					resultStream = new JSONResult(req, resp);
					try {
						UpdateRequest updateRequest=null;
						// only non server site agents check for the update package themselves
						if (!AgentManager.getInstance().isServerSite()) {
							updateRequest = new SystemUpdater().checkForUpdatePackage(par.getAgentData(),false);
						}
						else {
		 					updateRequest = new UpdateRequest();
		 					resultStream.message = par.getAgentData().getCommandHandler().runCmd(CommandEnum.AgentUpdate, "", "", "");
		 					updateRequest.resultMessage = resultStream.message;
						}
						resultStream.addData(updateRequest);
						// returns data if no error has occurred else error message appears
						resultStream.success = true;
					} catch (ConnectException ce) {
						// A ConnectException is replaced by the localized "update server
						// unreachable" text, so the client sees that message rather than the raw
						// socket error.
						myCollector.handleException(new Exception(ThreadLocalizer.getRestLocalizer().updateServerNoConnect));
					} catch (Exception e2) {
						myCollector.handleException(e2);
					}
					break;
	         // Same two-way flow as /checkForAgentUpdate, but it uses checkForModelUpdate or the
	         // ModelUpdate command.
	         case "/checkForModelUpdate":
		         resultStream = new JSONResult(req, resp);
					try {
						UpdateRequest updateRequest=null;
						if (!AgentManager.getInstance().isServerSite()) {
							updateRequest = new SystemUpdater().checkForModelUpdate(par.getAgentData(),false);
						}
						else {
		 					updateRequest = new UpdateRequest();
		 					resultStream.message = par.getAgentData().getCommandHandler().runCmd(CommandEnum.ModelUpdate, "", "", "");
		 					updateRequest.resultMessage = resultStream.message;
						}
						resultStream.addData(updateRequest);
						// returns data if no error has occurred else error message appears
						resultStream.success = true;
					} catch (ConnectException ce) {
						myCollector.handleException(new Exception(ThreadLocalizer.getRestLocalizer().updateServerNoConnect));
					} catch (Exception e2) {
						myCollector.handleException(e2);
					}
		        break;
	         // Same two-way flow again, for key updates, with checkForKeyUpdate or the KeyUpdate
	         // command.
	         case "/checkForKeyUpdate":
		         resultStream = new JSONResult(req, resp);
					try {
						UpdateRequest updateRequest=null;
						if (!AgentManager.getInstance().isServerSite()) {
							updateRequest = new SystemUpdater().checkForKeyUpdate(par.getAgentData(),false);
						}
						else {
		 					updateRequest = new UpdateRequest();
		 					resultStream.message = par.getAgentData().getCommandHandler().runCmd(CommandEnum.KeyUpdate, "", "", "");
		 					updateRequest.resultMessage = resultStream.message;
						}
						resultStream.addData(updateRequest);
						// returns data if no error has occurred else error message appears
						resultStream.success = true;
					} catch (ConnectException ce) {
						myCollector.handleException(new Exception(ThreadLocalizer.getRestLocalizer().updateServerNoConnect));
					} catch (Exception e2) {
						myCollector.handleException(e2);
					}
		        break;
	         case "/useAgentUpdate":
	            resultStream = new JSONResult(req, resp);
	            try {
	            	UpdateRequest updateRequest = (UpdateRequest) JSONMapper.fromJSON(par.getParameter("updateRequest"), UpdateRequest.class);
	            // The posted UpdateRequest picks the installer: productType 98 goes to
	            // getJREUpdate, which also receives the backend service instance; every other
	            // value goes to getAgentUpdate.
	            if (updateRequest.productType == 98)
	            	new SystemUpdater().getJREUpdate(par.getAgentData(), updateRequest ,AgentBackendService.getInstance() );
	            else
	            	new SystemUpdater().getAgentUpdate(par.getAgentData(), updateRequest);
	            	// The data list is cleared so the response holds only the UpdateRequest after
	            	// the updater has worked on it.
	            	resultStream.data.clear();
	            	resultStream.data.add(updateRequest);
	              resultStream.success=true;
	            } catch (ConnectException ce) {
	            	myCollector.handleException(new Exception(ThreadLocalizer.getRestLocalizer().updateServerNoConnect));
	            } catch (Exception e2) {
	               myCollector.handleException(e2);
	            }
	            break;
	         case "/useModelUpdate":
	            resultStream = new JSONResult(req, resp);
	            try {
	              UpdateRequest updateRequest = (UpdateRequest) JSONMapper.fromJSON(par.getParameter("updateRequest"), UpdateRequest.class);
	            	// The model update also receives the session scratch folder; the request
	            	// object is returned as it stands after the call.
	            	new SystemUpdater().getModelUpdate(par.getAgentData(), updateRequest, sessiontmp);
        				resultStream.data.clear();
        				resultStream.data.add(updateRequest);
	              resultStream.success=true;
	            } catch (ConnectException ce) {
	            	myCollector.handleException(new Exception(ThreadLocalizer.getRestLocalizer().updateServerNoConnect));
	            } catch (Exception e2) {
	               myCollector.handleException(e2);
	            }
	            break;
	         case "/useKeyUpdate":
	            resultStream = new JSONResult(req, resp);
	            try {
	              UpdateRequest updateRequest = (UpdateRequest) JSONMapper.fromJSON(par.getParameter("updateRequest"), UpdateRequest.class);
	            	new SystemUpdater().getKeyUpdate(par.getAgentData(), updateRequest);
        				resultStream.data.clear();
        				resultStream.data.add(updateRequest);
	              resultStream.success=true;
	            } catch (ConnectException ce) {
	            	myCollector.handleException(new Exception(ThreadLocalizer.getRestLocalizer().updateServerNoConnect));
	            } catch (Exception e2) {
	               myCollector.handleException(e2);
	            }
		        break;
				// send logs
				case "/getLog":
					try {
						// On a server site the SendLogFiles command runs and the result is
						// returned as JSON. The inner break leaves the switch before the return
						// below, so the normal JSON writer still runs.
						if (AgentManager.getInstance().isServerSite()) {
                  resultStream = new JSONResult(req, resp);
		            try {
		               UpdateRequest updateRequest = new UpdateRequest();
		               resultStream.message = par.getAgentData().getCommandHandler().runCmd(CommandEnum.SendLogFiles, "", "", "");
		               updateRequest.resultMessage = resultStream.message;
		               resultStream.addData(updateRequest);
		               // returns data if no error has occurred else error message appears
		               resultStream.success = true;
		            } catch (ConnectException ce) {
		            	myCollector.handleException(new Exception(ThreadLocalizer.getRestLocalizer().updateServerNoConnect));
		            } catch (Exception e2) {
		               myCollector.handleException(e2);
		            }
		            break;
						}
						else {
							String logfile = par.getParameter("logfile");
							// send full log
							if (logfile.equalsIgnoreCase("full")) {
								ZipUtils.zipLogDir(sessiontmp + "/fulllog.zip", par.getAgentData().getConfigHandler().getSystemConfig().getLogFilesPath());
								resp.setHeader("Pragma", "public");
								resp.setHeader("Content-type", "text/html");
								resp.setHeader("Content-Disposition", "attachment;filename=\"fulllog.zip\"");
								FileUtils.rewrite(sessiontmp + "/fulllog.zip", resp.getOutputStream());
								FileUtils.delete(sessiontmp + "/fulllog.zip");
							}
							// send just a single file
							else {
								String logVersion = par.getParameter("logversion");
								// A single file is addressed as logfile + "." + logversion inside
								// the log directory; for example logfile "agent" and logversion
								// "2" ask for "agent.2".
								String logPath = PathUtils.checkedPath(par.getAgentData().getConfigHandler().getSystemConfig().getLogFilesPath(), logfile + "." + logVersion);
								resp.setHeader("Pragma", "public");
								resp.setHeader("Content-type", "text/html");
								resp.setHeader("Content-Disposition", "attachment;filename=\"" + logfile + "." + logVersion + "\"");
								FileUtils.rewrite(logPath, resp.getOutputStream());
			            }
						}
						// Both file branches return here after streaming, so no JSON is appended
						// to the file body.
						return;
					} catch (Exception e) {
					    myCollector.handleException(e);
					}
		         break;
            case "/runBackup":
               try {
                  resultStream = new JSONResult(req, resp);
                  BackupConfig myBackupConfig = (BackupConfig) JSONMapper.fromJSON(par.getParameter("backupConfig"), BackupConfig.class);
                  // Runs the backup with the posted BackupConfig rather than the saved one, so
                  // unsaved GUI settings apply to this run. String.format has no arguments, so it
                  // only passes the localized text through.
                  new AgentBackup(myBackupConfig, sessiontmp).runBackup(par.getAgentData());
                  resultStream.message=String.format(ThreadLocalizer.getRestLocalizer().backupSuccess);                    
               } catch (Exception e) {
                  myCollector.handleException(e);
               }
               break;
   			case "/exportIpRangeList":
   			   try {
   					resultStream = new JSONResult(req, resp);
                  String exportExt = ".csv";
   					RenderType exportFormat = RenderType.csv;
   					// Only the value "excel" selects xlsx; any other value falls back to CSV. The
   					// file name gets a short date stamp, and its base name without extension is
   					// also passed to the exporter.
   					if (par.getParameter("format").equals("excel")) {
                  	exportFormat = RenderType.excel;
                  	exportExt = ".xlsx";
                  }
                	resultStream.fileName = sessiontmp + "/IpRangeList_" + StringUtils.FormatDateTimeShort(new Date()) + exportExt;
   					OutputStream ios = new FileOutputStream(resultStream.fileName); 
                	par.getAgentData().getConfigHandler().exportIpRangeList(ios, par.filters, FileUtils.getFileNameWithoutExtension(resultStream.fileName), exportFormat, par.getParameter("groupId"));
   					// The stream is closed before the success flag is set, so the file is complete
   					// once the client sees its name in fileName.
   					ios.close();
   					resultStream.success = true;
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            default:
               try {
                  // Unknown routes throw and catch at once so the localized "invalid REST call"
                  // text is formatted with the path and sent through the collector with the false
                  // flag.
                  throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, pathInfo));
               } catch (Exception e) {
                  myCollector.handleException(e, false);
               }
               break;
         }
      if (myCollector.hasError()) {
         JSONResult resultError = new JSONResult(req, resp);
         resultError.success = false;
			// The error response prefers a message or nestedMessage that the case had already set,
			// for example a localized text, and otherwise uses the collector's last message and
			// last nested message; the list of all collected errors goes in data.
			if (StringUtils.isNullOrEmpty(resultStream.message))
				resultError.message = myCollector.lastMessage;
			else 
				resultError.message = resultStream.message;
			if (StringUtils.isNullOrEmpty(resultStream.nestedMessage))
				resultError.nestedMessage = myCollector.lastError.getNestedMessage();
			else 
				resultError.nestedMessage = resultStream.nestedMessage;
			resultError.setData(myCollector.getErrors());
         try {
            resultError.stream2Json();
         } catch (Exception e) {
            myCollector.handleException(e);
            // If writing the JSON error itself fails, a plain HTTP 500 with the last collected
            // message is sent instead.
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, myCollector.lastMessage);
         }
      } else {
         try {
            // Every route that reaches this point is reported as successful; an empty message
            // becomes "success".
            resultStream.success = true;
            if (StringUtils.isNullOrEmpty(resultStream.message))
               resultStream.message = "success";
            resultStream.stream2Json();
         } catch (Exception e) {
            myCollector.handleException(e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, myCollector.lastMessage);
         }
      }
   }
	
	/**
	 * For each route, the body is read before the parameters and parsed into a JSONResult whose
	 * data holds objects of the route's type. Because a deserialized result has no request or
	 * response, setReq and setResp attach them before the result can be written. The success
	 * branch always replaces the message with "success", which is why /networkConfig writes its
	 * redirect itself.
	 */
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws javax.servlet.ServletException, java.io.IOException {
	   String pathInfo = req.getPathInfo();
	
	   // Collect Error Messages and output
	   ErrorCollector myCollector = new ErrorCollector(LogManager.logger);
	   JSONResult resultStream = null;
	   AgentRequestParams par = null;
	   if (RuntimeUtils.getInstance().logRestRequests) LogManager.logger.getLog().info(req.toString());
	   String body = "";
	   // read the request body and parameters
	   try {
	      // The body is read before AgentRequestParams is built; if reading or parsing fails, par
	      // stays null, the switch is skipped, and only the error response is written.
	      body = StreamUtils.getStringFromRequest(req);
	      if (RuntimeUtils.getInstance().logRestParams) LogManager.logger.getLog().info(body);
	      par = new AgentRequestParams(req);
	      if (RuntimeUtils.getInstance().logRestParams) LogManager.logger.getLog().info(par.toString());
	   } catch (Exception e) {
	      myCollector.handleException(e);
	   }
	   if (par != null)
	      switch (pathInfo) {
	         case "/systemConfig":
	            try {
	               resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, SystemConfig.class);
	               resultStream.setReq(req);
	               resultStream.setResp(resp);
	               // Only the first element of data is applied; any further objects in the posted
	               // list are ignored.
	               SystemConfig saveSystemConfig = (SystemConfig) resultStream.data.get(0);
	               // client can not change agentId
	               saveSystemConfig.setAgentId(par.agentId);
	               par.getAgentData().getConfigHandler().setSystemConfig(saveSystemConfig);
	               // The saved system config is the one now held by the config handler, and it is
	               // written to the handler's config path.
	               par.getAgentData().getConfigHandler().getSystemConfig().save(par.getAgentData().getConfigHandler().getConfigPath(), true, false);
	            } catch (Exception e2) {
	               myCollector.handleException(e2);
	            }
	            break;
	         case "/mibConfig":
	            try {
	               resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, MibConfig.class);
	               resultStream.setReq(req);
	               resultStream.setResp(resp);
	               MibConfig saveMibConfig = (MibConfig) resultStream.data.get(0);
	               par.getAgentData().getConfigHandler().setMibConfig(saveMibConfig);
	               par.getAgentData().getConfigHandler().getMibConfig().save(par.getAgentData().getConfigHandler().getConfigPath(), true, false);
	            } catch (Exception e2) {
	               myCollector.handleException(e2);
	            }
					break;
            // Only the dbEngine field of the posted DatabaseConfig is applied; other posted fields
            // are ignored. Nothing is saved when the engine is unchanged.
            case "/databaseConfig":
               // Holds the engine value that the finally block writes back. It starts as the old
               // engine and becomes the new one only after the switch succeeds. For example,
               // moving from 1 to 2: on success it is set to 2 and the finally keeps 2; if
               // initStoreHandler throws, it is still 1 and the finally sets it back to 1.
               int currentDBEngine = 0;
               try {
                  currentDBEngine = par.getAgentData().getConfigHandler().getDatabaseConfig().getDbEngine();
                  resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, DatabaseConfig.class);
                  resultStream.setReq(req);
                  resultStream.setResp(resp);
                  DatabaseConfig saveDatabaseConfig = (DatabaseConfig) resultStream.data.get(0);
                  // changing the db engine reboot the store handler and snmp core 
                  if (par.getAgentData().getConfigHandler().getDatabaseConfig().getDbEngine() != saveDatabaseConfig.getDbEngine()) {
                  	// The upstream and downstream locks and the scheduler stop keep sync and
                  	// scheduled tasks away from the store while its handlers are rebuilt.
                  	LockManager.getInstance().getUpstreamTaskLock();
                  	LockManager.getInstance().getDownstreamTaskLock();
                  	
                  	// stop the scheduler
                  	ScheduleManager.getInstance().stop(true);
							
                     // The engine must be set before resetStoreHandlers and initStoreHandler,
                     // because they open the store for the engine the config selects.
                     par.getAgentData().getConfigHandler().getDatabaseConfig().setDbEngine(saveDatabaseConfig.getDbEngine());
                     par.getAgentData().resetStoreHandlers();
                     par.getAgentData().initStoreHandler();
                     par.getAgentData().initHandlers(true, true, QueueManager.getInstance());
                     SnmpCore.initInstance(true);
                     
         			// queue manager must be reinit for new store
         			QueueManager.reinitInstance();
         			ScheduleManager.reinitInstance();
         			ScheduleManager.getInstance().start();
							
                     // The config is saved only after the new store, handlers, queue and scheduler
                     // are all running, so a failed switch never persists the new engine.
                     par.getAgentData().getConfigHandler().getDatabaseConfig().save(par.getAgentData().getConfigHandler().getConfigPath(), true, false);
                     // return reload only of db engine was changed
                     currentDBEngine = saveDatabaseConfig.getDbEngine();
                     // "#reload" is returned in nestedMessage only when the engine actually
                     // changed.
                     resultStream.nestedMessage = "#reload";
                  }
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               } finally {
               	// if current engine is different to current handlers then recover the current value
						try {
							// Runs on every path and swallows its own errors, so writing back the
							// engine or releasing the locks can't replace the error reported by
							// the switch.
							par.getAgentData().getConfigHandler().getDatabaseConfig().setDbEngine(currentDBEngine);
							LockManager.getInstance().freeUpstreamTaskLock();
							LockManager.getInstance().freeDownstreamTaskLock();
						} catch (Exception e1) {
							;
						}
               }
               break;
         	// The posted store config is compared with the stored one for the same engine type. A
         	// change to the active engine swaps the live store; a change to an inactive engine
         	// only updates the config; in every case that reaches the end, DatabaseConfig is
         	// saved.
         	case "/dataStoreConfigs":
         	   try {
         	      resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, DataStoreConfig.class);
         	      resultStream.setReq(req);
         	      resultStream.setResp(resp);
						
         	      DataStoreConfig saveCurrentDataStoreConfig = null;
						
         	      DataStoreConfig changeStoreConfig = (DataStoreConfig) resultStream.data.get(0);
						// The current config is fetched before the mask check because it supplies
						// both the password that replaces ############ and the baseline for the
						// equals comparison.
						saveCurrentDataStoreConfig = par.getAgentData().getConfigHandler().getDatabaseConfig().getConfigById(changeStoreConfig.dbEngineType); 
						
               	// keep orig password in case that we use the default password and do not change
               	if (changeStoreConfig.password.equals("############")) {
               		changeStoreConfig.password = saveCurrentDataStoreConfig.password;
               	}
               	
         	      // configuration has changed
         	      if (!changeStoreConfig.equals(saveCurrentDataStoreConfig)) {
         	      	// and is the current active Engine
         	      	if (changeStoreConfig.dbEngineType == par.getAgentData().getConfigHandler().getDatabaseConfig().getDbEngine()) {

         	      		try {
         	      			// Special Case embedded DB: the new password must be set on the running data store
                           if (!changeStoreConfig.password.equals(saveCurrentDataStoreConfig.password) && changeStoreConfig.dbEngineType == DbEngineTypes.HSQLEmbedded.getValue()) {
      										changeStoreConfig.userName = "sa";
         	      				par.getAgentData().getStoreHandler().getStore().getDataStore().changePassword(changeStoreConfig.userName, changeStoreConfig.password);
         	            	}

         	      			// get lock so that sync can not run during changes
                           LockManager.getInstance().getUpstreamTaskLock();

         	      			// stop the scheduler
         	      			ScheduleManager.getInstance().stop(true);
         	      			
                           // reset the store
                           par.getAgentData().resetStoreHandlers();
                           
                           // set the new data store config
                           par.getAgentData().getConfigHandler().getDatabaseConfig().setConfigById(changeStoreConfig.dbEngineType, changeStoreConfig);
                            
                           // and init it again
                           par.getAgentData().initStoreHandler();
         	            } catch (Exception e) {
                           // in case of exception set old datastore config
                           par.getAgentData().getConfigHandler().getDatabaseConfig().setConfigById(changeStoreConfig.dbEngineType, saveCurrentDataStoreConfig);
                           // and restart the store
                           par.getAgentData().initStoreHandler();
         	               throw e;
         	            }
                        finally {
         	            	// reinit the remaining handlers
         	            	par.getAgentData().initHandlers(true, true, QueueManager.getInstance());
         	            	// The remaining handlers, SnmpCore (with false, unlike the engine
         	            	// switch) and the queue and scheduler are rebuilt on both success and
         	            	// failure, and "#reload" is set either way. The upstream lock is
         	            	// released here.
         	            	SnmpCore.initInstance(false);

                  			// queue manager must be reinit for new store
                  			QueueManager.reinitInstance();
                  			ScheduleManager.reinitInstance();
                  			ScheduleManager.getInstance().start();

         	            	resultStream.nestedMessage = "#reload";
         	            	
         	            	// free the lock from update Sync
         	             	LockManager.getInstance().freeUpstreamTaskLock();
         	          	}
         	         }
         	         // database engine type is not current engine so we just change config
         	         else {
                        // An inactive engine's config is only replaced; the running store and
                        // scheduler stay as they are.
                        par.getAgentData().getConfigHandler().getDatabaseConfig().setConfigById(changeStoreConfig.dbEngineType, changeStoreConfig);
                     }
         	      }
         			// configuration has not changed
         			else {
         				// we check if current DB Engine was changed
         			   if (changeStoreConfig.dbEngineType != par.getAgentData().getConfigHandler().getDatabaseConfig().getDbEngine()) {
         			   	par.getAgentData().getConfigHandler().getDatabaseConfig().setConfigById(changeStoreConfig.dbEngineType, changeStoreConfig);
         				}
         			}
         			
         			par.getAgentData().getConfigHandler().getDatabaseConfig().save(par.getAgentData().getConfigHandler().getConfigPath(), true, false);
					} catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/snmpConfig":
               try {
                  resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, SnmpConfig.class);
                  resultStream.setReq(req);
                  resultStream.setResp(resp);
                  SnmpConfig currentSnmpConfig = (SnmpConfig) resultStream.data.get(0);
                  // remove data
                  resultStream.data.clear();
                  for (SnmpSetting setting : (List<SnmpSetting>) (List<?>) currentSnmpConfig.snmpSettings) {
                  	// A setting with an empty or "0"-like id (as judged by isNullOrEmpty0) gets a
                  	// new id from the current SNMP config, so newly added settings can be told
                  	// apart.
                  	if (StringUtils.isNullOrEmpty0(setting.getSnmpConfigId())) {
	                  	setting.setSnmpConfigId(par.getAgentData().getConfigHandler().getSnmpConfig().getNewConfigId());
	                  }
                  	
                  	// If phase-2 timeout is switched on with a value of 0, the default from a new
                  	// SnmpSetting is used, so an enabled timeout is never 0.
                  	if (setting.isUsePhase2Timeout() && setting.getSnmpPhase2Timeout() == 0) {
                  		setting.setSnmpPhase2Timeout(new SnmpSetting().getSnmpPhase2Timeout());
                  	}
						}
                  // Applied through setSnmpConfigSafe and saved with both flags true; the other
                  // routes in this method pass false as the last flag, except network, SMTP and
                  // SNMP.
                  par.getAgentData().getConfigHandler().setSnmpConfigSafe(currentSnmpConfig);
                  par.getAgentData().getConfigHandler().getSnmpConfig().save(par.getAgentData().getConfigHandler().getConfigPath(), true, true);
                  // and re add the data
                  resultStream.data.add(par.getAgentData().getConfigHandler().getSnmpConfigSafe());
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
         		case "/networkConfig":
					try {
         			resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, NetworkConfig.class);
         			resultStream.setReq(req);
         			resultStream.setResp(resp);
         			NetworkConfig currentNetworkConfig = (NetworkConfig) resultStream.data.get(0);

         			// A proxy password equal to the ############ mask is replaced by the stored
         			// proxy password before the config is applied.
         			if (currentNetworkConfig.getProxyPassword().equals("############"))
         				currentNetworkConfig.setProxyPassword(par.getAgentData().getConfigHandler().getNetworkConfig().getProxyPassword());
         			
         			// setNetworkConfig reports whether the server has to restart; the config is
         			// saved in both cases.
         			boolean restartServer = par.getAgentData().getConfigHandler().setNetworkConfig(currentNetworkConfig);
         			par.getAgentData().getConfigHandler().getNetworkConfig().save(par.getAgentData().getConfigHandler().getConfigPath(), true, true);
         			
         			// remove data and just add GUI Clone
         			resultStream.data.clear();
         			resultStream.data.add(par.getAgentData().getConfigHandler().getNetworkConfig().buildGuiClone());
         			
         			// if restart the server send the full URL with protocol, host and port
         			if (restartServer) {
    					// When a restart is needed, the response says "redirect" and nestedMessage
    					// holds a URL on the request's host name, with https and the secure port
    					// when secure serving is enabled, or with http and the plain port
    					// otherwise.
    					resultStream.message = "redirect";
    					if (currentNetworkConfig.isSecureServerPortEnabled())
    						resultStream.nestedMessage = URIUtil.newURI("https", req.getServerName(), currentNetworkConfig.getSecureServerPort(), "", "");
    					else
    						resultStream.nestedMessage =  URIUtil.newURI("http", req.getServerName(), currentNetworkConfig.getServerPort(), "", "");
    					resultStream.success = true;
    					// send directly to the browser by exit
    					resultStream.stream2Json();
    					// Writing the result here and returning skips the common success writer,
    					// which would overwrite "redirect" with "success", and also skips
    					// clearStoreHandler at the end.
    					return;
         			}
					} catch (Exception e2) {
         			myCollector.handleException(e2);
         		}
					break;
         	case "/trackingConfig":
         		try {
         			resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, TrackingConfig.class);
         			resultStream.setReq(req);
         			resultStream.setResp(resp);
         			TrackingConfig currentTrackingConfig = (TrackingConfig) resultStream.data.get(0);
         			par.getAgentData().getConfigHandler().setTrackingConfig(currentTrackingConfig);
         			par.getAgentData().getConfigHandler().getTrackingConfig().save(par.getAgentData().getConfigHandler().getConfigPath(), true, false);
					} catch (Exception e2) {
         			myCollector.handleException(e2);
         		}
					break;
         	case "/notificationConfig":
               try {
                  resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, NotificationConfig.class);
                  resultStream.setReq(req);
                  resultStream.setResp(resp);
                  NotificationConfig currentNotificationConfig = (NotificationConfig) resultStream.data.get(0);
                  // The live threshold list is copied onto the posted config before it replaces
                  // the current one, so a notification save never adds or drops toner thresholds.
                  currentNotificationConfig.setTonerThresholdValues(par.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues());
                  par.getAgentData().getConfigHandler().setNotificationConfig(currentNotificationConfig);
                  par.getAgentData().getConfigHandler().getNotificationConfig().save(par.getAgentData().getConfigHandler().getConfigPath(), true, false);
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/eventConfig":
               try {
                  resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, EventConfig.class);
                  resultStream.setReq(req);
                  resultStream.setResp(resp);
                  EventConfig currentEventConfig = (EventConfig) resultStream.data.get(0);
                  par.getAgentData().getConfigHandler().setEventConfig(currentEventConfig);
                  par.getAgentData().getConfigHandler().getEventConfig().save(par.getAgentData().getConfigHandler().getConfigPath(), true, false);
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
               break;
            case "/tonerThresholds":
         		try {
         			resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, TonerThresholdValue.class);
						resultStream.setReq(req);
						resultStream.setResp(resp);
						// Entries with an empty id are appended as new thresholds; entries with an
						// id update the existing threshold with that id.
						for (TonerThresholdValue thresholdValue : (List<TonerThresholdValue>) (List<?>) resultStream.data) {
							// The list is fetched again for each posted value from the
							// notification config, which is then saved as a whole after the loop.
							TonerThresholdList myList = par.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues();
							if (StringUtils.isNullOrEmpty0(thresholdValue.thresholdId)) {
								myList.add(thresholdValue);
							} else {
								// insert changes to the change table
								if (par.getAgentData().getConfigHandler().getSyncConfig().isSyncEnabled()) {
									// The change list is built against the existing threshold
									// before copyObject overwrites it; built after the copy, the
									// old and new values would be the same. Changes are recorded
									// only when sync is enabled.
									ObjectChangesList sendChanges = thresholdValue.buildChangesList(par.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValue(thresholdValue.thresholdId), null);
         						par.getAgentData().getStoreHandler().persistObjectChanges(sendChanges);
								}
								BeanUtils.copyObject(thresholdValue, par.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValue(thresholdValue.thresholdId));
							}
						}
												
						par.getAgentData().getConfigHandler().getNotificationConfig().save(par.getAgentData().getConfigHandler().getConfigPath(), true, false);         			
					} catch (Exception e2) {
						myCollector.handleException(e2);
					}
					break;
         	case "/smtpConfig":
         		try {
               	resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, SmtpConfig.class);
               	resultStream.setReq(req);
               	resultStream.setResp(resp);
               	SmtpConfig saveSmtpConfig = (SmtpConfig) resultStream.data.get(0);
               	
               	// The SMTP password and the client secret are checked separately, so either one
               	// can be masked while the other is changed.
               	if (saveSmtpConfig.getSmtpPasswd().equals("############"))
               		saveSmtpConfig.setSmtpPasswd(par.getAgentData().getConfigHandler().getSmtpConfig().getSmtpPasswd());

               	if (saveSmtpConfig.getClientSecret().equals("############"))
               		saveSmtpConfig.setClientSecret(par.getAgentData().getConfigHandler().getSmtpConfig().getClientSecret());
               	par.getAgentData().getConfigHandler().setSmtpConfig(saveSmtpConfig);
               	par.getAgentData().getConfigHandler().getSmtpConfig().save(par.getAgentData().getConfigHandler().getConfigPath(), true, true);
         			// remove data and just add GUI Clone
         			resultStream.data.clear();
         			resultStream.data.add(par.getAgentData().getConfigHandler().getSmtpConfig().buildGuiClone());
				} catch (Exception e2) {
               myCollector.handleException(e2);
            }
					break;
         	case "/syncConfig":
					try {
         			resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, SyncConfig.class);
         			resultStream.setReq(req);
         			resultStream.setResp(resp);
         			SyncConfig currentSyncConfig = (SyncConfig) resultStream.data.get(0);
         			
         			// All three sync secrets are restored independently when their posted value is
         			// the ############ mask: the server login, the mail store password and the
         			// mail store client secret.
         			if (currentSyncConfig.getSyncServerLoginPasswd().equals("############"))
         				currentSyncConfig.setSyncServerLoginPasswd(par.getAgentData().getConfigHandler().getSyncConfig().getSyncServerLoginPasswd());
         			
         			if (currentSyncConfig.getMailStoreConfig().getMailStorePasswd().equals("############"))
         				currentSyncConfig.getMailStoreConfig().setMailStorePasswd(par.getAgentData().getConfigHandler().getSyncConfig().getMailStoreConfig().getMailStorePasswd()); 
						if (currentSyncConfig.getMailStoreConfig().getClientSecret().equals("############"))
         				currentSyncConfig.getMailStoreConfig().setClientSecret(par.getAgentData().getConfigHandler().getSyncConfig().getMailStoreConfig().getClientSecret());
         			
         			par.getAgentData().getConfigHandler().setSyncConfig(currentSyncConfig);
         			par.getAgentData().getConfigHandler().getSyncConfig().save(par.getAgentData().getConfigHandler().getConfigPath(), true, false);
         			
         			// remove data and just add GUI Clone
         			resultStream.data.clear();
         			resultStream.data.add(par.getAgentData().getConfigHandler().getSyncConfig().buildGuiClone());
         		} catch (Exception e2) {
         			myCollector.handleException(e2);
         		}
					break;
         	case "/updateConfig":
         		try {
         			resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, UpdateConfig.class);
         			resultStream.setReq(req);
         			resultStream.setResp(resp);
         			UpdateConfig currentUpdateConfig = (UpdateConfig) resultStream.data.get(0);
         			par.getAgentData().getConfigHandler().setUpdateConfig(currentUpdateConfig);
         			par.getAgentData().getConfigHandler().getUpdateConfig().save(par.getAgentData().getConfigHandler().getConfigPath(), true, false);
         		} catch (Exception e2) {
         			myCollector.handleException(e2);
         		}
					break;
         	case "/backupConfig":
         		try {
         			resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, BackupConfig.class);
         			resultStream.setReq(req);
         			resultStream.setResp(resp);
         			BackupConfig mybackupConfig = (BackupConfig) resultStream.data.get(0);

                  // A masked backup password keeps the stored one; the response then holds only
                  // the GUI clone of the saved config.
                  if (mybackupConfig.getBackupPassword().equals("############"))
                     mybackupConfig.setBackupPassword(par.getAgentData().getConfigHandler().getBackupConfig().getBackupPassword());
                  par.getAgentData().getConfigHandler().setBackupConfig(mybackupConfig);
                  par.getAgentData().getConfigHandler().getBackupConfig().save(par.getAgentData().getConfigHandler().getConfigPath(), true, false);

         			// remove data and just add GUI Clone
         			resultStream.data.clear();
         			resultStream.data.add(par.getAgentData().getConfigHandler().getBackupConfig().buildGuiClone());
         		} catch (Exception e2) {
         			myCollector.handleException(e2);
         		}
					break;
         	case "/contract":
         		try {
         			resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, Contract.class);
         			resultStream.setReq(req);
         			resultStream.setResp(resp);
         			Contract newContract = (Contract) resultStream.data.get(0);
         			// The contract is timestamped and persisted before it is attached. It goes to
         			// the device when deviceId is set, otherwise to the group when deviceGroupId
         			// is set, and otherwise it becomes the agent-level contract.
         			newContract.updateTimestamp();
         	 		// save persistent
         	    	par.getAgentData().getStoreHandler().persistContract(newContract);
     					// set to device
     					if (!StringUtils.isNullOrEmpty0(newContract.deviceId))
     						par.getAgentData().getDeviceHandler().getDeviceById(newContract.deviceId).printDevice.contract = newContract;
         				// set to group
     					else if (!StringUtils.isNullOrEmpty0(newContract.deviceGroupId))
     						par.getAgentData().getDeviceHandler().getGroupById(newContract.deviceGroupId).contract = newContract;
     					// set to Agent
     					else
         	    		par.getAgentData().getDeviceHandler().setContract(newContract);
					} catch (Exception e2) {
               	myCollector.handleException(e2);
         		}
         		break;
         	case "/alertSets":
      			try {
      				resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, AlertHandlingSet.class);
      				resultStream.setReq(req);
      				resultStream.setResp(resp);
               	// Each posted set is timestamped and replaces the set in the alert handler for
               	// par.agentId. Its version is set to that of a newly constructed AlertHandlingSet
               	// before it is written to the alert sets path.
               	for (AlertHandlingSet newAlertSet : (List<AlertHandlingSet>) (List<?>)resultStream.data) {
               		newAlertSet.updateTimestamp();
               		par.getAgentData().getAlertHandler().getAlertHandlingSets().replace(newAlertSet, par.agentId);
               		// set version of client
               		newAlertSet.version = new AlertHandlingSet().version;
               		newAlertSet.save(par.getAgentData().getConfigHandler().getSystemConfig().getAlertSetsPath());
               	}
				} catch (Exception e2) {
               	myCollector.handleException(e2);
         		}
         		break;
         	case "/alertSetEntries":
      			try {
      				resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, AlertHandlingEntry.class);
      				resultStream.setReq(req);
      				resultStream.setResp(resp);
      				
      				// setId is required; entries are replaced one by one in the named set, which
      				// is then timestamped and saved once after the loop.
      				if (par.hasParameter("setId")) {
      					AlertHandlingSet alertSet = par.getAgentData().getAlertHandler().getAlertHandlingSets().getById(par.getParameter("setId"));
      					if (alertSet != null)  {
         					for (AlertHandlingEntry newAlertEntry : (List<AlertHandlingEntry>) (List<?>)resultStream.data) {
         						alertSet.replace(newAlertEntry);
         	            }
      						alertSet.updateTimestamp();
   							alertSet.save(par.getAgentData().getConfigHandler().getSystemConfig().getAlertSetsPath());
      					} else
        						throw new Exception("Unknown AlertSet");
      				} else
	          	    	throw new Exception("Missing Parameter setId");
				} catch (Exception e2) {
               	myCollector.handleException(e2);
         		}
         		break;
            case "/htmlTemplate":
               try {
                  // The body holds the template text as a String. It is unescaped and its line
                  // feeds restored, the reverse of GET /htmlTemplate. It is written to both the
                  // template path and the custom template path, each name passing through
                  // checkedPath. Without a template parameter nothing is saved, yet the request
                  // succeeds.
                  resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, String.class);
                  resultStream.setReq(req);
                  resultStream.setResp(resp);
                  if (par.hasParameter("template")) {
                  	resultStream.fileName = par.getParameter("template");
                     String fullPath = PathUtils.checkedPath(par.getAgentData().getConfigHandler().getSystemConfig().getTemplatePath(), par.getParameter("template"));
                     // also save to the custom templates directory
                     String saveName = PathUtils.checkedPath(par.getAgentData().getConfigHandler().getSystemConfig().getCustomTplPath(), par.getParameter("template"));
                     TemplateParser tplParser = new TemplateParser();
                     tplParser.setTemplate((String) resultStream.data.get(0));
                     tplParser.unEscapeTpl();
                     tplParser.setLinefeedsTpl();
                     tplParser.saveTemplateBody(fullPath);
                     tplParser.saveTemplateBody(saveName);
                  }
               } catch (Exception e2) {
                  myCollector.handleException(e2);
               }
            	break;
	         default:
	            try {
	               throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, pathInfo));
	            } catch (Exception e) {
	               myCollector.handleException(e, false);
	            }
	            break;
	      }
   	// In this method and in doDelete, the error response always uses the collector's last message
   	// and nested message; unlike in doGet, no message set by the case is kept.
   	if (myCollector.hasError()) {
   		JSONResult resultError = new JSONResult(req, resp);
   		resultError.success = false;
   		resultError.message = myCollector.lastMessage;
   		resultError.nestedMessage = myCollector.lastError.getNestedMessage();
   		resultError.setData(myCollector.getErrors());
   		try {
   			resultError.stream2Json();
         } catch (Exception e) {
            myCollector.handleException(e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, myCollector.lastMessage);
         }
   	} else {
   		try {
   			resultStream.success = true;
   			resultStream.message = "success";
   			resultStream.stream2Json();
   		} catch (Exception e) {
            myCollector.handleException(e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, myCollector.lastMessage);
         }
   	}
   	// Runs after the response is written. Any failure here is ignored, including the one raised
   	// when par is null because parsing failed.
   	try {
      	par.getAgentData().clearStoreHandler();
      } catch (Exception e) {/*do nothing*/}
	}
	
	/**
	 * Deletes the posted objects for the three supported routes and writes the same success or
	 * error envelope as doPut, ending with clearStoreHandler.
	 */
	protected void doDelete(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
	   String pathInfo = req.getPathInfo();
	
	   // Collect Error Messages and output
	   ErrorCollector myCollector = new ErrorCollector(LogManager.logger);
	   JSONResult resultStream = null;
	   AgentRequestParams par = null;
	   if (RuntimeUtils.getInstance().logRestRequests) LogManager.logger.getLog().info(req.toString());
	   String body = "";
	   // read the request body and parameters
	   try {
	      body = StreamUtils.getStringFromRequest(req);
	      if (RuntimeUtils.getInstance().logRestParams) LogManager.logger.getLog().info(body);
	      par = new AgentRequestParams(req);
	      if (RuntimeUtils.getInstance().logRestParams) LogManager.logger.getLog().info(par.toString());
	   } catch (Exception e) {
	      myCollector.handleException(e);
	   }
	   if (par != null)
	      switch (pathInfo) {
				case "/tonerThresholds":
					try {
						resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, TonerThresholdValue.class);
						resultStream.setReq(req);
						resultStream.setResp(resp);
						// For each posted threshold, the value is removed from the list and from
						// every group and device that links to it, and a delete ObjectChange is
						// persisted. Unlike the PUT route, the change is recorded whether or not
						// sync is enabled.
						for (TonerThresholdValue thresholdValue : (List<TonerThresholdValue>) (List<?>) resultStream.data) {
							par.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues().removeById(thresholdValue.thresholdId);
							// remove all links from groups and devices
							par.getAgentData().getDeviceHandler().getDeviceGroups().removeTonerThresholdValue(thresholdValue);
							par.getAgentData().getDeviceHandler().getPrintDevices().removeTonerThresholdValue(thresholdValue);
							ObjectChange myChange = new ObjectChange(thresholdValue.thresholdId, "TonerThresholdValue", "delete", null, null);
            				 par.getAgentData().getStoreHandler().persistObjectChange(myChange);
						}
						
						par.getAgentData().getConfigHandler().getNotificationConfig().save(par.getAgentData().getConfigHandler().getConfigPath(), true, false);         			
					} catch (Exception e2) {
						myCollector.handleException(e2);
					}
					break;				
	            case "/alertSets":
		      			try {
		      				resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, AlertHandlingSet.class);
		      				resultStream.setReq(req);
		      				resultStream.setResp(resp);
		      				for (AlertHandlingSet delAlertSet : (List<AlertHandlingSet>) (List<?>)resultStream.data) {
		      					// The set removes its own file and store data through delete
		      					// first; only then is it taken out of the in-memory list.
		      					delAlertSet.delete(par.getAgentData().getConfigHandler().getSystemConfig().getAlertSetsPath(), par.getAgentData().getStoreHandler()); 
		      					//finally delete from internal list
		      					par.getAgentData().getAlertHandler().getAlertHandlingSets().removeById(delAlertSet.setId);
		              }
						} catch (Exception e2) {
		               	myCollector.handleException(e2);
		         		}
		         		break;
	            	//remove pairing
	            case "/thinAgentClients":
						try {
						   resultStream = (JSONResult) JSONMapper.fromJSON(body, JSONResult.class, ThinAgentClient.class);
							resultStream.setReq(req);
		   				resultStream.setResp(resp);
		   				
		   				// The login of the calling user is read once and passed with each removal.
		   				UserLogin myLogin = agentLogin.getLogin(req);
		      			for (ThinAgentClient myClient : (List<ThinAgentClient>) (List<?>) resultStream.data) {
	      					// The client list is saved after each removal. Clients with agentType
	      					// 0 are also sent sync data addressed to that client's id, using a
	      					// null first argument and 0 in place of the counter.
	      					AgentManager.getInstance().getAgentHandlerHolder(par.agentId).getThinAgentClients().removeThinClient(myClient.agentId, myLogin.userLogin);
	      					// persist storage
	      					AgentManager.getInstance().getAgentHandlerHolder(par.agentId).getThinAgentClients().save("thinAgentClients", par.agentId);
	      					// we must remove from remote installed Agents
		      				if (myClient.agentType == 0)
		      					ThinAgentCore.getInstance(par.agentId).sendSyncData(null, myClient.agentId, AgentManager.getInstance().getStoreHandler(par.agentId), 0, null);
	      				}
							// get current client list for Cache
							resultStream.setData(AgentManager.getInstance().getAgentHandlerHolder(par.agentId).getThinAgentClients().getClients());
						} catch (Exception e2) {
							myCollector.handleException(e2);
						}
					break;
	            
	         default:
	            try {
	               throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, pathInfo));
	            } catch (Exception e) {
	               myCollector.handleException(e, false);
	            }
	            break;
	      }
   	if (myCollector.hasError()) {
   		JSONResult resultError = new JSONResult(req, resp);
   		resultError.success = false;
   		resultError.message = myCollector.lastMessage;
   		resultError.nestedMessage = myCollector.lastError.getNestedMessage();
   		resultError.setData(myCollector.getErrors());
   		try {
   			resultError.stream2Json();
         } catch (Exception e) {
            myCollector.handleException(e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, myCollector.lastMessage);
         }
   	} else {
   		try {
   			resultStream.success = true;
   			resultStream.message = "success";
   			resultStream.stream2Json();
   		} catch (Exception e) {
            myCollector.handleException(e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, myCollector.lastMessage);
         }
   	}
   	try {
      	par.getAgentData().clearStoreHandler();
		} catch (Exception e) {/*do nothing*/}
	
	}
	
	/**
	 * Handles multipart uploads: each route stores the uploaded part, imports or applies it, and
	 * reports the file name back. The success message is always "success"; nestedMessage is filled
	 * only by /loadConfigset.
	 */
	protected void doPost(final HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	   String pathInfo = req.getPathInfo();
      String sessiontmp = req.getSession().getAttribute("sessionTemp").toString();
      String responseMessage = "success";
      String nestedMessage = "";
	   // multipart file upload config
	   String templatePath = System.getProperty("java.io.tmpdir");
      // Jetty reads multipart bodies only when this request attribute holds a
      // MultipartConfigElement, so getPart works only for form-data requests; parts are staged in
      // the JVM temp directory.
      MultipartConfigElement multipartConfigElement = new MultipartConfigElement(templatePath);
      if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
          req.setAttribute("org.eclipse.jetty.multipartConfig", multipartConfigElement);
      }
   	// Collect Error Messages and output
      ErrorCollector myCollector = new ErrorCollector(LogManager.logger);
      JSONResult resultStream = null;
      AgentRequestParams par = null;
      if (RuntimeUtils.getInstance().logRestRequests) LogManager.logger.getLog().info(req.toString());
      try {
         par = new AgentRequestParams(req);
         if (RuntimeUtils.getInstance().logRestParams) LogManager.logger.getLog().info(par.toString());
      } catch (Exception e) {
         myCollector.handleException(e);
      }
      if (par != null)
         switch (pathInfo) {
            case "/uploadCert":
               resultStream = new JSONResult(req, resp);
               try {
               	resultStream.contentType = "text/html";
                  Part filePart = req.getPart("fileUpload"); // Retrieves <input type="file" name="fileUpload">
                  // Paths.getFileName keeps only the last component of the submitted name, so an
                  // upload named "a/b/cert.p12" is stored as "cert.p12" directly in the scratch
                  // folder.
                  resultStream.fileName = Paths.get(filePart.getSubmittedFileName()).getFileName().toString();
                  FileUtils.rewrite(filePart.getInputStream(), sessiontmp + "/" + resultStream.fileName);
                  // convert to JKS and copy to Cert Path
                  String pwd = par.getParameter("pwdInput");
                  // The uploaded PKCS12 file is imported into agent.jks using the password from
                  // pwdInput.
                  CertGenerator.importPKCS12File(par.getAgentData().getConfigHandler().getSystemConfig().getCertPath() + "/agent.jks", "keystore-secret", sessiontmp + "/" + resultStream.fileName, pwd);
						// After one second the server restarts on a separate executor, so this
						// response can be sent first. Errors during the restart are dropped here,
						// while the same step in /generateCert reports them to ErrorHandler.
						Executors.newSingleThreadExecutor().submit(new Thread() {
		
		                  @Override
		                  public void run() {
		                      try {
		                      		Thread.sleep(1000);
		                      		AgentBackendService.getInstance().restartServer();
		                      } catch (Exception e) {
		                     	 	;
		                      }
		                  }
		
		              });
                  resultStream.success=true;
               } catch (Exception e) {
                  myCollector.handleException(e);
               } finally {
               	// The uploaded file is deleted in every case once the import has finished, whether
               	// it succeeded or failed.
               	if (FileUtils.exists(sessiontmp + "/" + resultStream.fileName))
                  FileUtils.delete(sessiontmp + "/" + resultStream.fileName);
               }
               break;
               // import configuration set
            case "/loadConfigset":
               resultStream = new JSONResult(req, resp);
               try {
                  resultStream.contentType = "text/html";
                  Part filePart = req.getPart("fileUpload"); // Retrieves <input type="file" name="fileUpload">
                  resultStream.fileName = Paths.get(filePart.getSubmittedFileName()).getFileName().toString();
                  FileUtils.rewrite(filePart.getInputStream(), sessiontmp + "/" + resultStream.fileName);
                  // The text returned by loadConfigExport is sent back as nestedMessage on
                  // success.
                  nestedMessage = par.getAgentData().getConfigHandler().loadConfigExport(sessiontmp, sessiontmp + "/" + resultStream.fileName);
               } catch (Exception e) {
                  myCollector.handleException(e);
               }
               break;
               // import Branding set
            case "/loadBrandingset":
               resultStream = new JSONResult(req, resp);
               try {
                  resultStream.contentType = "text/html";
                  Part filePart = req.getPart("fileUpload"); // Retrieves <input type="file" name="fileUpload">
                  resultStream.fileName = Paths.get(filePart.getSubmittedFileName()).getFileName().toString();
                  FileUtils.rewrite(filePart.getInputStream(), sessiontmp + "/" + resultStream.fileName);
                  // Branding uploads are copied into the scratch folder and passed, together with
                  // that folder, to loadBrandingSet.
                  par.getAgentData().getConfigHandler().loadBrandingSet(sessiontmp, sessiontmp + "/" + resultStream.fileName);
               } catch (Exception e) {
                  myCollector.handleException(e);
               }
               break;
               // load templates
            case "/loadTemplates":
               resultStream = new JSONResult(req, resp);
               try {
                  resultStream.contentType = "text/html";
                  Part filePart = req.getPart("fileUpload"); // Retrieves <input type="file" name="fileUpload">
                  resultStream.fileName = Paths.get(filePart.getSubmittedFileName()).getFileName().toString();
                  FileUtils.rewrite(filePart.getInputStream(), sessiontmp + "/" + resultStream.fileName);
                  par.getAgentData().getConfigHandler().loadTemplates(sessiontmp, sessiontmp + "/" + resultStream.fileName);
               } catch (Exception e) {
                  myCollector.handleException(e);
               }
               break;
               // load update
            case "/loadUpdate":
               resultStream = new JSONResult(req, resp);
               try {
                  resultStream.contentType = "text/html";
                  // Update packages are written to the system temp path, not the session scratch
                  // folder, because checkUpdate reads them from there.
                  String temp = par.getAgentData().getConfigHandler().getSystemConfig().getTempPath();
                  Part filePart = req.getPart("fileUpload"); // Retrieves <input type="file" name="fileUpload">
                  resultStream.fileName = Paths.get(filePart.getSubmittedFileName()).getFileName().toString();
                  FileUtils.rewrite(filePart.getInputStream(), temp + "/" + resultStream.fileName);
                  String type = "agent";
                  // The extension picks the package type: a name ending in "jup" means jre, one
                  // ending in "aup" means agent, and any other name is refused as an invalid
                  // update package.
                  if (resultStream.fileName.endsWith("jup"))
                  	type = "jre";
                  else if (resultStream.fileName.endsWith("aup"))
                  	type = "agent";
                  else
                    throw new Exception(ThreadLocalizer.getRestLocalizer().invalidUpdatePackage);
                  
                  // checkUpdate is also given the license's support-until value. A null result
                  // means no restart and still a success response; a result starts a thread that
                  // stops the server with the update's path, version, build and type after one
                  // second.
                  final UpdateInfo updateInfo = new SystemUpdater().checkUpdate(temp, temp + "/" + resultStream.fileName, par.getAgentData().getLicenseHandler().getSupportUntil(), type);
                  if (updateInfo != null) {
                      new Thread("Shutdown"){
                          @Override
                          public void run(){
                              try {
                                  Thread.sleep(1000);
                                  AgentBackendService.getInstance().stopServer(updateInfo.updatePath, updateInfo.updateVersion, updateInfo.updateBuild, updateInfo.updateType);
                              }catch (Exception eh){
                                 ErrorHandler.handleException(eh);
                              }
                          }
                      }.start();

                  }
               } catch (Exception e) {
               	myCollector.handleException(e);
               }
               break;
               // load whole Data store
            case "/loadDataExport":
               resultStream = new JSONResult(req, resp);
               try {
                  resultStream.contentType = "text/html";
                  Part filePart = req.getPart("fileUpload"); // Retrieves <input type="file" name="fileUpload">
                  resultStream.fileName = Paths.get(filePart.getSubmittedFileName()).getFileName().toString();
                  FileUtils.rewrite(filePart.getInputStream(), sessiontmp + "/" + resultStream.fileName);
                  // After the data export is loaded, the server is stopped after one second with
                  // "restartservice" in all four update fields.
                  par.getAgentData().getConfigHandler().loadDataExport(sessiontmp, sessiontmp + "/" + resultStream.fileName);
                  new Thread("Shutdown"){
                    @Override
                    public void run(){
                        try {
                            Thread.sleep(1000);
                            AgentBackendService.getInstance().stopServer("restartservice", "restartservice", "restartservice", "restartservice");
                        }catch (Exception eh){
                           ErrorHandler.handleException(eh);
                        }
                    }
                  }.start();

               } catch (Exception e) {
               	myCollector.handleException(e);
               }
               break;
   			case "/importIpRangeList":
   				resultStream = new JSONResult(req, resp);
               try {
               	resultStream.contentType = "text/html";
               	Part filePart = req.getPart("fileUpload");
               	resultStream.fileName = Paths.get(filePart.getSubmittedFileName()).getFileName().toString();
               	// The uploaded stream is passed straight to the importer without a temporary copy,
               	// and the resulting ScanResult is returned in data.
               	ScanResult result = par.getAgentData().getConfigHandler().importIpRangeList(filePart.getInputStream(),resultStream.fileName,par.getParameter("groupId"));
               	resultStream.data.add(result);
					} catch (Exception e) {
						myCollector.handleException(e);
					}
					break;
            default:
               try {
                  throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, pathInfo));
               } catch (Exception e) {
                  myCollector.handleException(e, false);
               }
               break;
         }
      if (myCollector.hasError()) {
         // use new datastream for errors that no not overwrite messages with
         // entries from previous stream
         JSONResult resultError = new JSONResult(req, resp);
         resultError.success = false;
         resultError.message = myCollector.lastMessage;
         resultError.nestedMessage = myCollector.lastError.getNestedMessage();
         // The uploaded file name is copied into the error response, if a result was created, so
         // the client can tell which upload failed.
         if (resultStream != null)
            resultError.fileName = resultStream.fileName;
         resultError.setData(myCollector.getErrors());
         try {
            resultError.stream2Json();
         } catch (Exception e) {
            myCollector.handleException(e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, myCollector.lastMessage);
         }
      } else {
         try {
            resultStream.success = true;
            // Success carries the fixed "success" message and the nestedMessage gathered by the
            // case, which is empty except for /loadConfigset.
            resultStream.message = responseMessage;
            resultStream.nestedMessage = nestedMessage;
            resultStream.stream2Json();
         } catch (Exception e) {
            myCollector.handleException(e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, myCollector.lastMessage);
         }
      }
      // As in doPut and doDelete, the store handler is cleared after the response, and failures,
      // including a null par, are ignored.
      try {
      	par.getAgentData().clearStoreHandler();
	   } catch (Exception e) {/*do nothing*/}
	}
}
