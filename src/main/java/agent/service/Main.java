/*
 * Starts and stops the agent service process. main hands a first argument of "stop" to stop and
 * anything else to start. start runs a fixed startup sequence on the calling thread: runtime
 * version data, argument flags, configuration and logging, startup fixes, licensing, database
 * recovery and opening, SNMP, backend server, scheduler and message queues. Most required steps
 * end the process with exit code 1 when they fail. The thread then blocks on the backend service
 * until it stops running, tears the components down and may launch an update or a restart. The
 * static stopCalled flag is shared by stop, the shutdown hook and the end of start, and decides
 * who calls System.exit.
 */
package agent.service;

import components.agent.amq.AmqManager;
import components.agent.backend.AgentBackendService;
import components.agent.handler.AgentHandlers;
import components.agent.handler.ConfigHandler;
import components.agent.handler.DefinitionHandler;
import components.agent.handler.StoreHandler;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.agent.manager.QueueManager;
import components.agent.manager.ScheduleManager;
import components.agent.store.AgentStore;
import components.agent.store.FixLevel;
import components.agent.update.SystemUpdater;
import components.agent.widget.WidgetMessageQueue;
import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.exceptions.SchemaUpdateException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.configuration.DatabaseConfig;
import components.common.configuration.UpdateTestMode;
import components.common.log.MyLogManager;
import components.common.objectchanges.ObjectChangesList;
import components.common.rabbitmq.AmqConfig;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.common.store.DbEngineTypes;
import components.core.configuration.AgentConfig;
import components.core.configuration.SnmpConfig;
import components.core.contacts.Customer;
import components.core.device.alerts.AlertSetFixes;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.NetworkManager;
import components.core.snmp.SnmpCore;
import components.core.update.BaseSystemUpdater;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;

/**
 * Holds only static members, so its state lives once per JVM. agentId is filled during start and
 * then used to look up per-agent handlers in AgentManager.
 */
public class Main
{
   /**
    * Set in start from the loaded configuration and null before that. loadRescueDb and
    * readCustomerIni read it, and both are only called after it is assigned.
    */
   public static String agentId;

   /**
    * Only an exact, case-sensitive "stop" as the first argument selects stop. An empty argument
    * list or any other first argument starts the service, and start receives all arguments for
    * flag parsing.
    */
   public static void main( String args[] )
   {
      if (args.length > 0 && "stop".equals(args[0])) stop(args);
      else start(args);
   }

   /**
    * Set by stop before it stops the server. The shutdown hook returns at once when it is true,
    * and start skips its final System.exit(0) because stop exits the JVM itself.
    */
   public static boolean stopCalled = false;

   /**
    * Asks the backend server to stop and then takes the lock on the backend service instance.
    * start holds that lock for its whole wait-and-teardown block, so when start is inside that
    * block the finished message comes only after teardown ends. A second call logs and returns
    * without exiting, because the return leaves the method before System.exit(0).
    */
   public static void stop( String args[] )
   {
      try
      {
         if (stopCalled)
         {
            LogManager.logger.getLog().info("Stopping of" + Branding.agentName + " allready requested...");
            return;
         }

         // Set before stopServer so the shutdown hook, which runs when this method calls
         // System.exit, returns early instead of stopping the server a second time.
         stopCalled = true;
         LogManager.logger.getLog().info("Stopping " + Branding.agentName + "...");

         AgentBackendService.getInstance().stopServer();
         // Blocks while start is inside its synchronized teardown block. Without this, the
         // System.exit below could end the JVM halfway through teardown.
         synchronized (AgentBackendService.getInstance())
         {
            LogManager.logger.getLog().info(Branding.agentName + " Stop finished");
         }
      }
      catch (Exception ex)
      {
         LogManager.logger.getLog().log(Level.SEVERE, "Error when stopping " + Branding.agentName + ": " + ex.getMessage(), ex);
         // System.exit does not return, so a failed stop ends with code 1 and never reaches the
         // exit(0) below.
         System.exit(1);
      }
      System.exit(0);
   }

   /**
    * Registers the packages whose version data the shared RuntimeUtils instance tracks, adds the
    * Java package, and returns that same instance. A missing or unreadable version.nfo makes this
    * method throw, and start catches that exception.
    */
   public static RuntimeUtils setupRTL() throws Exception
   {
      RuntimeUtils runntimeLevel = RuntimeUtils.getInstance();
      runntimeLevel.addPackage("agent.service");
      runntimeLevel.addPackage("agent.gui");
      runntimeLevel.addPackage("components.agent");
      runntimeLevel.addPackage("components.snmp");
      runntimeLevel.addJavaPackage();
      // When the agent.service entry already has an implementation version, version.nfo is not
      // read and none of the fields below change.
      if (StringUtils.isNullOrEmpty((runntimeLevel.getPackage("agent.service").implementationVersion)))
      {
         Properties prop = new Properties();
         // The relative name is resolved against the process working directory, the same directory
         // start later uses as the configuration root.
         FileInputStream input = new FileInputStream("version.nfo");
         prop.load(input);
         // The properties map onto package fields. The agent version becomes the implementation
         // version. The release date goes into specificationVersion, which start parses with the
         // pattern dd.MM.yyyy. The build number goes into specificationVendor, which start logs as
         // Build.
         runntimeLevel.getPackage("agent.service").implementationVersion = prop.getProperty("version.agent");
         runntimeLevel.getPackage("agent.service").specificationVersion = prop.getProperty("release.date");
         runntimeLevel.getPackage("agent.service").specificationTitle = "simpleclicks";
         runntimeLevel.getPackage("agent.gui").implementationVersion = prop.getProperty("version.gui");
         runntimeLevel.getPackage("components.agent").implementationVersion = prop.getProperty("version.components");
         runntimeLevel.getPackage("components.snmp").implementationVersion = prop.getProperty("version.snmp");
         runntimeLevel.getPackage("agent.service").specificationVendor = prop.getProperty("version.agentbuildno");
         input.close();
      }

      return runntimeLevel;
   }

