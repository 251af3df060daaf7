package components.agent.sync;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.common.objectchanges.ObjectChangesList;
import components.core.configuration.SyncConfig;
import components.core.configuration.SystemConfig;
import components.core.manager.LockManager;
import components.core.sync.SyncModes;
import java.util.regex.Pattern;

/**
 * Handles the upstream and downstream synchronisation of an agent.
 */
public class AgentSyncHandler
{
   private IStoreHandler storeHandler = null;
   private AgentSyncData syncData;
   private String agentId;
   private ObjectChangesList localChangedItems = null;
   private static Pattern agentDataPattern = Pattern.compile("agentdata.*\\.scd");
   private boolean serverSync = false;
   private boolean keepSyncArchives = false;
   private boolean cryptData = false;
   private static final int syncVersion = 2;
   private static final int forcedSyncVersion = 3;
   private static final int maxRetries = 4;
   private static String requiredServerVersion = "2.1.6";

   private static SystemConfig getSystemConfig()
   {
      return ConfigManager.getCurrentConfig().getSystemConfig();
   }

   public synchronized AgentSyncData getSyncData()
   {
      return syncData;
   }

   public synchronized void setSyncData(AgentSyncData syncData)
   {
      this.syncData = syncData;
   }

   private AgentSyncHandler()
   {
      // private constructor, only getNewInstance is allowed
   }

   public static AgentSyncHandler getNewInstance(String aAgentId)
   {
      // instantiate new AgentSyncHandler and set crypt marker if necessary
      AgentSyncHandler handler = new AgentSyncHandler();
      handler.agentId = aAgentId;
      SyncConfig syncConfig = AgentManager.getInstance().
         getConfigHandler(aAgentId).getSyncConfig();

      switch (SyncModes.get(syncConfig.getSyncMode()))
      {
         case HTTPS:
            handler.cryptData = false; // use SSL crypt therefore no client crypt
            break;
         case HTTP:
            handler.cryptData = !syncConfig.isDisableEncrypt();
            break;
         case eMail:
            handler.cryptData = !syncConfig.isDisableEncrypt();
            break;
         default:
            break;
      }

      return handler;
   }

   public void openAgentStore() throws Exception
   {
      if (storeHandler != null)
      {
         closeAgentStore();
      }

      storeHandler = AgentManager.getInstance().getStoreHandler(agentId);
   }

   /**
    * Close Agent store and set store-handler  to null
    * @throws Exception
    */
   public void closeAgentStore() throws Exception
   {
      if (storeHandler == null)
      {
         return;
      }

      storeHandler = null;
      AgentManager.getInstance().getAgentHandlerHolder(agentId).clearStoreHandler();
   }

   public boolean buildSyncData(boolean aFullSync, boolean throwOnError) throws Exception
   {
      SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
      aFullSync |= AgentManager.getInstance().getConfigHandler(agentId).isFullSyncRequested();

      if (!syncConfig.isSyncEnabled())
      {
         LogManager.logger.getLog().info(new String("Agent synchronisation disabled."));

         if (throwOnError)
         {
            throw new LoggedException(new String("Agent synchronisation disabled."));
         }

         return false;
      }

      if (!syncConfig.checkConfig(agentId))
      {
         LogManager.logger.getLogSync().info(new String("Agent synchronisation not correctly setup. Skipping Upstream Agent synchronisation."));

         if (throwOnError)
         {
            throw new LoggedException(new String("Agent synchronisation not correctly setup. Skipping Upstream Agent synchronisation."));
         }

         return false;
      }

      try
      {
         LockManager.getInstance().getSyncDataTaskLock();

         if (aFullSync)
         {
            LogManager.logger.getLogSync().info(new String("Starting Upstream Full Agent synchronisation."));
         }
         else
         {
            LogManager.logger.getLogSync().info(new String("Starting Upstream Agent synchronisation."));
         }

         openAgentStore();
         buildAgentSyncData(aFullSync);

         if (aFullSync)
         {
            LogManager.logger.getLogSync().info(new String("Full Agent Syncdata successfully generated."));
         }
         else
         {
            LogManager.logger.getLogSync().info(new String("Agent Syncdata successfully generated."));
         }
      }
      catch (Exception e)
      {
         LogManager.logger.getLogSync().severe(new String("Agent Upstream synchronisation failed."));
         throw e;
      }
      finally
      {
         closeAgentStore();
         LockManager.getInstance().freeSyncDataTaskLock();
      }

      return true;
   }

   public boolean sendSyncData(boolean aFullSync, boolean throwOnError) throws Exception
   {
      try
      {
         boolean forcedSync = syncData.forced;

         if (sendAgentData(throwOnError))
         {
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setLastSync(syncData.syncTimestamp);
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFail(false);
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFailError("");
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(agentId).
               getConfigPath(), true, true);
            LogManager.logger.getLogSync().info(new String("Setting last UpSync Timestamp to: " +
               syncData.syncTimestamp));

            if (forcedSync)
            {
               LogManager.logger.getLogSync().info(new String("Finished Upstream Full Agent synchronisation."));
            }
            else
            {
               LogManager.logger.getLogSync().info(new String("Finished Upstream Agent synchronisation."));
            }
         }

         return true;
      }
      catch (Exception e)
      {
         LogManager.logger.getLogSync().severe(new String("Agent Upstream synchronisation failed."));
         AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFail(true);

         if (e.getCause() != null)
         {
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFailError(e.getCause().getMessage());
         }
         else
         {
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFailError(e.getMessage());
         }

         AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(agentId).
            getConfigPath(), true, true);

         throw e;
      }
   }

   public boolean receiveBidiSyncData(boolean aFullSync, boolean throwOnError) throws Exception
   {
      SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();

      try
      {
         if (syncConfig.isSyncBidiEnabled())
         {
            switch (SyncModes.get(syncConfig.getSyncMode()))
            {
               case HTTPS:
                  LogManager.logger.getLogSync().info(new String("Starting Downstream Agent synchronisation."));

                  if (syncConfig.isUsePullSync())
                  {
                     getByHTTPSPullmode(throwOnError ? 1 : syncConfig.getSyncConnectTries(),
                        syncConfig.getSyncReconnectWait());
                  }
                  else
                  {
                     getByHTTPS(throwOnError ? 1 : syncConfig.getSyncConnectTries(),
                        syncConfig.getSyncReconnectWait());
                  }

                  LogManager.logger.getLogSync().info(new String("Finished Downstream Agent synchronisation."));
                  break;

               case HTTP:
                  LogManager.logger.getLogSync().info(new String("Starting Downstream Agent synchronisation."));

                  if (syncConfig.isUsePullSync())
                  {
                     getByHTTPPullmode(throwOnError ? 1 : syncConfig.getSyncConnectTries(),
                        syncConfig.getSyncReconnectWait());
                  }
                  else
                  {
                     getByHTTP(throwOnError ? 1 : syncConfig.getSyncConnectTries(),
                        syncConfig.getSyncReconnectWait());
                  }

                  LogManager.logger.getLogSync().info(new String("Finished Downstream Agent synchronisation."));
                  break;

               default:
                  break;
            }
         }

         return true;
      }
      catch (Exception e)
      {
         LogManager.logger.getLogSync().severe(new String("Agent Downstream synchronisation failed."));
         throw e;
      }
   }

}
