package components.agent.sync;
import components.agent.manager.AgentManager;
import components.agent.net.HTTPConnection;
import components.base.error.ErrorHandler;
import components.base.exceptions.ExceptionUtils;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.locale.RestLocalizer_EN;
import components.core.locale.ThreadLocalizer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.Key;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AgentSyncHandler {

	private String agentId;
	private boolean keepSyncArchives = false;
	private boolean cryptData = false;

	/**
	 * Get SyncData from the AgentManager by HTTP.
	 * 
	 * @param _Tries number of connection attempts
	 * @param _Delay delay between connection attempts in milliseconds
	 * @return true if the server answered with 200
	 * @throws Exception
	 */
	public boolean getByHTTP(int _Tries, int _Delay) throws Exception {

		String tempfileName = "";
		
		AgentSyncData receivedSyncData = null;

		SyncConfig syncConf = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig netConf = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		if (!StringUtils.isNullOrEmpty(syncConf.getSyncServerURL())) {

			HTTPConnection con = null;
			int tries = 0;
			int resultcode = 0;
			boolean success = false;
			boolean rerun = true;

			try {

				while (rerun) {

					// Http Connection initialisieren
					con = new HTTPConnection();
					con.setTimeout(syncConf.getSyncServerTimeout());
					con.setReadTimeout(syncConf.getSyncServerReadTimeout());
					con.setProxyServer(netConf.getProxyServer());
					con.setProxyPort(netConf.getProxyPort());
					con.setProxyUser(netConf.getProxyUser());
					con.setProxyPassword(netConf.getProxyPassword());
					con.setProxyUseDefault(netConf.isProxyUseDefault());

					// URL

					String strAdr = syncConf.getSyncServerURL();

					String serveradress = strAdr + ":" + syncConf.getSyncServerPort();

					String servletpath = "/sync/syncData";

					String strURL = serveradress + servletpath;

					try {
						con.sendGet(strURL, agentId,
								syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd());

						LogManager.logger.getLogSync().info(new String("Waiting for server download response."));

						resultcode = con.getResponse();

						LogManager.logger.getLogSync().info(new String("Got resultcode: " + resultcode + " as server download response."));

						rerun = false;

						String cryptArchivesFlag = con.getHeaderField("CryptArchive");
						Key key = null;
						if (!StringUtils.isNullOrEmpty(cryptArchivesFlag) && cryptArchivesFlag.equalsIgnoreCase("true")) {
							key = AgentManager.getInstance().getAgentKey(agentId);
						}

						switch (resultcode) {
						case 200:
							InputStream dataStream = con.getResponseStream();

							// Write InputStream to file
							tempfileName = archivePath(getSystemConfig().getTempPath(),
									con.getConnection().getHeaderField("ArchiveName"));

							if (!StringUtils.isNullOrEmpty(tempfileName)) {
								FileUtils.rewrite(dataStream, tempfileName);
							} else {
								throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName not set.");
							}

							receivedSyncData = parseDataArchive(getSystemConfig().getTempPath(), tempfileName, key);

							con.close();

							handleReceivedData(receivedSyncData);

							break;
								
						case 302:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError302, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError302, serveradress)));
					

						case 403:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError403, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError403, serveradress)));
						
						case 406:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError406, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError406, serveradress)));
				
						case 407:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError407, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError407, serveradress)));
				
						case 408:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError408, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError408, serveradress)));
				
						case 500:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError500, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError500, serveradress)));
				
						default:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serveradress, resultcode)));
							throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault,
											serveradress, resultcode)));
				
						}
					} catch (ConnectException | SocketTimeoutException hcere) {

						// Sync fehlgeschlagen
						ErrorHandler.handleException(LogManager.logger.getLogSync(), hcere);

						rerun = (++tries < _Tries);

						if (!rerun) {
							LogManager.logger.getLogSync().severe(new String(
									"Failed to download Agentdata from Server: " + serveradress));
							throw new LoggedException(
									ThreadLocalizer.getRestLocalizer().syncFailed, hcere);
						} else {
							Thread.sleep(_Delay);
						}
					} catch (Exception ex) {
						ErrorHandler.handleException(LogManager.logger.getLogSync(), ex);

						// Fehler an Server schicken.
						SyncException exToServer = new SyncException();
						exToServer.message = new String(String.valueOf(ex.getMessage()));
						exToServer.trace = ExceptionUtils.getStackTrace(ex);
						exToServer.agentId = agentId;
						exToServer.downSyncTimestamp =
								AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
						exToServer.errorTimestamp = new Timestamp((new Date()).getTime());
						try {
							sendErrorByHTTP(exToServer, 1, 0);
						} catch (Exception exSend) {
						}
						LogManager.logger.getLogSync().severe(
								new String("Failed to download Agentdata from Server: " + serveradress));
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, ex);
					}
				}

				success = (resultcode == 200);
			} finally {
				if (!keepSyncArchives && FileUtils.exists(tempfileName)) {
					FileUtils.delete(tempfileName);
				}
				
				if(receivedSyncData != null) {
					PathUtils.delete(receivedSyncData.dataPath, true);
				}
			}
			return success;
		} else {
			return false;
		}

	}


	public boolean getByHTTPPullmode(int _Tries, int _Delay) throws Exception {

		String tempfileName = "";
		
		AgentSyncData receivedSyncData = null;

		SyncConfig syncConf = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig netConf = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		if (!StringUtils.isNullOrEmpty(syncConf.getSyncServerURL())) {

			HTTPConnection con = null;
			int tries = 0;
			int resultcode = 0;
			boolean success = false;
			boolean rerun = true;

			try {

				while (rerun) {

					// Http Connection initialisieren
					con = new HTTPConnection();
					con.setTimeout(syncConf.getSyncServerTimeout());
					con.setReadTimeout(syncConf.getSyncPullReadTimeout());
					con.setProxyServer(netConf.getProxyServer());
					con.setProxyPort(netConf.getProxyPort());
					con.setProxyUser(netConf.getProxyUser());
					con.setProxyPassword(netConf.getProxyPassword());
					con.setProxyUseDefault(netConf.isProxyUseDefault());

					// URL

					String strAdr = syncConf.getSyncServerURL();

					String serveradress = strAdr + ":" + syncConf.getSyncServerPort();

					String servletpath = "/sync/requestSync";

					String strURL = serveradress + servletpath;

					try {
						con.sendGet(strURL, agentId,
								syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd());

						LogManager.logger.getLogSync().info(new String("Waiting for server download response."));

						resultcode = con.getResponse();

						String syncJobId = con.getHeaderField("syncJobId");
						
						con.close();
						
						rerun = false;

						String resultServlet = "/sync/getDownSyncResult";
						
						strURL = serveradress + resultServlet;
						
						Map<String, String> params = new HashMap<String, String>();
						params.put("syncJobId", syncJobId);
						
						// Poll until the server has finished generating the sync data
						while (resultcode == 206) {
							LogManager.logger.getLogSync().info(new String("Server is still generating SyncData."));
							con.sendGet(strURL, agentId,
									syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(), params);
							resultcode = con.getResponse();
							if(resultcode == 206) {
								con.close();
							}
						}

						LogManager.logger.getLogSync().info(new String("Got resultcode: " + resultcode + " as server download response."));

						switch (resultcode) {
						case 200:
							InputStream dataStream = con.getResponseStream();

							// Write InputStream to file
							tempfileName = archivePath(getSystemConfig().getTempPath(),
									con.getConnection().getHeaderField("ArchiveName"));

							if (!StringUtils.isNullOrEmpty(tempfileName)) {
								FileUtils.rewrite(dataStream, tempfileName);
							} else {
								throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName not set.");
							}

							String cryptArchivesFlag = con.getHeaderField("CryptArchive");
							Key key = null;
							if (!StringUtils.isNullOrEmpty(cryptArchivesFlag) && cryptArchivesFlag.equalsIgnoreCase("true")) {
								key = AgentManager.getInstance().getAgentKey(agentId);
							}

							receivedSyncData = parseDataArchive(getSystemConfig().getTempPath(), tempfileName, key);

							con.close();

							handleReceivedData(receivedSyncData);

							break;
								
						case 302:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError302, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError302, serveradress)));
					

						case 403:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError403, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError403, serveradress)));
						
						case 406:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError406, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError406, serveradress)));
				
						case 407:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError407, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError407, serveradress)));
				
						case 408:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError408, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError408, serveradress)));
				
						case 500:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError500, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError500, serveradress)));
				
						default:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serveradress, resultcode)));
							throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault,
											serveradress, resultcode)));
				
						}
					} catch (ConnectException | SocketTimeoutException hcere) {

						// Sync fehlgeschlagen
						ErrorHandler.handleException(LogManager.logger.getLogSync(), hcere);

						rerun = (++tries < _Tries);

						if (!rerun) {
							LogManager.logger.getLogSync().severe(new String(
									"Failed to download Agentdata from Server: " + serveradress));
							throw new LoggedException(
									ThreadLocalizer.getRestLocalizer().syncFailed, hcere);
						} else {
							Thread.sleep(_Delay);
						}
					} catch (Exception ex) {
						ErrorHandler.handleException(LogManager.logger.getLogSync(), ex);

						// Fehler an Server schicken.
						SyncException exToServer = new SyncException();
						exToServer.message = new String(String.valueOf(ex.getMessage()));
						exToServer.trace = ExceptionUtils.getStackTrace(ex);
						exToServer.agentId = agentId;
						exToServer.downSyncTimestamp =
								AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
						exToServer.errorTimestamp = new Timestamp((new Date()).getTime());
						try {
							sendErrorByHTTP(exToServer, 1, 0);
						} catch (Exception exSend) {
						}
						LogManager.logger.getLogSync().severe(
								new String("Failed to download Agentdata from Server: " + serveradress));
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, ex);
					}
				}

				success = (resultcode == 200);
			} finally {
				if (!keepSyncArchives && FileUtils.exists(tempfileName)) {
					FileUtils.delete(tempfileName);
				}

				if(receivedSyncData != null) {
					PathUtils.delete(receivedSyncData.dataPath, true);
				}
			}
			return success;
		} else {
			return false;
		}

	}

	/**
	 * Send SyncData to the AgentManager by HTTP.
	 * 
	 * @param _FileName archive file to upload
	 * @param _Tries number of connection attempts
	 * @param _Delay delay between connection attempts in milliseconds
	 * @return true if the server answered with 200
	 * @throws Exception
	 */
	private boolean sendByHTTP(String _FileName, int _Tries, int _Delay) throws Exception {

		SyncConfig syncConf = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig netConf = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		if (!StringUtils.isNullOrEmpty(syncConf.getSyncServerURL())) {

			HTTPConnection con = null;
			int tries = 0;
			boolean success = false;
			boolean rerun = true;
			int resultcode = 0;

			try {

				// Wiederholungsschleife mit Try counter
				while (rerun) {
					// Http Connection initialisieren

					con = new HTTPConnection();
					con.setTimeout(syncConf.getSyncServerTimeout());
					con.setReadTimeout(syncConf.getSyncServerReadTimeout());
					con.setProxyServer(netConf.getProxyServer());
					con.setProxyPort(netConf.getProxyPort());
					con.setProxyUser(netConf.getProxyUser());
					con.setProxyPassword(netConf.getProxyPassword());
					con.setProxyUseDefault(netConf.isProxyUseDefault());
					con.setHeaderField("CryptArchive", Boolean.toString(cryptData));

					final long requestLength = new File(_FileName).length();

					FileInputStream fis = new FileInputStream(_FileName);

					String strAdr = syncConf.getSyncServerURL();

					String serverAddress = strAdr + ":" + syncConf.getSyncServerPort();

					String servletPath = "/sync/";

					String strURL = serverAddress + servletPath;

					try {
						if (!StringUtils.isNullOrEmpty(netConf.getProxyServer()) && !netConf.isProxyUseDefault()) {
							LogManager.logger.getLogSync().info(new String(
									"Connecting to AgentManager @: http://" + serverAddress + " through Proxy: "
											+ netConf.getProxyServer() + ":" + netConf.getProxyPort()));
						} else {
							LogManager.logger.getLogSync().info(new String(
									"Connecting to AgentManager @: http://" + serverAddress));
						}

						final int maxRetries = 4;
						int retriesLeft = maxRetries;
						con.setHeaderField("RemainingRetries", String.valueOf(retriesLeft));
						con.sendPostThrottled(strURL, fis, FileUtils.getFileName(_FileName), agentId,
								syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(),
								syncConf.getSyncPostSpeedLimit(), requestLength);

						LogManager.logger.getLogSync().info(new String("Waiting for server upload response."));

						resultcode = con.getResponse();

						// Server busy: wait as requested and upload again
						while ((resultcode == 202) && (retriesLeft > 0)) {

							int _waitMinutes = 0;

							try {
								_waitMinutes = Integer.parseInt(con.getHeaderField("RetryWait"));
							} catch (Exception ex) {
							}

							if (_waitMinutes == 0) {
								LogManager.logger.getLogSync().warning(
										new String("Server responded with retry Upload."));
							} else {
								LogManager.logger.getLogSync().warning(
										new String("Server responded with to busy. Retry upload in " + _waitMinutes
												+ " min."));
								Thread.sleep(_waitMinutes * 1000 * 60);
							}

							retriesLeft--;
							fis.close();
							fis = new FileInputStream(_FileName);

							con.setHeaderField("RemainingRetries", String.valueOf(retriesLeft));
							con.sendPostThrottled(strURL, fis, FileUtils.getFileName(_FileName), agentId,
									syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(),
									syncConf.getSyncPostSpeedLimit(), requestLength);

							resultcode = con.getResponse();
						}

						if (resultcode == 202) {
							resultcode = 408;
						}

						LogManager.logger.getLogSync().info(new String("Got resultcode: " + resultcode + " as server upload response."));
						fis.close();
						con.close();

						rerun = false;

						switch (resultcode) {

						case 200:

							break;

						case 302:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302, serverAddress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError302, serverAddress)));
						

						case 403:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403, serverAddress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError403, serverAddress)));
						
						case 406:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406, serverAddress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError406, serverAddress)));
				
						case 407:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407, serverAddress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError407, serverAddress)));
						
						case 408:
							LogManager.logger.getLogSync().severe(
									new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408, serverAddress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError408, serverAddress)));
						
						case 500:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, serverAddress)));

							if (!StringUtils.isNullOrEmpty(con.getHeaderField("ServerErrorMessage"))) {
								LogManager.logger.getLogSync().severe(new String(con.getHeaderField("ServerErrorMessage")));
								throw new LoggedException(con.getHeaderField("ServerErrorMessage"));
							} else {
								throw new LoggedException(new String(
										String.format(ThreadLocalizer.getRestLocalizer().syncError500, serverAddress)));
							}

						default:
							LogManager.logger.getLogSync().severe(new String(
									String.format(new RestLocalizer_EN().syncErrorDefault, serverAddress, resultcode)));
							throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault,
											serverAddress, resultcode)));						
						}
					} catch (ConnectException | SocketTimeoutException hcere) {
						// Sync fehlgeschlagen
						ErrorHandler.handleException(LogManager.logger.getLogSync(), hcere);

						rerun = (++tries < _Tries);

						if (!rerun) {
							LogManager.logger.getLogSync().severe(
									new String("Failed to send Agentdata to Server: " + serverAddress));
							throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, hcere);
						} else {
							Thread.sleep(_Delay);
						}
					} catch (Exception ex) {
						ErrorHandler.handleException(LogManager.logger.getLogSync(), ex);

						LogManager.logger.getLogSync().severe(
								new String("Failed to send Agentdata to Server: " + serverAddress));
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, ex);
					}
				}

				success = (resultcode == 200);
			} finally {

				if (!keepSyncArchives && FileUtils.exists(_FileName)) {
					FileUtils.delete(_FileName);
				}
			}
			return success;
		} else {
			return false;
		}

	}

	private static String archivePath(String _BaseDir, String _ArchiveName) throws Exception {
		String path = _BaseDir + "/" + _ArchiveName;
		File base = new File(_BaseDir + "/").getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new Exception("Unable to handle received sync data. Invalid HTTP Header ArchiveName: " + _ArchiveName);
		}
		return path;
	}

}