   public static void initUpdateTest_old( IConfigHandler configHandler )
   {
      if (StringUtils.isNullOrEmpty(configHandler.getUpdateConfig().getTestMode())) return;

      int updateIntervall = Integer.parseInt(configHandler.getUpdateConfig().getTestMode());
      TaskIntervalConfig intervallConf = configHandler.getSystemConfig().getUpdateCheckIntervalConfig();
      intervallConf.intervalUnit = IntervalUnitEnum.Minute.getValue();
      intervallConf.setDays(true);
      intervallConf.setHours(true);
      intervallConf.interval = updateIntervall;
      intervallConf.runMinute = 0;
      configHandler.getUpdateConfig().setAgentUpdateUrl("https://localhost:8443/update/agent");
      configHandler.getUpdateConfig().setModelUpdateUrl("https://localhost:8443/update/model");
      configHandler.getUpdateConfig().setKeyUpdateUrl("https://localhost:8443/update/key");
      configHandler.getUpdateConfig().setJREUpdateUrl("https://localhost:8443/update/jre");

      LogManager.logger.getLog().warning("!!!!!!!!!!!!!!!!!!! Entering Update testmode: " + configHandler.getUpdateConfig().getTestMode());
   }

   /**
    * Creates the update test mode object and loads it from the configuration directory. When load
    * returns true, the update check schedule and the four update URLs in the update config are
    * replaced by the test settings. When it returns false, BaseSystemUpdater.updateTest is reset
    * to null. An exception from load goes to ErrorHandler and leaves the freshly created, unloaded
    * object assigned.
    */
   public static void initUpdateTest( IConfigHandler configHandler )
   {
      BaseSystemUpdater.updateTest = new UpdateTestMode();
      try
      {
         if (BaseSystemUpdater.updateTest.load(configHandler.getSystemConfig().getConfigPath()) == true)
         {
            // Sets the interval unit to minutes, enables the days and hours flags and sets
            // runMinute to 0. The interval becomes the test value, so a test interval of 5 sets
            // interval to 5 with unit Minute.
            TaskIntervalConfig intervallConf = configHandler.getSystemConfig().getUpdateCheckIntervalConfig();
            intervallConf.intervalUnit = IntervalUnitEnum.Minute.getValue();
            intervallConf.setDays(true);
            intervallConf.setHours(true);
            intervallConf.interval = BaseSystemUpdater.updateTest.getUpdateIntervall();
            intervallConf.runMinute = 0;
            configHandler.getUpdateConfig().setAgentUpdateUrl(BaseSystemUpdater.updateTest.getAgentUpdateUrl());
            configHandler.getUpdateConfig().setModelUpdateUrl(BaseSystemUpdater.updateTest.getModelUpdateUrl());
            configHandler.getUpdateConfig().setKeyUpdateUrl(BaseSystemUpdater.updateTest.getKeyUpdateUrl());
            configHandler.getUpdateConfig().setJREUpdateUrl(BaseSystemUpdater.updateTest.getJREUpdateUrl());

            // The banner and the test settings are logged as warnings so test mode stands out in
            // the log.
            LogManager.logger.getLog().warning("!!!!!!!!!!!!!!!!!!! Entering Update testmode: " + BaseSystemUpdater.updateTest.getUpdateIntervall());

            LogManager.logger.getLog().warning(BaseSystemUpdater.updateTest.toString());
            LogManager.logger.getLog().warning("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
         }
         else BaseSystemUpdater.updateTest = null;
      }
      catch (Exception ex)
      {
         ErrorHandler.handleException(ex);
      }
   }

   /**
    * Logs every cipher suite of the default SSL socket factory in alphabetical order. All
    * supported suites are first entered as false, then each default suite is entered as true,
    * which overwrites its earlier entry.
    */
   public static void logCiphers()
   {
      SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();

      Map<String, Boolean> cs = new TreeMap<String, Boolean>();
      String[] sc = f.getSupportedCipherSuites();
      for (String ci : sc)
         cs.put(ci, false);
      sc = f.getDefaultCipherSuites();
      for (String ci : sc)
         cs.put(ci, true);

      LogManager.logger.getLog().info("CipherSuites (* default):");
      for (Map.Entry<String, Boolean> ci : cs.entrySet())
         LogManager.logger.getLog().info(String.format("   %-5s%s", (ci.getValue()) ? '*' : ' ', ci.getKey()));
   }

   /**
    * Runs the whole startup sequence and then blocks until the backend service stops, so it only
    * returns after teardown. Later steps use singletons set up by earlier ones: LogManager.logger,
    * AgentManager, NetworkManager, QueueManager and ScheduleManager. The order of the steps must
    * therefore be kept.
    */
   public static void start( String args[] )
   {
      // Runs first so the system properties and the shutdown hook are in place before any
      // networking, logging or SSL code runs.
      init();

      IConfigHandler configHandler = null;
      IAgentHandlers agentHandlers = null;
      RuntimeUtils runntimeLevel = null;
      Date releaseDate = null;
      // Flags collected from the arguments. Compaction and defragmentation can also be switched on
      // later from the size of the embedded database file.
      boolean runCompact_prior = false;
      boolean runDefrag_prior = false;
      boolean runCiphers_prior = false;
      boolean runAgentOnly = false;
      try
      {
         // A missing or unparsable release date leaves releaseDate null, and the version log line
         // then prints it as null.
         runntimeLevel = setupRTL();
         if (!StringUtils.isNullOrEmpty(runntimeLevel.getPackage("agent.service").specificationVersion))
            releaseDate = new SimpleDateFormat("dd.MM.yyyy").parse(runntimeLevel.getPackage("agent.service").specificationVersion);
      }
      catch (Exception ex)
      {
      }

      // Each argument is compared exactly. Unknown arguments are ignored and repeats change
      // nothing. -nologin and -branding act on the backend login straight away, before the
      // configuration loads; the other flags are only recorded here.
      for (String argument : args)
      {
         if (argument.equals("-nologin")) AgentBackendService.getInstance().backendLogin.setNoLogin(true);
         if (argument.equals("-branding")) AgentBackendService.getInstance().backendLogin.setAllowBranding(true);
         if (argument.equals("-compact")) runCompact_prior = true;
         if (argument.equals("-defrag")) runDefrag_prior = true;
         if (argument.equals("-ciphers")) runCiphers_prior = true;
         if (argument.equals("-thinAgentService987654321")) runAgentOnly = true;
      }

      // load configuration and connect to database and components
      try
      {
         // The configuration is rooted at the process working directory. An exception from these
         // two calls bypasses the inner handler and reaches the outer catch, which can only print
         // to stdout.
         configHandler = ConfigHandler.getNewInstance(Paths.get("").toAbsolutePath().toString(), null);

         ConfigManager.setCurrentConfig(configHandler);

         try
         {
            // initialize the logging system
            LogManager.logger = new LogHandler(configHandler.getSystemConfig());
            // ErrorHandler gets the same log handler, so exceptions passed to
            // ErrorHandler.handleException from here on go to the agent log handler.
            ErrorHandler.logger = LogManager.logger;

            // create agent handler
            AgentManager.initInstance(false, false);
            // Creates the agent's handler set with the agent id from the configuration and
            // registers it in AgentManager. The config handler is attached before init and
            // loadConfig run on it.
            agentHandlers = AgentManager.getInstance().addAgent(new AgentHandlers(configHandler.getAgentId()));
            agentHandlers.setConfigHandler(configHandler);

            configHandler.init();
            //initialize Agent Configuration from File
            configHandler.loadConfig();

            try
            {
               //init TasksRunned to catch failures
               configHandler.getTasksRunned().updateStartupTryTime();
               // The startup attempt time is saved to disk immediately, so it is recorded even if
               // a later step exits the process. updateStartupTime near the end records a
               // completed start.
               configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
            }
            catch (Exception ex)
            {
               ErrorHandler.handleException(ex);
            }

            //empty temp directory
            configHandler.cleanTemp();
            //restore current branding
            configHandler.restoreBrandingSet();

            // A blank SNMP implementation defaults to "v1". A non-empty implementation on
            // RuntimeUtils then overrides the configured one, and only that override is saved. For
            // example, a configured "v1" with a runtime value "v3" saves "v3".
            if (StringUtils.isNullOrEmpty(configHandler.getSnmpConfig().getSnmpImplementation()))
               configHandler.getSnmpConfig().setSnmpImplementation("v1");

            if (!StringUtils.isNullOrEmpty(RuntimeUtils.getInstance().snmpImplementation) &&
                !configHandler.getSnmpConfig().getSnmpImplementation().equals(RuntimeUtils.getInstance().snmpImplementation))
            {
               configHandler.getSnmpConfig().setSnmpImplementation(RuntimeUtils.getInstance().snmpImplementation);
               configHandler.getSnmpConfig().save(configHandler.getSystemConfig().getConfigPath(), true, true);
            }

            agentId = configHandler.getAgentId();

            // These are three independent checks, not an else-if chain, so every check that is
            // true runs its own search for update files matching the .aup name pattern.
            if (runntimeLevel.isRaspberry())
            {
               new SystemUpdater().runHomeAgentUpdate(agentHandlers, "/home/admin", "SimpleClicks_Agent_Update_.*\\.aup");
            }

            if (runntimeLevel.isUnix())
            {
               new SystemUpdater().runHomeAgentUpdate(agentHandlers, configHandler.getSystemConfig().getBaseDataPath(), "SimpleClicks_Agent_Update_.*\\.aup");
            }

            if (runntimeLevel.isWindows())
            {
               new SystemUpdater().runHomeAgentUpdate(agentHandlers, configHandler.getSystemConfig().getBaseDataPath(), "SimpleClicks_Agent_Update_.*\\.aup");
            }

            try
            {
               // large embedded databases get compacted or defragmented on start
               if (configHandler.getDatabaseConfig().getDbEngine() == DbEngineTypes.HSQLEmbedded.getValue())
               {
                  java.io.File dbFile = new java.io.File(configHandler.getDatabaseConfig().getStoreConfig().path + "\\hsql\\db.data");
                  if (dbFile.exists())
                  {
                     if ((dbFile.length() / 1024 / 1024) > 2048)
                        runCompact_prior = true;
                     else if ((dbFile.length() / 1024 / 1024) > 1024)
                        runDefrag_prior = true;
                  }
               }
            }
            catch (Exception ex)
            {

            }
         }
         catch (Exception ex)
         {
            // Any failure from the logger setup through the platform update searches ends the
            // process with exit code 1.
            ErrorHandler.handleException(ex);
            LogManager.logger.getLog().severe("Unable to load " + Branding.agentName + " configuration. " + Branding.agentName + " will exit now!");
            System.exit(1);
         }

         // run the startup Fixes
         try
         {
            // All startup fixes share one try block, so the first one that throws skips the rest
            // of the list. Startup then continues with only a warning.
            StartupFixes.init(configHandler);
            StartupFixes.fixProxySettings(configHandler);
            StartupFixes.fixSnmpSettings(configHandler);
            StartupFixes.fixEventSettings(configHandler);
            StartupFixes.fixSyncSettings(configHandler);
            StartupFixes.fixSystemConfig(configHandler);
            StartupFixes.fixBackupUNCPath(configHandler);
            StartupFixes.fixThresholdSettings(configHandler);
            StartupFixes.fixIntervalSettings(configHandler);
         }
         catch (Exception ex)
         {
            ErrorHandler.handleException(ex);
            LogManager.logger.getLog().warning("Unable to implement " + Branding.agentName + " StartupFixes.");
         }

         initUpdateTest(configHandler);

         // The thin agent service argument only takes effect here, once the agent configuration
         // exists, by marking the thin agent service as booked.
         if (runAgentOnly) configHandler.getAgentConfig().setThinAgentServiceBooked(true);
      }
      catch (Exception ex)
      {
         // The logger may not exist when this catch is reached, so the message goes to stdout.
         System.out.println("Unable to load " + Branding.agentName + " configuration. " + Branding.agentName + " will exit now!");
         System.exit(1);
      }

      // A false result ends the process with code 1 before templates, definitions or the database
      // are touched.
      if (!configHandler.getSystemConfig().initDirectories())
      {
         LogManager.logger.getLog().severe("Unable to init " + Branding.agentName + " filesystem. " + Branding.agentName + " will exit now!");
         System.exit(1);
      }

      try
      {
         //restore custom templates
         configHandler.restoreCustomTpls();
      }
      catch (Exception ex)
      {
         ErrorHandler.handleException(ex);
         LogManager.logger.getLog().warning("Unable to restore " + Branding.agentName + " Custom Templates.");
      }

      try
      {
         //run the DefinitionFixes
         StartupFixes.fixDefinitions(configHandler);
      }
      catch (Exception ex)
      {
         ErrorHandler.handleException(ex);
         LogManager.logger.getLog().warning("Unable to fix " + Branding.agentName + " Device Definitions.");
      }

      // log Agent & Java version
      try
      {
         // The version and runtime lines go to both the main log and the performance log.
         LogManager.logger.getLog().info("Starting " + Branding.agentName + " Version: " + runntimeLevel.getPackage("agent.service").implementationVersion + " Build: " + runntimeLevel.getPackage("agent.service").specificationVendor + " Release Date: " + releaseDate);
         LogManager.logger.getLog().info("Java Runtime: " + runntimeLevel.javaVendor + " Version: " + runntimeLevel.javaVersion + " Home: " + runntimeLevel.javaHome);

         LogManager.logger.getLogPerformance().info("Starting " + Branding.agentName + " Version: " + runntimeLevel.getPackage("agent.service").implementationVersion + " Build: " + runntimeLevel.getPackage("agent.service").specificationVendor + " Release Date: " + releaseDate);
         LogManager.logger.getLogPerformance().info("Java Runtime: " + runntimeLevel.javaVendor + " Version: " + runntimeLevel.javaVersion + " Home: " + runntimeLevel.javaHome);

         RuntimeUtils.getInstance().logMemoryStats(LogManager.logger.getLogPerformance());

         // Cipher suites are logged only when -ciphers was passed.
         if (runCiphers_prior) logCiphers();

         String fileEnc = System.getProperty("file.encoding");
         // Logs three views of the default encoding side by side: the file.encoding property, the
         // charset an InputStreamReader picks when none is given, and Charset.defaultCharset().
         LogManager.logger.getLog().info("JVM defaultCharacterEncoding by property: " + fileEnc + " defaultCharacterEncoding by code: " + getDefaultCharEncoding() + " defaultCharacterEncoding by charSet: " + Charset.defaultCharset() );
      }
      catch (Exception ex)
      {
      }

      // initialize the stderr logging system
      LogManager.logger.initLogStdErr();

      // stderr logging is always set up. The sync and auth logs are set up only when their
      // features are enabled in the configuration.
      if (configHandler.getSyncConfig().isSyncEnabled())
         // initialize the sync logging system
         LogManager.logger.initLogSync();


      // initliaze the auth logger
      if (configHandler.getSystemConfig().isEnableAuthLog())
         LogManager.logger.initLogAuth();

      try
      {
         // applay template fixes
         StartupFixes.fixTemplates();
      }
      catch (Exception ex)
      {
         ErrorHandler.handleException(ex);
      }

      // The network manager is required; its failure ends the process with code 1.
      try
      {
         // initialize the network manager
         NetworkManager.initInstance();
      }
      catch (Exception ex)
      {
         ErrorHandler.handleException(ex);
         LogManager.logger.getLog().severe("Unable init Network Manager. " + Branding.agentName + " will exit now!");
         System.exit(1);
      }

      try
      {
         // load the agent license
         agentHandlers.initLicenseHandler();
         // A demo license with arguments 60 and 1000 is added in two cases. The first is when no
         // licenses are configured and the agent config is not marked invalid. The second is when
         // the development GUI is enabled and the current license is an invalid one of type demo,
         // compared case-insensitively.
         if (configHandler.getAgentConfig().getLicenses().size() == 0 && !configHandler.getAgentConfig().isInvalid())
            agentHandlers.getLicenseHandler().addDemoLicense(60, 1000);

         else if ((RuntimeUtils.getInstance().useDevGUI) && (!AgentManager.getInstance().getLicenseHandler(agentId).getLicenseInfo().isLicenseValid()) && (AgentManager.getInstance().getLicenseHandler(agentId).getLicenseInfo().getLicenseType().equalsIgnoreCase("demo")))
            agentHandlers.getLicenseHandler().addDemoLicense(60, 1000);


         // A null support date is logged as no valid support.
         Date supportDate = agentHandlers.getLicenseHandler().getSupportUntil();
         if (agentHandlers.getLicenseHandler().getSupportUntil() != null)
         {
            LogManager.logger.getLog().info(Branding.agentName + " Support valid Until: " + supportDate);
         }
         else
         {
            LogManager.logger.getLog().info(Branding.agentName + " has no valid support.");
         }
      }
      catch (Exception ex)
      {
         ErrorHandler.handleException(ex);
         LogManager.logger.getLog().severe("Unable init Agent Licenses. " + Branding.agentName + " will exit now!");
         System.exit(1);
      }

      // start the host service
      NetworkManager.getInstance().startHostService();

      // check Database for Failure state and activate rescue mode
      String rescuePath = configHandler.getSystemConfig().getBaseDataPath() + "/dbRescue";
      // This block runs only when the last run recorded a database failure and a dbRescue
      // directory exists under the base data path. The failure state is cleared and saved first,
      // then loadRescueDb copies the rescue database into the main store. The finally block
      // deletes the rescue directory whether or not it was used; IOException from that delete is
      // ignored.
      try
      {
         try
         {
            if ((configHandler.getTasksRunned().isDbFail()) && (FileUtils.exists(rescuePath)))
            {
               // reset the database Fail state before loading the rescue database
               try
               {
                  configHandler.getTasksRunned().setDbFail(false);
                  configHandler.getTasksRunned().setDbFailType(0);
                  configHandler.getTasksRunned().setDbFailError("");
                  configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
               }
               catch (Exception ex)
               {
                  ErrorHandler.handleException(ex);
               }

               loadRescueDb(configHandler, rescuePath);
            }
         }
         catch (Exception ex)
         {
            ErrorHandler.handleException(ex);
         }
      }
      finally
      {
         try
         {
            if (FileUtils.exists(rescuePath))
               PathUtils.delete(rescuePath, true);
         }
         catch (IOException ex)
         {
         }
      }

      // reset the database Fail state
      try
      {
         // The failure state is cleared on every start before the store opens. The catches below
         // set it again with a type code when opening or checking the database fails, so the saved
         // state describes only this start.
         configHandler.getTasksRunned().setDbFail(false);
         configHandler.getTasksRunned().setDbFailType(0);
         configHandler.getTasksRunned().setDbFailError("");
         configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
      }
      catch (Exception ex)
      {
         ErrorHandler.handleException(ex);
      }

      try
      {
         // Compaction and defragmentation are switched on only for this initStoreHandler call and
         // switched off right after it. The later re-initialisations after the script runs
         // therefore do not repeat them.
         if (runCompact_prior)
            agentHandlers.getConfigHandler().getDatabaseConfig().setCompactOnStart(true);
         if (runDefrag_prior)
            agentHandlers.getConfigHandler().getDatabaseConfig().setDefragOnStart(true);

         // create the store handler
         IStoreHandler rescueStoreHandler = agentHandlers.initStoreHandler();

         if (runCompact_prior)
            agentHandlers.getConfigHandler().getDatabaseConfig().setCompactOnStart(false);
         if (runDefrag_prior)
            agentHandlers.getConfigHandler().getDatabaseConfig().setDefragOnStart(false);

         try
         {
            //test store
            try
            {
               // Copies the store's version into the tasks record. When the store reports a
               // timestamp, it is logged next to the previously recorded one and then recorded;
               // lastTimeStamp is read before it is overwritten. Any exception here is ignored.
               Timestamp timeStamp = rescueStoreHandler.getStore().getDataStore().dbTimestamp;
               Timestamp lastTimeStamp = configHandler.getTasksRunned().getDbTimestamp();
               configHandler.getTasksRunned().setDbVersion(rescueStoreHandler.getStore().getDataStore().dbVersion);
               if (timeStamp != null)
               {
                  if (lastTimeStamp != null)
                  {
                     LogManager.logger.getLog().info(String.format("Database Timestamp current: %s, last: %s", timeStamp, lastTimeStamp));
                  }
                  else
                  {
                     LogManager.logger.getLog().info(String.format("Database Timestamp current: %s", timeStamp));
                  }
                  configHandler.getTasksRunned().setDbTimestamp(rescueStoreHandler.getStore().getDataStore().dbTimestamp);
               }
            }
            catch (Exception ex)
            {
            }

            try
            {
               // When runScript returns true, the database is shut down, the handler closed and a
               // new handler created, so later steps work on a freshly opened store. agentOnce.sql
               // runs before agentScript.sql, and a failure in either only logs and continues.
               if (rescueStoreHandler.getStore().runScript(configHandler.getDatabaseConfig().getStoreConfig().ddlPath + "/agentOnce.sql"))
               {
                  rescueStoreHandler.getStore().getDataStore().shutdownDb();
                  rescueStoreHandler.close();
                  rescueStoreHandler = agentHandlers.initStoreHandler();
               }
            }
            catch (Exception ex)
            {
               LogManager.logger.getLog().severe("Unable to run runOnce script on Database for Agent: " + agentId);
            }

            //execute any script updates if packaged
            try
            {
               if (rescueStoreHandler.getStore().runScript(configHandler.getDatabaseConfig().getStoreConfig().ddlPath + "/agentScript.sql"))
               {
                  rescueStoreHandler.getStore().getDataStore().shutdownDb();
                  rescueStoreHandler.close();
                  rescueStoreHandler = agentHandlers.initStoreHandler();
               }
            }
            catch (Exception ex)
            {
               LogManager.logger.getLog().severe("Unable to Run injected scripts on Database for Agent: " + agentId);
            }

            //remove once depending scripts data
            clearScript(configHandler.getDatabaseConfig().getStoreConfig().ddlPath + "/agentOnce.sql");


            try
            {
               // QueueManager must exist before initHandlers, which receives its instance. Its
               // failure records fail type 0 and exits.
               QueueManager.initInstance();
            }
            catch (Exception ex)
            {
               LogManager.logger.getLog().severe("Unable to initialize QueueManager. " + Branding.agentName + " will exit now!");
               rescueStoreHandler = null;
               try
               {
                  // save the database Fail state
                  configHandler.getTasksRunned().setDbFail(true);
                  configHandler.getTasksRunned().setDbFailType(0);
                  configHandler.getTasksRunned().setDbFailError(ex.getMessage());
                  configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
               }
               catch (Exception ex2)
               {
                  ErrorHandler.handleException(ex2);
               }

               System.exit(1);
            }

            //avoid persisting in older database during fixlevel fixes
            if (rescueStoreHandler.getStore().getFixLevel() < 13) rescueStoreHandler.getStore().assignParts = false;
            // create the start handler
            agentHandlers.initHandlers(true, true, QueueManager.getInstance());
            rescueStoreHandler.getStore().assignParts = true;

            // Exceptions from the alert set fixes and from building alert filters and locations
            // are ignored, so startup continues.
            try
            {
               AlertSetFixes.fixAlertSets(agentHandlers.getAlertHandler(), configHandler);
               AlertSetFixes.buildAlertFilters(agentHandlers.getAlertHandler(), configHandler);
               AlertSetFixes.buildAlertLocations();
            }
            catch (Exception ex)
            {
              
            }
          
         }
         catch (Exception ex)
         {
            // Failures while reading the store or setting up handlers record fail type 4 and exit.
            LogManager.logger.getLog().severe("Unable to get Device Management data from Database instance. " + Branding.agentName + " will exit now!");
            rescueStoreHandler = null;
            try
            {
               // save the database Fail state
               configHandler.getTasksRunned().setDbFail(true);
               configHandler.getTasksRunned().setDbFailType(4);
               configHandler.getTasksRunned().setDbFailError(ex.getMessage());
               configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
            }
            catch (Exception ex2)
            {
               ErrorHandler.handleException(ex2);
            }

            System.exit(1);
         }

         //update fixlevel in tasksrunned
         try
         {
            // The fix level computed by FixLevel.checkFixlevel on the current store handler is
            // stored in the tasks record. A failure records type 2 and exits.
            configHandler.getTasksRunned().setDbFixLevel(FixLevel.checkFixlevel(rescueStoreHandler));
         }
         catch (Exception ex)
         {
            ErrorHandler.handleException(ex);
            LogManager.logger.getLog().severe("Unable to Run Fixlevel on Database. " + Branding.agentName + " will exit now!");
            rescueStoreHandler = null;

            try
            {
               // save the database Fail state
               configHandler.getTasksRunned().setDbFail(true);
               configHandler.getTasksRunned().setDbFailType(2);
               configHandler.getTasksRunned().setDbFailError(ex.getMessage());
               configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
            }
            catch (Exception ex2)
            {
               ErrorHandler.handleException(ex2);
            }

            System.exit(1);
         }
      }
      catch (Exception ex)
      {
         // Reached when the store handler cannot be created or when a failure escapes the inner
         // blocks.
         LogManager.logger.getLog().severe("Unable to open/connect to " + Branding.agentName + " Database instance. Please verify Database Settings!");
         ErrorHandler.handleException(ex);
         LogManager.logger.getLog().severe(Branding.agentName + " will exit now!");
         try
         {
            // save the database Fail state
            configHandler.getTasksRunned().setDbFail(true);
            configHandler.getTasksRunned().setDbFailType(0);
            configHandler.getTasksRunned().setDbFailError(ex.getMessage());

            // The fail type comes from the exception, starting at 0. SchemaUpdateException gives
            // 3. An SQLException caused by another SQLException gives 9 when the cause's error
            // code is -451 and 1 otherwise. An SQLException caused by ClassNotFoundException gives
            // 3. An SQLException with no cause or another cause type stays 0. For example, a
            // wrapped SQLException with code -451 is saved as 9.
            if (ex instanceof SchemaUpdateException)
               configHandler.getTasksRunned().setDbFailType(3);
            else if (ex instanceof SQLException && ex.getCause() != null)
               if (ex.getCause() instanceof SQLException)
                  if (((SQLException) ex.getCause()).getErrorCode() == -451)
                     configHandler.getTasksRunned().setDbFailType(9);
                  else
                     configHandler.getTasksRunned().setDbFailType(1);
               else if (ex.getCause() instanceof ClassNotFoundException)
                  configHandler.getTasksRunned().setDbFailType(3);
            configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
         }
         catch (Exception ex2)
         {
            ErrorHandler.handleException(ex2);
         }

         System.exit(1);
      }

      // verify the device definition storage
      try
      {
         LogManager.logger.getLog().info("Validating local Device Definitions files for corruptions");

         // Validation problems with the device definition files only produce a warning.
         DefinitionHandler.validateDefinitionPath(configHandler.getSystemConfig().getDeviceDefinitionPath(), true, true, LogManager.logger.getLog());
      }
      catch (Exception ex)
      {
         ErrorHandler.handleException(ex);
         LogManager.logger.getLog().warning("Error during validation of " + Branding.agentName + " Device Definitions.");
      }

      try
      {
         // initialize the snmp engine
         LogManager.logger.getLog().info("Initializing Snmp4J Engine....");

         // The SNMP engine is required; its failure ends the process with code 1.
         SnmpCore.initInstance(true);
      }
      catch (Exception ex)
      {
         LogManager.logger.getLog().severe("Unable to initialize SnmpEngine. " + Branding.agentName + " will exit now!");
         System.exit(1);
      }

      try
      {
         // check the license key state
         new SystemUpdater().checkKeyState(agentHandlers);
      }
      catch (Exception ex)
      {
         LogManager.logger.getLog().warning("Unable to connect to SimpleClicks Update and License Services");
      }

      // With sync enabled, a backed-up SNMP config that loads is compared with the current one,
      // and the differences are persisted through the agent's store handler. When no backup loads,
      // the current SNMP config is saved instead.
      if (configHandler.getSyncConfig().isSyncEnabled())
         try
         {
            SnmpConfig oldSnmpConfig = new SnmpConfig();
            if (oldSnmpConfig.loadBak(configHandler.getSystemConfig().getConfigPath()))
            {
               ObjectChangesList changes = configHandler.getSnmpConfig().buildChangesList(oldSnmpConfig, null);
               AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);
            }
            else
               configHandler.getSnmpConfig().save(configHandler.getSystemConfig().getConfigPath(), false, true);
         }
         catch (Exception ex)
         {
            ErrorHandler.handleException(ex);
            LogManager.logger.getLog().warning("Error during Syncdata update for SnmpConfig.");
         }

      // Fix contact data
      if (StringUtils.isNullOrEmpty0(agentHandlers.getContactHandler().getClient().contactNo))
         agentHandlers.getLicenseHandler().setLicenseDealerCode();

      // The backend server is initialised and started before the scheduler. The wait loop at the
      // end of start depends on this server's isRunning flag.
      try
      {
         // prepare the backend service
         AgentBackendService.getInstance().initServer();

         AgentBackendService.getInstance().startServer();
      }
      catch (Exception ex)
      {
         ErrorHandler.handleException(ex);
         LogManager.logger.getLog().severe("Unable to start " + Branding.agentName + " GUI Services. " + Branding.agentName + " will exit now!");
         System.exit(1);
      }

      // The scheduler is created, the sidecar configset is imported, and only then is the
      // scheduler started, so imported settings are in place before it starts.
      try
      {
         // initialize the schedulemanager
         ScheduleManager.initInstance();
      }
      catch (Exception ex)
      {
         ErrorHandler.handleException(ex);
         LogManager.logger.getLog().severe("Unable to init scheduler timers. " + Branding.agentName + " will exit now!");
         System.exit(1);
      }

      // import configset sidecar file
      loadSidecarConfigset(configHandler);

      try
      {
         //start the schedulemanager
         ScheduleManager.getInstance().start();
      }
      catch (Exception ex)
      {
         ErrorHandler.handleException(ex);
         LogManager.logger.getLog().severe("Unable to start scheduler timers. " + Branding.agentName + " will exit now!");
         System.exit(1);
      }

      // A trap receiver failure is not fatal; only status trap reception is lost.
      try
      {
         NetworkManager.getInstance().startTrapReceiver();
      }
      catch (Exception ex)
      {
         ErrorHandler.handleException(ex);
         LogManager.logger.getLog().severe("Unable to start TrapReceiver. Receiving of status traps is disabled!");
      }

      // Records a completed start, alongside the start attempt time saved earlier.
      try
      {
         // save successfull start time
         configHandler.getTasksRunned().updateStartupTime();
         configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
      }
      catch (Exception ex)
      {
         ErrorHandler.handleException(ex);
      }

      // Creating, loading and starting the widget queue share one try, so a failure in loading
      // skips starting. Startup continues either way.
      try
      {
         // prepare the widget backend queuing
         WidgetMessageQueue.initInstance(agentId);
         WidgetMessageQueue.getInstance().loadMessageQueue();
         WidgetMessageQueue.getInstance().startMessageQueue();
      }
      catch (Exception ex)
      {
         ErrorHandler.handleException(ex);
         LogManager.logger.getLog().warning("Unable to Initialze Rabbit MQ SyncHandler. Handling of Queue Messages is disabled!");
      }

      try
      {  //start rabbitMQ
         // Starts the message queue consumers with the client's contact number, the agent id and a
         // new default AmqConfig. A failure only disables queue message handling.
         AmqManager.initInstance(agentHandlers.getContactHandler().getClient().contactNo, agentId, new AmqConfig());
      }
      catch (Exception ex)
      {
         ErrorHandler.handleException(ex);
         LogManager.logger.getLog().warning("Unable to Initialze Rabbit MQ Consumers. Handling of Queue Messages is disabled!");
      }

      LogManager.logger.getLog().info(Branding.agentName + " is \"up and ready!\"");

      // The lock on the backend service instance is held through the wait loop and the whole
      // teardown. stop and the shutdown hook synchronise on the same object, so they finish only
      // after this block ends. joinServer is called again while isRunning stays true, including
      // after an interrupt.
      synchronized (AgentBackendService.getInstance())
      {
         // Wait for service running state end
         while (AgentBackendService.getInstance().isRunning)
            try
            {
               AgentBackendService.getInstance().joinServer();
            }
            catch (InterruptedException ex)
            {
               ErrorHandler.handleException(ex);
            }

         // The scheduler is stopped and its tasks cleared before the trap receiver, host service
         // and widget queue are stopped.
         try
         {
            ScheduleManager.getInstance().stop(false);
            ScheduleManager.getInstance().clearTasks();
         }
         catch (Exception ex)
         {
            ErrorHandler.handleException(ex);
         }

         NetworkManager.getInstance().stopTrapReceiver();
         NetworkManager.getInstance().stopHostService();
         WidgetMessageQueue.getInstance().stopMessageQueue();

         LogManager.logger.getLog().info(Branding.agentName + " has stopped.");

         // A requested restart takes priority over a pending update. With runUpdate non-empty and
         // no restart, updateType "agent" runs the agent updater and "jre" runs the JRE updater;
         // any other type does nothing. Both the update and the restart use the working directory
         // as the install path.
         if (!StringUtils.isNullOrEmpty(AgentBackendService.getInstance().runUpdate) && !AgentBackendService.getInstance().restartService)
            switch (AgentBackendService.getInstance().updateType)
            {
               case "agent":
                  try
                  {
                     LogManager.logger.getLog().info(Branding.agentName + " update to Version: " + AgentBackendService.getInstance().updateVersion + " Build: " + AgentBackendService.getInstance().updateBuild + " requested.");
                     new SystemUpdater().runUpdate(Paths.get("").toAbsolutePath().toString(), AgentBackendService.getInstance().runUpdate);
                  }
                  catch (Exception ex)
                  {
                     ErrorHandler.handleException(ex);
                  }
                  break;
               case "jre":
                  try
                  {
                     LogManager.logger.getLog().info("JRE update to Version: " + AgentBackendService.getInstance().updateVersion + " requested.");
                     new SystemUpdater().runJREUpdate(Paths.get("").toAbsolutePath().toString(), AgentBackendService.getInstance().runUpdate);
                  }
                  catch (Exception ex)
                  {
                     ErrorHandler.handleException(ex);
                  }
                  break;
               default:
                  break;
            }
         else if (AgentBackendService.getInstance().restartService)
            try
            {
               LogManager.logger.getLog().info(Branding.agentName + " Service restart requested.");
               new SystemUpdater().runRestart(Paths.get("").toAbsolutePath().toString(), "restartservice");
            }
            catch (Exception ex)
            {
               ErrorHandler.handleException(ex);
            }

         // The stop time is recorded after any update or restart has been launched.
         try
         {
            // save successfull stop time
            configHandler.getTasksRunned().updateStopTime();
            configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true, true);
         }
         catch (Exception ex)
         {
            ErrorHandler.handleException(ex);
         }

         System.out.println(Branding.agentName + " has finally stopped.");
      }


