package components.agent.sync;
import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.agent.net.HTTPConnection;
import components.agent.net.HTTPSConnection;
import components.base.error.ErrorHandler;
import components.base.exceptions.ExceptionUtils;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.helpers.CertGenerator;
import components.core.locale.ThreadLocalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

public class AgentSyncHandler {
    private String agentId;
    private boolean keepSyncArchives = false;

    @SuppressWarnings("UnusedReturnValue")
    public boolean getByHTTPS (int attempts, int delay) throws Exception
	{
		String tmpPath = "";
		int tries = 0;
		int resultCode = 0;
		boolean retry = true;
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig netConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		AgentSyncData syncData = null;
		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL()))
            return false;

		try
		{
		    while ( retry )
			{
				HTTPSConnection httpsConnection = new HTTPSConnection();
				if ( syncConfig.isCheckServerCert() )
				{
					// the root CA is loaded but not handed to the connection
					X509Certificate [] trusted = {null};
					trusted[0] = CertGenerator.loadRootCa("rootCa", "KEYSTORE_PASSWORD".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12");
					httpsConnection.setThrustAllHosts(false);
				}
				else
				{
					httpsConnection.setTrusted(null);
					httpsConnection.setThrustAllHosts(true);
				}

				httpsConnection.setUseSSLTunnel(netConfig.isProxyUseSSLTunnel());
				httpsConnection.setTimeout(syncConfig.getSyncServerTimeout());
				httpsConnection.setReadTimeout(syncConfig.getSyncServerReadTimeout());
				httpsConnection.setProxyServer(netConfig.getProxyServer());
				httpsConnection.setProxyPort(netConfig.getProxyPort());
				httpsConnection.setProxyUser(netConfig.getProxyUser());
				httpsConnection.setProxyPassword(netConfig.getProxyPassword());
				httpsConnection.setProxyUseDefault(netConfig.isProxyUseDefault());
				httpsConnection.setProxyUseDefault(netConfig.isProxyUseDefault());
				String serverUrl = syncConfig.getSyncServerURL();
				String server = serverUrl + ":" + syncConfig.getSyncServerPort();
				String post = server + "/sync/syncData";

				try
				{
					httpsConnection.sendGet(post, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd());
                    LogManager.logger.getLogSync().info(new String("Waiting for server download response."));
					resultCode = httpsConnection.getResponse();
                    LogManager.logger.getLogSync().info(new String("Got resultcode: " + resultCode + " as server download response."));
					retry = false;

					switch (resultCode)
					{
						case HttpURLConnection.HTTP_OK:
						{
							InputStream inputStream = httpsConnection.getResponseStream();
							tmpPath = new String (getSystemConfig().getTempPath() + "/" + httpsConnection.getConnection().getHeaderField("ArchiveName"));
							if ( StringUtils.isNullOrEmpty(tmpPath))
								throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName not set.");
							FileUtils.rewrite(inputStream, tmpPath);

							String encrypted = httpsConnection.getHeaderField("CryptArchive");
							Key decKey = null;
							if (!StringUtils.isNullOrEmpty(encrypted) && encrypted.equalsIgnoreCase("true"))
								decKey = AgentManager.getInstance().getAgentKey(agentId);

							syncData = parseDataArchive(getSystemConfig().getTempPath(), tmpPath, decKey);

							httpsConnection.close();
							handleReceivedData (syncData);
						}
						break;
						case HttpURLConnection.HTTP_FORBIDDEN:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, server)));

                        case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, server)));

						case HttpURLConnection.HTTP_PROXY_AUTH:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, server)));

                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, server)));

						case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, server)));

						default:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, server, resultCode)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, server, resultCode)));
					}
				}
				catch (java.net.ConnectException |java.net.SocketTimeoutException snc)
				{
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), snc);

					tries++;
                    retry = (tries < attempts);

                    if ( !retry )
					{
                        LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + server));
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, snc);
					}

					Thread.sleep(delay);
				}
				catch (Exception e)
				{
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					SyncException errorInfo = new SyncException();
                    errorInfo.message = (e.toString() + e.getMessage());
					errorInfo.trace = ExceptionUtils.getStackTrace(e);
					errorInfo.agentId = agentId;
					errorInfo.downSyncTimestamp = AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
					errorInfo.errorTimestamp = new Timestamp(new Date().getTime());
					try
					{
						sendErrorByHTTPS(errorInfo, 1, 0);
					}
					catch (Exception er)
					{
                        // sending error info impossible, do nothing
                    }
                    LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + server));
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
				}

			}
		}
		finally
		{
            if (!keepSyncArchives && FileUtils.exists(tmpPath))
                FileUtils.delete(tmpPath);

            if ( syncData != null )
                PathUtils.delete(syncData.dataPath, true);
		}

        return resultCode == HttpURLConnection.HTTP_OK;
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean getByHTTPSPullmode (int attempts, int delay) throws Exception
    {
        String tmpPath = "";
        int tries = 0;
        int resultCode = 0;
        boolean retry = true;
        SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
        NetworkConfig netConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

        AgentSyncData syncData = null;
        if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL()))
            return false;

        try
        {
            while ( retry )
            {
                HTTPSConnection httpsConnection = new HTTPSConnection();
                if ( syncConfig.isCheckServerCert() )
                {
                    // the root CA is loaded but not handed to the connection
                    X509Certificate [] trusted = {null};
                    trusted[0] = CertGenerator.loadRootCa("rootCa", "KEYSTORE_PASSWORD".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12");
                    httpsConnection.setThrustAllHosts(false);
                }
                else
                {
                    httpsConnection.setTrusted(null);
                    httpsConnection.setThrustAllHosts(true);
                }

                httpsConnection.setUseSSLTunnel(netConfig.isProxyUseSSLTunnel());
                httpsConnection.setTimeout(syncConfig.getSyncServerTimeout());
                httpsConnection.setReadTimeout(syncConfig.getSyncPullReadTimeout());
                httpsConnection.setProxyServer(netConfig.getProxyServer());
                httpsConnection.setProxyPort(netConfig.getProxyPort());
                httpsConnection.setProxyUser(netConfig.getProxyUser());
                httpsConnection.setProxyPassword(netConfig.getProxyPassword());
                httpsConnection.setProxyUseDefault(netConfig.isProxyUseDefault());
                String serverUrl = syncConfig.getSyncServerURL();
                String server = serverUrl + ":" + syncConfig.getSyncServerPort();
                String post = server + "/sync/requestSync";

                try
                {
                    httpsConnection.sendGet(post, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd());
                    LogManager.logger.getLogSync().info(new String("Waiting for server download response."));
                    resultCode = httpsConnection.getResponse();
                    String syncJobId = httpsConnection.getHeaderField("syncJobId");
                    httpsConnection.close();
                    retry = false;
                    String getSyncURL = server + "/sync/getDownSyncResult";
                    HashMap<String,String> params = new HashMap<String,String>();
                    params.put("syncJobId",syncJobId);
                    // poll until the server has finished generating the sync data
                    while (resultCode == HttpURLConnection.HTTP_PARTIAL)
                    {
                        LogManager.logger.getLogSync().info(new String("Server is still generating SyncData."));
                        httpsConnection.sendGet(getSyncURL, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), params);
                        resultCode = httpsConnection.getResponse();
                        if (resultCode == HttpURLConnection.HTTP_PARTIAL)
                        {
                            httpsConnection.close();
                        }
                    }
                    LogManager.logger.getLogSync().info(new String("Got resultcode: " + resultCode + " as server download response."));
                    switch (resultCode)
                    {
                        case HttpURLConnection.HTTP_OK:
                        {
                            InputStream inputStream = httpsConnection.getResponseStream();
                            tmpPath = new String (getSystemConfig().getTempPath() + "/" + httpsConnection.getConnection().getHeaderField("ArchiveName"));
                            if ( StringUtils.isNullOrEmpty(tmpPath))
                                throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName not set.");
                            FileUtils.rewrite(inputStream, tmpPath);

                            String encrypted = httpsConnection.getHeaderField("CryptArchive");
                            Key decKey = null;
                            if (!StringUtils.isNullOrEmpty(encrypted) && encrypted.equalsIgnoreCase("true"))
                                decKey = AgentManager.getInstance().getAgentKey(agentId);

                            syncData = parseDataArchive(getSystemConfig().getTempPath(), tmpPath, decKey);

                            httpsConnection.close();
                            handleReceivedData (syncData);
                        }
                        break;
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, server)));

                        case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, server)));

                        case HttpURLConnection.HTTP_PROXY_AUTH:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, server)));

                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, server)));

                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, server)));

                        default:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, server, resultCode)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, server, resultCode)));
                    }
                }
                catch (java.net.ConnectException |java.net.SocketTimeoutException snc)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), snc);

                    tries++;
                    retry = (tries < attempts);

                    if ( !retry )
                    {
                        LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + server));
                        throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, snc);
                    }

                    Thread.sleep(delay);
                }
                catch (Exception e)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
                    SyncException errorInfo = new SyncException();
                    errorInfo.message = new String(e.toString() + e.getMessage());
                    errorInfo.trace = ExceptionUtils.getStackTrace(e);
                    errorInfo.agentId = agentId;
                    errorInfo.downSyncTimestamp = AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
                    errorInfo.errorTimestamp = new Timestamp(new Date().getTime());
                    try
                    {
                        sendErrorByHTTPS(errorInfo, 1, 0);
                    }
                    catch (Exception er)
                    {
                        // sending error info impossible, do nothing
                    }
                    LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + server));
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
                }

            }
        }
        finally
        {
            if (!keepSyncArchives && FileUtils.exists(tmpPath))
                FileUtils.delete(tmpPath);

            if ( syncData != null )
                PathUtils.delete(syncData.dataPath, true);
        }

        return resultCode == HttpURLConnection.HTTP_OK;
    }

    public boolean sendErrorByHTTP (SyncException errorInfo, int attempts, int delay) throws Exception
	{
		String tmpPath = "";
		int tries = 0;
		int resultCode = 0;
		boolean retry = true;
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig netConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		AgentSyncData syncData = null;
		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL()))
            return false;

		try
		{
			while ( retry )
			{
				HTTPConnection httpConnection = new HTTPConnection();
				httpConnection.setTimeout(syncConfig.getSyncServerTimeout() );
				httpConnection.setProxyServer(netConfig.getProxyServer());
				httpConnection.setProxyPort(netConfig.getProxyPort());
				httpConnection.setProxyUser(netConfig.getProxyUser());
				httpConnection.setProxyPassword(netConfig.getProxyPassword());
				httpConnection.setProxyUseDefault(netConfig.isProxyUseDefault());

				String serverUrl = syncConfig.getSyncServerURL();
				String server = serverUrl + ":" + syncConfig.getSyncServerPort();
				String post = server + "/sync/syncData";

				try
				{
					ByteArrayOutputStream recStream = new ByteArrayOutputStream();
					XMLMapper.toXMLStream(errorInfo, recStream);
					httpConnection.sendPostThrottled(post, new ByteArrayInputStream(recStream.toByteArray()),
                            "", agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(),
							syncConfig.getSyncPostSpeedLimit(), recStream.size());

                    LogManager.logger.getLogSync().info("Waiting for server error response.");
					resultCode = httpConnection.getResponse();

					httpConnection.close();
					retry = false;

					switch (resultCode)
					{
						case HttpURLConnection.HTTP_OK:
							break;
						case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError500, server));
							if (!StringUtils.isNullOrEmpty(httpConnection.getHeaderField("ServerErrorMessage")))
							{
                                LogManager.logger.getLogSync().severe(httpConnection.getHeaderField("ServerErrorMessage"));
								throw new LoggedException(httpConnection.getHeaderField("ServerErrorMessage"));
							}
							else
								throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError500, server));
						default:
                            LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, server, resultCode));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, server, resultCode));
					}
				}
				catch (java.net.ConnectException | java.net.SocketTimeoutException snc)
				{
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), snc);
                    tries++;
                    retry = (tries < attempts);
                    if ( !retry )
					{
                        LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: " + server);
						continue;
					}
					Thread.sleep(delay);
				}
				catch (Exception e)
				{
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
                    retry = false;
                    LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: " + server);
                }
			}
		}
		finally
		{
            if (FileUtils.exists(tmpPath))
                FileUtils.delete(tmpPath);

            if ( syncData != null )
                PathUtils.delete(syncData.dataPath, true);
		}

        return resultCode == HttpURLConnection.HTTP_OK;
    }
}
