package components.agent.sync;
import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.agent.net.HTTPSConnection;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.helpers.CertGenerator;
import components.core.locale.RestLocalizer_EN;
import components.core.locale.ThreadLocalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class AgentSyncHandler {
    private String agentId;
	/** Sync-Archive nach der Uebertragung zum Server behalten */
	private boolean keepSyncArchives = false;	
	private boolean cryptData = false;
	
	/**
	 * Methode sendByHTTPS
	 * Aufgabe:	Method to transmit SyncData to AgentManager inkl. Fehlerbehandlung
	 * Parameter:	
	 *           syncFileName  Dateiname der zum transfer versendeten Ausgabedaten
	 *           numRetries    Anzahl an Wiederholungen wenn Verbindungsaufbau fehlschlaegt
	 *           retryDelayMS  Zeit in ms die zwischen 2 Wiederholungen gewartet wird
	 *
	 */
	private boolean sendByHTTPS(String syncFileName, int numRetries, int retryDelayMS) throws Exception {
		boolean retry;
		int sendOK, retryCnt, retryWait, remainingRetries, maxRetries;
		String serverAddress, postUrl;
		HTTPSConnection postConn;	
		long fileSize;
		
		SyncConfig syncConf = AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig();
		NetworkConfig netConf = AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig();
	
		/* Abort if no server url is set */
		if (StringUtils.isNullOrEmpty(syncConf.getSyncServerURL())) {
			return false;	
		}
		
		retryCnt = 0;
		sendOK = 0;
		retry = true;	
		
		X509Certificate[] trusted = new X509Certificate[1];
		
		InputStream binData=null;		
		try {
			/*
			 * All Post errors are handled in this while-loop with number-of-retries and delay
			 */
			while (retry) {
				retry = false;
				postConn = new HTTPSConnection();
				
				if (syncConf.isCheckServerCert()) {
					trusted[0] = CertGenerator.loadRootCa("rootCa", "KEYSTORE_PASSWORD".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath()+"/agentCA.p12");
					postConn.setTrusted(trusted);
					postConn.setThrustAllHosts(false);
					
				}
				else {
					postConn.setTrusted(null);
					postConn.setThrustAllHosts(true);
				}
				
				/* HTTPConnection settings */
				postConn.setUseSSLTunnel(netConf.isProxyUseSSLTunnel());
				postConn.setTimeout(syncConf.getSyncServerTimeout());
				postConn.setReadTimeout(syncConf.getSyncServerReadTimeout());
            	postConn.setProxyServer(netConf.getProxyServer());
            	postConn.setProxyPort(netConf.getProxyPort());
            	postConn.setProxyUser(netConf.getProxyUser());
            	postConn.setProxyPassword(netConf.getProxyPassword());
            	postConn.setProxyUseDefault(netConf.isProxyUseDefault());
            	
            	// Archive Crypterflag
            	postConn.setHeaderField("CryptArchive", Boolean.toString(this.cryptData));
            	
				fileSize = new File(syncFileName).length();
				binData = new FileInputStream(syncFileName);
				
				/* Url for send syncdata */
				serverAddress = syncConf.getSyncServerURL()+":"+syncConf.getSyncServerPort();
				postUrl = serverAddress+"/sync/";
		
				try {
					if (StringUtils.isNullOrEmpty(netConf.getProxyServer()) || netConf.isProxyUseDefault()) {					
					    LogManager.logger.getLogSync().info(new String("Connecting to AgentManager @: https://"+serverAddress));	
					}
					else {
				        LogManager.logger.getLogSync().info(new String("Connecting to AgentManager @: https://"+serverAddress+" through Proxy: "+netConf.getProxyServer()+":"+netConf.getProxyPort()));
					}
				
					maxRetries = 4;
					postConn.setHeaderField("RemainingRetries", String.valueOf(maxRetries));
					remainingRetries = maxRetries;
					postConn.sendPostThrottled(postUrl, binData, FileUtils.getFileName(syncFileName), this.agentId, syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(), syncConf.getSyncPostSpeedLimit(), fileSize);
					LogManager.logger.getLogSync().info(new String("Waiting for server upload response."));
					retryWait = 0;
					
					sendOK = postConn.getResponse();
					while ((sendOK == HttpURLConnection.HTTP_ACCEPTED) && (remainingRetries > 0)) {
						
						//RetryWait in min
						try {
							retryWait = Integer.parseInt(postConn.getHeaderField("RetryWait")); 
						}
						catch (Exception e) {
							retryWait = 0;	
						}
						
						//Wait in ms
						if (retryWait == 0) {
							LogManager.logger.getLogSync().warning(new String("Server responded with retry Upload.")); 
						}
						else {
							LogManager.logger.getLogSync().warning(new String("Server responded with to busy. Retry upload in "+retryWait+" min.")); 
							Thread.sleep(retryWait*60000);
							
						}						
						
						//Wiederholung senden
						remainingRetries--;
						binData.close();
						binData = new FileInputStream(syncFileName);
						postConn.setHeaderField("RemainingRetries", String.valueOf(remainingRetries));
						postConn.sendPostThrottled(postUrl, binData, FileUtils.getFileName(syncFileName), this.agentId, syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(), syncConf.getSyncPostSpeedLimit(), fileSize);
						sendOK = postConn.getResponse();
					}
					
					if (sendOK == HttpURLConnection.HTTP_ACCEPTED) {
						//Client Timeout simulieren
						sendOK = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
					}
					
					LogManager.logger.getLogSync().info(new String("Got resultcode: "+sendOK+" as server upload response.")); 
					
					binData.close();
					postConn.close();
					retry = false;
					switch (sendOK) {
					case HttpURLConnection.HTTP_OK:
						return true;
					case HttpURLConnection.HTTP_MOVED_TEMP:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError302, serverAddress)));
					case HttpURLConnection.HTTP_FORBIDDEN:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, serverAddress)));
					case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, serverAddress)));	
					case HttpURLConnection.HTTP_PROXY_AUTH:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, serverAddress)));
					case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, serverAddress)));	
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, serverAddress)));
						if (!StringUtils.isNullOrEmpty(postConn.getHeaderField("ServerErrorMessage"))) {
							LogManager.logger.getLogSync().severe(new String(postConn.getHeaderField("ServerErrorMessage")));
							throw new LoggedException(postConn.getHeaderField("ServerErrorMessage"));
						}
						else {
							throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, serverAddress)));
						}
					default:
						LogManager.logger.getLogSync().severe(new String(String.format(new RestLocalizer_EN().syncErrorDefault, serverAddress, sendOK)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serverAddress, sendOK)));
					}
				}
				catch (SocketTimeoutException|ConnectException e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					retryCnt++;
					retry = retryCnt < numRetries;
					if (retry ) {
						Thread.sleep(retryDelayMS);
					}	
					else {
						LogManager.logger.getLogSync().severe(new String("Failed to send Agentdata to Server: "+serverAddress));
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
					}
				}
				catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					LogManager.logger.getLogSync().severe(new String("Failed to send Agentdata to Server: "+serverAddress));
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
				}
			}
		}
		finally {
			if (!(this.keepSyncArchives)) {
				if(FileUtils.exists(syncFileName)) {
					FileUtils.delete(syncFileName);
				}
			}
		}
		return (sendOK == HttpURLConnection.HTTP_OK );
	}
	
	/**
	 * Methode sendByHTTPSPullmode
	 * Aufgabe:	Method to transmit SyncData to AgentManager inkl. Fehlerbehandlung
	 * Parameter:	
	 *           syncFileName  Dateiname der zum transfer versendeten Ausgabedaten
	 *           numRetries    Anzahl an Wiederholungen wenn Verbindungsaufbau fehlschlaegt
	 *           retryDelayMS  Zeit in ms die zwischen 2 Wiederholungen gewartet wird
	 *           longWait      true: bis zu 360 min auf das Verarbeitungsergebnis warten
	 *           				false: bis zu 60 min warten
	 *
	 */
	private boolean sendByHTTPSPullmode(String syncFileName, int numRetries, int retryDelayMS, boolean longWait) throws Exception {
		boolean retry;
		int sendOK, retryCnt, retryWait, remainingRetries, maxRetries, maxWait;
		String serverAddress, postUrl, getResultUrl, syncJobId;
		HTTPSConnection postConn;	
		long fileSize;
		Map<String, String> postParameters;
		
		SyncConfig syncConf = AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig();
		NetworkConfig netConf = AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig();
	
		/* Abort if no server url is set */
		if (StringUtils.isNullOrEmpty(syncConf.getSyncServerURL())) {
			return false;	
		}
		
		retryCnt = 0;
		sendOK = 0;
		retry = true;	
		
		X509Certificate[] trusted = new X509Certificate[1];
		
		InputStream binData=null;		
		try {
			/*
			 * All Post errors are handled in this while-loop with number-of-retries and delay
			 */
			while (retry) {
				retry = false;
				postConn = new HTTPSConnection();
				
				if (syncConf.isCheckServerCert()) {
					trusted[0] = CertGenerator.loadRootCa("rootCa", "KEYSTORE_PASSWORD".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath()+"/agentCA.p12");
					postConn.setTrusted(trusted);
					postConn.setThrustAllHosts(false);
				}
				else {
					postConn.setTrusted(null);
					postConn.setThrustAllHosts(true);
				}
				
				/* HTTPConnection settings */
				postConn.setUseSSLTunnel(netConf.isProxyUseSSLTunnel());
				postConn.setTimeout(syncConf.getSyncServerTimeout());
				postConn.setReadTimeout(syncConf.getSyncPullReadTimeout());
            	postConn.setProxyServer(netConf.getProxyServer());
            	postConn.setProxyPort(netConf.getProxyPort());
            	postConn.setProxyUser(netConf.getProxyUser());
            	postConn.setProxyPassword(netConf.getProxyPassword());
            	postConn.setProxyUseDefault(netConf.isProxyUseDefault());   
				
            	// Archive Crypterflag
            	postConn.setHeaderField("CryptArchive", Boolean.toString(this.cryptData));

            	fileSize = new File(syncFileName).length();
				binData = new FileInputStream(syncFileName);
				
				/* Url for send syncdata */
				serverAddress = syncConf.getSyncServerURL()+":"+syncConf.getSyncServerPort();
				postUrl = serverAddress+"/sync/pushSync";
		
				try {
					if (StringUtils.isNullOrEmpty(netConf.getProxyServer()) || netConf.isProxyUseDefault()) {					
					    LogManager.logger.getLogSync().info(new String("Connecting to AgentManager @: https://"+serverAddress));	
					}
					else {
				        LogManager.logger.getLogSync().info(new String("Connecting to AgentManager @: https://"+serverAddress+" through Proxy: "+netConf.getProxyServer()+":"+netConf.getProxyPort()));	
					}
				
					maxRetries = 4;
					postConn.setHeaderField("RemainingRetries", String.valueOf(maxRetries));
					remainingRetries = maxRetries;
					postConn.sendPostThrottled(postUrl, binData, FileUtils.getFileName(syncFileName), this.agentId, syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(), syncConf.getSyncPostSpeedLimit(), fileSize);
					LogManager.logger.getLogSync().info(new String("Waiting for server upload response."));
					retryWait = 0;
					
					sendOK = postConn.getResponse();
					while ((sendOK == HttpURLConnection.HTTP_ACCEPTED) && (remainingRetries > 0)) {
						
						//RetryWait in min
						try {
							retryWait = Integer.parseInt(postConn.getHeaderField("RetryWait")); 
						}
						catch (Exception e) {
							retryWait = 0;	
						}
						
						//Wait in ms
						if (retryWait == 0) {
							LogManager.logger.getLogSync().warning(new String("Server responded with retry Upload.")); 
						}
						else {
							LogManager.logger.getLogSync().warning(new String("Server responded with to busy. Retry upload in "+retryWait+" min.")); 
							Thread.sleep(retryWait*60000);
						}						
						
						//Wiederholung senden
						remainingRetries--;
						binData.close();
						binData = new FileInputStream(syncFileName);
						postConn.setHeaderField("RemainingRetries", String.valueOf(remainingRetries));
						postConn.sendPostThrottled(postUrl, binData, FileUtils.getFileName(syncFileName), this.agentId, syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(), syncConf.getSyncPostSpeedLimit(), fileSize);
						sendOK = postConn.getResponse();
					}
					
					if (sendOK == HttpURLConnection.HTTP_ACCEPTED) {
						//Client Timeout simulieren
						sendOK = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
					}
					
					syncJobId = postConn.getHeaderField("syncJobId");
					
					binData.close();
					postConn.close();
					retry = false;
					/*
					 * Get result with syncJobId
					 * 200 = Upsync finished successful
					 * 206 = Upsync in Process
					 * 500 = Server Error
					 * 408 = Client Timeout
					 */
					getResultUrl = serverAddress+"/sync/getUpSyncResult";
					postParameters = new HashMap<String, String>();
					postParameters.put("syncJobId", syncJobId);
					
					//Simple Timeout Prozedure
					maxWait = 60;
					if (longWait) {
						maxWait = 360;
					}
					long newCheckTime;					
					long startCheckTime = System.currentTimeMillis();
					long checkTime =  (System.currentTimeMillis() - startCheckTime) / 60000;
					
					while (sendOK == 206) {
						LogManager.logger.getLogSync().info(new String("Server is still processing SyncData."));
						postConn.sendGet(getResultUrl, this.agentId, syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(), postParameters);
						sendOK = postConn.getResponse();
						newCheckTime =  (System.currentTimeMillis() - startCheckTime) / 60000;
						if ((sendOK == 206) && ((newCheckTime-checkTime) > maxWait)) {
							sendOK = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
						}						
					}
					
					postConn.close();
					
					LogManager.logger.getLogSync().info(new String("Got resultcode: "+sendOK+" as server upload response.")); 
										
					switch (sendOK) {
					case HttpURLConnection.HTTP_OK:
						return true;
					case HttpURLConnection.HTTP_MOVED_TEMP:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError302, serverAddress)));
					case HttpURLConnection.HTTP_FORBIDDEN:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, serverAddress)));
					case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, serverAddress)));	
					case HttpURLConnection.HTTP_PROXY_AUTH:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, serverAddress)));
					case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, serverAddress)));	
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, serverAddress)));
						if (!StringUtils.isNullOrEmpty(postConn.getHeaderField("ServerErrorMessage"))) {
							LogManager.logger.getLogSync().severe(new String(postConn.getHeaderField("ServerErrorMessage")));
							throw new LoggedException(postConn.getHeaderField("ServerErrorMessage"));
						}
						else {
							throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, serverAddress)));
						}
					default:
						LogManager.logger.getLogSync().severe(new String(String.format(new RestLocalizer_EN().syncErrorDefault, serverAddress, sendOK)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serverAddress, sendOK)));
					}
				}
				catch (SocketTimeoutException|ConnectException e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					retryCnt++;
					retry = retryCnt < numRetries;
					if (retry ) {
						Thread.sleep(retryDelayMS);
					}	
					else {
						LogManager.logger.getLogSync().severe(new String("Failed to send Agentdata to Server: "+serverAddress));
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
					}
				}
				catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					LogManager.logger.getLogSync().severe(new String("Failed to send Agentdata to Server: "+serverAddress));
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
				}
			}
		}
		finally {
			if (!(this.keepSyncArchives)) {
				if(FileUtils.exists(syncFileName)) {
					FileUtils.delete(syncFileName);
				}
			}
		}
		return (sendOK == HttpURLConnection.HTTP_OK );
	}
	
	/**
	 * Methode sendErrorByHTTPS
	 * Aufgabe:	Method to Transmit Agent-Processing-Error to AgentManager
	 * Parameter:	
	 *            syncException SyncException to be transmitted
	 *            numRetries    Anzahl an Wiederholungen wenn Verbindungsaufbau fehlschlaegt
	 *            retryDelayMS  Zeit in ms die zwischen 2 Wiederholungen gewartet wird
	 *
	 */
	public boolean sendErrorByHTTPS(SyncException syncException, int numRetries, int retryDelayMS) throws Exception {
		boolean retry;
		int sendOK;
		String syncFileName = "";
		AgentSyncData agentSyncData = null;
		int retryCnt;
		String serverAddress, postUrl;
		HTTPSConnection postConn;
		InputStream binData;
		
		SyncConfig syncConf = AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig();
		NetworkConfig netConf = AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig();
		
		/* Abort if no server url is set */
		if (StringUtils.isNullOrEmpty(syncConf.getSyncServerURL())) {
			return false;	
		}
		
		retryCnt = 0;
		sendOK = 0;
		retry = true;
		try {
			/*
			 * All Post errors are handled in this while-loop with number-of-retries and delay
			 */
			while (retry) {
				retry = false;
				postConn = new HTTPSConnection();
				
				if (syncConf.isCheckServerCert()) {
					X509Certificate[] trusted = new X509Certificate[1];
					trusted[0] = CertGenerator.loadRootCa("rootCa", "KEYSTORE_PASSWORD".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath()+"/agentCA.p12");
					postConn.setTrusted(trusted);
					postConn.setThrustAllHosts(false);					
				}
				else {
					postConn.setTrusted(null);
					postConn.setThrustAllHosts(true);
				}
				/* HTTPConnection settings */
				postConn.setUseSSLTunnel(netConf.isProxyUseSSLTunnel());
				postConn.setTimeout(syncConf.getSyncServerTimeout());
            	postConn.setProxyServer(netConf.getProxyServer());
            	postConn.setProxyPort(netConf.getProxyPort());
            	postConn.setProxyUser(netConf.getProxyUser());
            	postConn.setProxyPassword(netConf.getProxyPassword());
            	postConn.setProxyUseDefault(netConf.isProxyUseDefault());
				
				/* Url for send sync exception */
				serverAddress = syncConf.getSyncServerURL()+":"+syncConf.getSyncServerPort();
				postUrl = serverAddress+"/sync/syncException";
		
				// Post the SyncException to AgentManager
				try {
					// Create inputstream from errorbject
					ByteArrayOutputStream exceptionLog = new ByteArrayOutputStream();
					XMLMapper.toXMLStream(syncException, exceptionLog);
					binData = new ByteArrayInputStream(exceptionLog.toByteArray());
					postConn.sendPostThrottled(postUrl, binData, "", this.agentId, syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(), syncConf.getSyncPostSpeedLimit(), exceptionLog.size());
					LogManager.logger.getLogSync().info("Waiting for server error response.");
					// wait for server status
					sendOK = postConn.getResponse();
					postConn.close();
					retry = false;
					switch (sendOK) {
					case HttpURLConnection.HTTP_OK:
						return true;
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError500, serverAddress));
						if (!StringUtils.isNullOrEmpty(postConn.getHeaderField("ServerErrorMessage"))) {
							LogManager.logger.getLogSync().severe(postConn.getHeaderField("ServerErrorMessage"));
							throw new LoggedException(postConn.getHeaderField("ServerErrorMessage"));
						}
						else {
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError500, serverAddress));
						}
					default:
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serverAddress, sendOK));
						throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serverAddress, sendOK));
					}
				}
				catch (SocketTimeoutException|ConnectException e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					retryCnt++;
					retry = retryCnt < numRetries;
					if (retry ) {
						Thread.sleep(retryDelayMS);
					}	
					else {
						LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: "+serverAddress);
					}
				}
				catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					retry = false;
					LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: "+serverAddress);
				}
			}
		}
		finally {
			if (FileUtils.exists(syncFileName)) {
				FileUtils.delete(syncFileName);
			}
			if (agentSyncData != null) {
				PathUtils.delete(agentSyncData.dataPath, true);
			}
		}
		return (sendOK == HttpURLConnection.HTTP_OK );
	}	
		
}