      // When stop started the shutdown, stop itself exits once it gets the lock, so start returns
      // here without calling exit.
      if (!stopCalled) System.exit(0);
   }

   /**
    * Does nothing when the file does not exist.
    */
   private static void clearScript( String scriptFile ) throws Exception
   {
      File cur = new File(scriptFile);
      if (cur.exists()) cur.delete();
   }


   /**
    * Returns the name of the charset an InputStreamReader uses when none is given. The single byte
    * in the stream is never read; only the reader's encoding matters.
    */
   private static String getDefaultCharEncoding()
   {
      byte[] bytes = {'w'};
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
      InputStreamReader reader = new InputStreamReader(stream);
      return reader.getEncoding();
   }

   /**
    * Sets JVM-wide system properties and registers the shutdown hook. It must run before the code
    * that reads these properties is first used.
    */
   public static void init()
   {
      // disable DNS caching
      System.setProperty("networkaddress.cache.ttl", "0");
      System.setProperty("networkaddress.cache.negative.ttl ", "0");

      // java.util.logging reads this property when its LogManager is first initialised, so it only
      // takes effect if no logger has been created before this line.
      System.setProperty("java.util.logging.manager", MyLogManager.class.getName());
      // Disable JNA Debug Logging
      System.setProperty("jna.debug_load", "false");
      System.setProperty("jna.debug_load.jna", "false");

      System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
      System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

      // attach shutdown handler to catch terminating signal
      attachShutDownHook();
   }

   /**
    * Registers a JVM shutdown hook for shutdowns that do not go through stop. If the backend is
    * started or running, the hook stops it, then waits for the lock on the backend service. start
    * holds that lock during its teardown, so the hook finishes only after teardown. It returns at
    * once when stop already ran and swallows all exceptions.
    */
   public static void attachShutDownHook()
   {
      Runtime.getRuntime().addShutdownHook(new Thread()
      {
         @Override
         public void run()
         {
            try
            {
               if (stopCalled) return;

               if (AgentBackendService.getInstance().isStarted() || AgentBackendService.getInstance().isRunning)
               {
                  LogManager.logger.getLog().info("Shutting down " + Branding.agentName + "...");
                  AgentBackendService.getInstance().stopServer();
               }

               synchronized (AgentBackendService.getInstance())
               {
                  LogManager.logger.getLog().info(Branding.agentName + " ShutdownHook finished");
               }
            }
            catch (Exception e)
            {
            }
         }
      });
   }

   private static void decodeTempLicense()
   {
      AgentConfig agentConfig = new AgentConfig();
      try
      {
         agentConfig.load("C:\\temp", true);
         agentConfig.save("C:\\temp", false, false, false);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }

      System.exit(0);
   }

   private static void encodeTempLicense()
   {
      AgentConfig agentConfig = new AgentConfig();
      try
      {
         agentConfig.load("C:\\temp", false);
         agentConfig.save("C:\\temp", true, true, false);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }

      System.exit(0);
   }

   /**
    * Replaces the main database with the rescue copy. The database config is loaded from the
    * config path, and a store is opened on the rescue directory with the same catalog. The
    * existing store directory is renamed with a .rescued suffix, a store is opened again at the
    * original path, and the rescue contents are copied into it. Both stores are then closed and
    * the rescue directory deleted. Any exception propagates to the caller.
    */
   private static void loadRescueDb( IConfigHandler configHandler, final String rescuePath ) throws Exception
   {
      DatabaseConfig databaseConfig = new DatabaseConfig(configHandler.getSystemConfig(), Branding.agentSchemaName);

      databaseConfig.load(configHandler.getSystemConfig().getConfigPath());

      DatabaseConfig databaseRescueConfig = new DatabaseConfig(databaseConfig.getStoreConfig().catalog, rescuePath, configHandler.getSystemConfig().getDdlPath(), configHandler.getSystemConfig().getLogFilesPath());
      AgentStore agentRescueStore = new AgentStore(databaseRescueConfig.getStoreConfig(), agentId);
      agentRescueStore.openDatabase(null);

      // The rename must come after the rescue store is open and before the main store opens. The
      // main store then opens at a path that no longer holds the old files, which stay under the
      // .rescued name.
      PathUtils.rename(databaseConfig.getStoreConfig().path, databaseConfig.getStoreConfig().path + ".rescued", true);

      AgentStore agentStore = new AgentStore(databaseConfig.getStoreConfig(), agentId);
      agentStore.openDatabase(null);

      StoreHandler.copyStore(agentRescueStore, agentStore, false, null);

      agentRescueStore.closeDatabase();
      agentStore.closeDatabase();

      //delete the rescue directory
      PathUtils.delete(rescuePath, true);
   }

   /**
    * Imports configset.scp from the base data path through loadConfigExport, using the temp path.
    * A non-empty return string is logged as a warning. An empty one counts as success, and
    * customer.scu is read next. Exceptions go to AgentErrorHandler and do not stop startup.
    */
   private static void loadSidecarConfigset( IConfigHandler configHandler )
   {
      try
      {
         java.io.File conf = new java.io.File(configHandler.getSystemConfig().getBaseDataPath() + "/configset.scp");
         if (conf.exists())
         {
            LogManager.logger.getLog().info("Found Configset sidecar file: " + conf.getName());
            LogManager.logger.getLog().info("Importing Configset sidecar file: " + conf.getName());
            String ret = configHandler.loadConfigExport(configHandler.getSystemConfig().getTempPath(), conf.getAbsolutePath());
            if (!StringUtils.isNullOrEmpty(ret))
               LogManager.logger.getLog().warning("Configset sidecar import returns: " + ret);
            else
            {
               LogManager.logger.getLog().info("Configset sidecar import successfully");
               readCustomerIni(configHandler);
            }
         }
      }
      catch (Exception ex)
      {
         AgentErrorHandler.handleException(ex);
      }
   }

   /**
    * Fills the agent's customer record from customer.scu, refreshes its timestamp, persists it and
    * then deletes the file. A missing key sets the matching field to null. An exception before the
    * delete leaves the file in place and goes to AgentErrorHandler.
    */
   private static void readCustomerIni( IConfigHandler configHandler )
   {
      try
      {
         java.io.File customer = new java.io.File(configHandler.getSystemConfig().getBaseDataPath() + "/customer.scu");
         if (customer.exists())
         {
            Properties prop = new Properties();
            FileInputStream input = new FileInputStream(customer);
            prop.load(input);
            Customer cust = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
            // COMPANY, EMAIL and CONTACT map to the company, mail and name1 fields.
            cust.company = prop.getProperty("COMPANY");
            cust.mail = prop.getProperty("EMAIL");
            cust.name1 = prop.getProperty("CONTACT");
            cust.updateTimestamp();

            AgentManager.getInstance().getContactHandler(agentId).persistCustomer();

            input.close();

            FileUtils.delete(configHandler.getSystemConfig().getBaseDataPath() + "/customer.scu");
         }
      }
      catch (Exception ex)
      {
         AgentErrorHandler.handleException(ex);
      }
   }

}
