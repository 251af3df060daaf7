package components.agent.sync;
import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.agent.net.HTTPConnection;
import components.agent.net.HTTPSConnection;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.mapper.DateTimeAdapter;
import components.base.utils.DateUtils;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.mail.store.MailStore;
import components.common.mail.store.MailStoreTypes;
import components.common.mail.store.MailUtils;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.helpers.CertGenerator;
import components.core.locale.RestLocalizer_EN;
import components.core.locale.ThreadLocalizer;
import components.core.sync.SyncModes;
import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

public class AgentSyncHandler {
	private String agentId;

	private static Pattern agentDataPattern = Pattern.compile("agentdata.*\\.scd");
	private boolean keepSyncArchives = false;
	private boolean cryptData = false;

	private boolean sendByHTTPPullmode(String syncArchiveFileWithPath, int retries, int retryPause, boolean longTimeOut) throws Exception {
		int responseCode = 0;

		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();
		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
			return false;
		}
		
		int tries = 0;
		boolean retry = false;
		HTTPConnection httpConn = null;
		FileInputStream fis = null;
		try {
		do {
			retry = false;
			httpConn = new HTTPConnection();
			httpConn.setTimeout(syncConfig.getSyncServerTimeout());
			httpConn.setReadTimeout(syncConfig.getSyncPullReadTimeout());
			httpConn.setProxyServer(networkConfig.getProxyServer());
			httpConn.setProxyPort(networkConfig.getProxyPort());
			httpConn.setProxyUser(networkConfig.getProxyUser());
			httpConn.setProxyPassword(networkConfig.getProxyPassword());
			httpConn.setProxyUseDefault(networkConfig.isProxyUseDefault());
			// Send the header field to inform the other side to encrypt the archive
			// or not
			httpConn.setHeaderField("CryptArchive", Boolean.toString(cryptData));
			long length = new File(syncArchiveFileWithPath).length();
			fis = new FileInputStream(syncArchiveFileWithPath);
			//Send Agentdata to Server
			String uploadServer = syncConfig.getSyncServerURL();
			String serverURL = uploadServer + ":" + syncConfig.getSyncServerPort();
			String uploadURL = serverURL + "/sync/pushSync";
			try {
				if (!StringUtils.isNullOrEmpty(networkConfig.getProxyServer()) && !networkConfig.isProxyUseDefault())
				{
					LogManager.logger.getLogSync().info(new String("Connecting to AgentManager @: http://"+serverURL+" through Proxy: "+networkConfig.getProxyServer()+":"+networkConfig.getProxyPort()));
				}
				else
				{
					LogManager.logger.getLogSync().info("Connecting to AgentManager @: http://"+serverURL);
				}
				int remainingRetries = 4;
				httpConn.setHeaderField("RemainingRetries", String.valueOf(remainingRetries));
				httpConn.sendPostThrottled( 
							   // Upload URL
							   uploadURL, 
							   // InputStream
							   fis, 
							   // Name of File
							   FileUtils.getFileName(syncArchiveFileWithPath), 
							   // Login Data for Agent
							   agentId,
							   syncConfig.getSyncServerLoginName(), 
							   syncConfig.getSyncServerLoginPasswd(),
							   syncConfig.getSyncPostSpeedLimit(),
							   length);
				LogManager.logger.getLogSync().info(new String("Waiting for server upload response."));
				responseCode = httpConn.getResponse();

				while(responseCode == 202 && remainingRetries > 0)
				{
					// Wait X minutes before upload will be attempted again
					int waitTime = 0;
					try
					{
						waitTime = Integer.parseInt(httpConn.getHeaderField("RetryWait"));
					}
					catch (Exception ex) {}

					if(waitTime==0)
					{
						LogManager.logger.getLogSync().warning(new String("Server responded with retry Upload."));
					}
					else
					{
						LogManager.logger.getLogSync().warning(new String("Server responded with to busy. Retry upload in "+waitTime+" min."));
						Thread.sleep(waitTime*60000);
					}
					
					remainingRetries--;
					fis.close();
					fis = new FileInputStream(syncArchiveFileWithPath);

					httpConn.setHeaderField("RemainingRetries", String.valueOf(remainingRetries));
					httpConn.sendPostThrottled(
							   // Upload URL
							   uploadURL, 
							   // InputStream
							   fis, 
							   // Name of File
							   FileUtils.getFileName(syncArchiveFileWithPath), 
							   // Login Data for Agent
							   agentId,
							   syncConfig.getSyncServerLoginName(), 
							   syncConfig.getSyncServerLoginPasswd(),
							   syncConfig.getSyncPostSpeedLimit(),
							   length);
					responseCode = httpConn.getResponse();
				}

				if(responseCode==202)
				{
					responseCode=408;
				}
				String syncJobId = httpConn.getHeaderField("syncJobId");
				fis.close();
				httpConn.close();
				retry = false;
				uploadURL = serverURL + "/sync/getUpSyncResult";
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("syncJobId",syncJobId);
				long startTime = System.currentTimeMillis();
				long waitTime = (System.currentTimeMillis() - startTime)/60000;
				long maxWaittime = 60;
				if(longTimeOut)
				{
					maxWaittime=6*60;
				}
				while(responseCode==206)
				{
					LogManager.logger.getLogSync().info(new String("Server is still processing SyncData."));
					httpConn.sendGet(uploadURL, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), param);
					responseCode = httpConn.getResponse();
					waitTime = (System.currentTimeMillis() - startTime)/60000;
					if(responseCode==206 && waitTime>maxWaittime)
					{
						responseCode=408;
					}
				}
				httpConn.close();
				LogManager.logger.getLogSync().info(new String("Got resultcode: "+responseCode+" as server upload response."));
				switch(responseCode)
				{
					case 302:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302, serverURL)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError302, serverURL)));
					case 500:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, serverURL)));
						if(!StringUtils.isNullOrEmpty(httpConn.getHeaderField("ServerErrorMessage")))
						{
							LogManager.logger.getLogSync().severe(new String(httpConn.getHeaderField("ServerErrorMessage")));
							throw new LoggedException(httpConn.getHeaderField("ServerErrorMessage"));
						}
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, serverURL)));
					case 403:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403, serverURL)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, serverURL)));
					case 406:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406, serverURL)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, serverURL)));
					case 407:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407, serverURL)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, serverURL)));
					case 408:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408, serverURL)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, serverURL)));
					case 200:	
						break;
					default:
						LogManager.logger.getLogSync().severe(new String(String.format(new RestLocalizer_EN().syncErrorDefault , serverURL, responseCode)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serverURL, responseCode)));
				}
					
			} catch (ConnectException | SocketTimeoutException ex) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), ex);
				retry = (++tries < retries);
				if(!retry)
				{
					LogManager.logger.getLogSync().severe(new String("Failed to send Agentdata to Server: "+serverURL));
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, ex);
				}
				Thread.sleep(retryPause);
			} catch (Exception ex) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), ex);
				LogManager.logger.getLogSync().severe(new String("Failed to send Agentdata to Server: "+serverURL));
				throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, ex);
			}
		} while (retry);
		}
		finally
		{
			// Delete local data
			if (!keepSyncArchives)
			{
				if(FileUtils.exists(syncArchiveFileWithPath))
				{
					FileUtils.delete(syncArchiveFileWithPath);
				}
			}
		}

		return responseCode == 200;
	}

	public static boolean checkForAgentsMail() throws Exception
	{
		if(!ConfigManager.getCurrentConfig().getSyncConfig().checkStoreConfig())
		{
			LogManager.logger.getLogMail().warning("Mail store not configured. Skipping IncomingMailQueue handling");
			return false;
		}
		List<MarkMailSync> markMails = new ArrayList<MarkMailSync>();
		MailStore storeTransport = new MailStore();
		try
		{
			LogManager.logger.getLogSync().info("Checking mail store for new agentdata.");
			storeTransport.initProperties(ConfigManager.getCurrentConfig().getSyncConfig().getMailStoreConfig(), ConfigManager.getCurrentConfig().getNetworkConfig().getAllowedSSLProtocols());
			storeTransport.connect(ConfigManager.getCurrentConfig().getNetworkConfig());

			List<Message> incomingMails = storeTransport.searchSubjectStartsWith(false, ConfigManager.getCurrentConfig().getSyncConfig().getSyncMailSubject());
			for(Message m : incomingMails)
			{
				if(MailUtils.addressEquals(m.getFrom()[0], ConfigManager.getCurrentConfig().getSmtpConfig().getSenderAddress()))
				{
					continue;
				}
				String fromAgentId = m.getSubject().replace(ConfigManager.getCurrentConfig().getSyncConfig().getSyncMailSubject(), "").trim();
				if(m.getReceivedDate()!=null)
				{
					LogManager.logger.getLogSync().info(new String("Found AgentData for agent: "+fromAgentId+" Sent on: "+new SimpleDateFormat("dd-MM-yyyy HH:mm").format(m.getSentDate())+" Received on: "+new SimpleDateFormat("dd-MM-yyyy HH:mm").format(m.getReceivedDate())));
				}
				else
				{
					LogManager.logger.getLogSync().info(new String("Found AgentData for agent: "+fromAgentId+" Sent on: "+new SimpleDateFormat("dd-MM-yyyy HH:mm").format(m.getSentDate())));
				}
				if(ConfigManager.getCurrentConfig().getAgentId().equalsIgnoreCase(fromAgentId))
				{
					AgentSyncHandler.receiveFromMail(storeTransport, m, markMails);
				}
				else
				{
					LogManager.logger.getLogSync().severe("The received Agentdata is not for this agent");
				}
			}

			if(ConfigManager.getCurrentConfig().isFullSyncRequested() || ConfigManager.getCurrentConfig().isPushSyncRequested() )
			{
				if(ConfigManager.getCurrentConfig().isFullSyncRequested())
				{
					LogManager.logger.getLogSync().info("Full Upstream Sync requested");
				}
				AgentSyncHandler sync = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());
				if(sync.buildSyncData(false, false))
				{
					sync.sendSyncData(false, false);
				}
			}
		}
		finally
		{
			markHandledMails(storeTransport, markMails);
			if(storeTransport!=null)
			{
				storeTransport.disconnect();
			}
		}
		return true;
	}

	public static void receiveFromMail(MailStore storeTransport, Message m, List<MarkMailSync> markMails) throws Exception
	{
		String fromAgentId = "";
		String[] clientIds = m.getHeader("ClientId");
		if(clientIds!=null && clientIds.length > 0)
		{
			fromAgentId = clientIds[0];
		}
		if(!StringUtils.isNullOrEmpty(fromAgentId) && !ConfigManager.getCurrentConfig().getAgentId().equalsIgnoreCase(fromAgentId))
		{
			LogManager.logger.getLogSync().severe("The received Agentdata is not for this agent");

			//Build list for marking after the Mailstore Transport get closed
			MarkMailSync mm = new MarkMailSync();
			mm.markFailed = true;
			mm.markDate = new Date();
			mm.markMessage = m;
			mm.failedText = "Unknown AgentId";
			markMails.add(mm);

			return;
		}

		List<BodyPart> attachments = (List<BodyPart>) (List) storeTransport.getAttachments(m);
		for(BodyPart attachment : attachments)
		{
			if(agentDataPattern.matcher(attachment.getFileName()).matches())
			{
				AgentSyncData receivedData = null;
				try
				{
					Key agentKey = null;
					if(attachment.getFileName().contains("agentdata_3_"))
					{
						agentKey = AgentManager.getInstance().getAgentKey(ConfigManager.getCurrentConfig().getAgentId());
					}
					receivedData = parseDataArchive(
							AgentSyncHandler.getSystemConfig().getTempPath(),
							attachment.getFileName(),
							attachment.getInputStream(),
							agentKey);
					if (receivedData!=null)
					{
						LogManager.logger.getLogSync().info(new String("Handling incoming AgentData for agent: "+receivedData.agentId));
						if(ConfigManager.getCurrentConfig().getAgentId().equalsIgnoreCase(receivedData.agentId))
						{
							//Trying to handle received data only if the data is meant for this agent
							AgentSyncHandler sync = AgentSyncHandler.getNewInstance(receivedData.agentId);
							if(sync.handleReceivedData(receivedData))
							{
								//Build list for marking after the Mailstore Transport get closed
								MarkMailSync mm = new MarkMailSync();
								mm.markHandled = true;
								mm.markDate = new Date();
								mm.markMessage = m;
								markMails.add(mm);
							}
						}
						else
						{
							LogManager.logger.getLogSync().severe("The received Agentdata is not for this agent");
							//Build list for marking after the Mailstore Transport get closed
							MarkMailSync mm = new MarkMailSync();
							mm.markFailed = true;
							mm.markDate = new Date();
							mm.markMessage = m;
							mm.failedText = "Unknown AgentId";
							markMails.add(mm);
						}
					}
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
					LogManager.logger.getLogSync().severe(new String("Failed to handle sync data from: "+m.getFrom()+" !!!"));
				} finally {
					try
					{
						if(receivedData != null)
						{
							AgentSyncHandler.cleanUp(receivedData);
						}
						receivedData = null;
					}catch (Exception e) {
						ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
					}
				}
			}
		}
	}
	
	public static void markHandledMails(MailStore storeTransport, List<MarkMailSync> markMails) throws Exception
	{
		for(MarkMailSync mm : markMails)
		{
			if(mm.markHandled)
			{
				markAsHandled(storeTransport, mm.markMessage, mm.markDate);
			}
			if(mm.markFailed)
			{
				markAsFailed(storeTransport, mm.markMessage, mm.failedText, mm.markDate);
			}
		}
	}
	
	private static void markAsHandled(MailStore storeTransport, Message m, Date handledDate) throws Exception
	{
		switch (MailStoreTypes.get(storeTransport.getMailStoreConfig().getMailStoreType())) 
		{
			case IMAP :
			case IMAP_SSL:
			case IMAP_TLS:
			case IMAP_TLS_SSL:
				if(ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails())
				{
					MimeMessage mimeMsg = new MimeMessage((MimeMessage)m);
					mimeMsg.setSubject("["+(new SimpleDateFormat("dd-MM-yyyy HH:mm")).format(handledDate)+"] " + m.getSubject());
					storeTransport.addMessage(mimeMsg);
				}
				storeTransport.deleteMessage(m);
				break;
			case O365_IMAP:
				if(ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails())
				{
					MimeMessage mimeMsg = new MimeMessage((MimeMessage)m);
					//For Office 365 the Thread-Topic is set to the new subject as well
					mimeMsg.setSubject("["+(new SimpleDateFormat("dd-MM-yyyy HH:mm")).format(handledDate)+"] " + m.getSubject());
					mimeMsg.setHeader("Thread-Topic", mimeMsg.getSubject());
					storeTransport.addMessage(mimeMsg);
				}
				storeTransport.deleteMessage(m);
				break;
			case POP3:
			case POP3_SSL:
			case POP3_TLS:
			case POP3_TLS_SSL:
			case O365_POP:
				storeTransport.deleteMessage(m);
				break;
		}
	}
	
	private static void markAsFailed(MailStore storeTransport, Message m, String faildReason, Date faildDate) throws Exception
	{
		switch (MailStoreTypes.get(storeTransport.getMailStoreConfig().getMailStoreType())) 
		{
			case IMAP :
			case IMAP_SSL:
			case IMAP_TLS:
			case IMAP_TLS_SSL:
				if(ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails())
				{
					MimeMessage mimeMsg = new MimeMessage((MimeMessage)m);
					mimeMsg.setSubject("[Failed: "+(new SimpleDateFormat("dd-MM-yyyy HH:mm")).format(faildDate)+"] ["+faildReason+"] " + m.getSubject());
					storeTransport.addMessage(mimeMsg);
				}
				storeTransport.deleteMessage(m);
				break;
			case O365_IMAP:
				if(ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails())
				{
					MimeMessage mimeMsg = new MimeMessage((MimeMessage)m);
					//For Office 365 the Thread-Topic is set to the new subject as well
					mimeMsg.setSubject("[Failed: "+(new SimpleDateFormat("dd-MM-yyyy HH:mm")).format(faildDate)+"] ["+faildReason+"] " + m.getSubject());
					mimeMsg.setHeader("Thread-Topic", mimeMsg.getSubject());
					storeTransport.addMessage(mimeMsg);
				}
				storeTransport.deleteMessage(m);
				break;
			case POP3:
			case POP3_SSL:
			case POP3_TLS:
			case POP3_TLS_SSL:
			case O365_POP:
				storeTransport.deleteMessage(m);
				break;
		}
	}

	
	public void syncTime()
	{
		int httpRetry = 0;
		Date serverTime = null;
		Date agentTime = new Date();
		NetworkConfig netConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		switch(SyncModes.get(syncConfig.getSyncMode()))
		{
			case HTTP:
				try {
					LogManager.logger.getLogSync().info("Syncing local time with server time");
					HTTPConnection httpConn = new HTTPConnection();
					httpConn.setTimeout(syncConfig.getSyncServerTimeout());
					httpConn.setProxyServer(netConfig.getProxyServer());
					httpConn.setProxyPort(netConfig.getProxyPort());
					httpConn.setProxyUser(netConfig.getProxyUser());
					httpConn.setProxyPassword(netConfig.getProxyPassword());
					httpConn.setProxyUseDefault(netConfig.isProxyUseDefault());
					String uploadServer = syncConfig.getSyncServerURL();
					String serverURL = uploadServer + ":" + syncConfig.getSyncServerPort();
					String uploadURL = serverURL + "/sync/getTime/";

					httpConn.sendGet(
							// Time URL
							uploadURL, 
							// Login Data for Agent
							 agentId,
							 syncConfig.getSyncServerLoginName(), 
							 syncConfig.getSyncServerLoginPasswd());
					int responseCode = httpConn.getResponse();
					httpConn.close();

					switch (responseCode) {
					case 200:
						if (!StringUtils.isNullOrEmpty(httpConn.getHeaderField("serverTime")))	{
							serverTime = new DateTimeAdapter().unmarshal(httpConn.getHeaderField("serverTime"));
						}
						break;
					}
				} 
				catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				}
				break;
			case HTTPS:
				try {
					LogManager.logger.getLogSync().info("Syncing local time with server time");
					HTTPSConnection httpsConn = new HTTPSConnection();
					
					if(syncConfig.isCheckServerCert())
					{
						X509Certificate[] certChain = new X509Certificate[1];
						certChain[0]=CertGenerator.loadRootCa("rootCa", "<ca-keystore-password>".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath()+"/agentCA.p12");
						httpsConn.setTrusted(certChain);
						httpsConn.setThrustAllHosts(false);
					}
					else
					{
						httpsConn.setTrusted(null);
						httpsConn.setThrustAllHosts(true);
					}
					
					httpsConn.setUseSSLTunnel(netConfig.isProxyUseSSLTunnel());
					httpsConn.setTimeout(syncConfig.getSyncServerTimeout());
					httpsConn.setProxyServer(netConfig.getProxyServer());
					httpsConn.setProxyPort(netConfig.getProxyPort());
					httpsConn.setProxyUser(netConfig.getProxyUser());
					httpsConn.setProxyPassword(netConfig.getProxyPassword());
					httpsConn.setProxyUseDefault(netConfig.isProxyUseDefault());
					String uploadServer = syncConfig.getSyncServerURL();
					String serverURL = uploadServer + ":" + syncConfig.getSyncServerPort();
					String uploadURL = serverURL + "/sync/getTime/";
					
					httpsConn.sendGet(
							// Time URL
							uploadURL,
							// Login Data for Agent
							agentId,
							syncConfig.getSyncServerLoginName(),
							syncConfig.getSyncServerLoginPasswd());
					int responseCode = httpsConn.getResponse();
					httpsConn.close();
					
					switch (responseCode) {
					case 200:
						if (!StringUtils.isNullOrEmpty(httpsConn.getHeaderField("serverTime")))	{
							serverTime = new DateTimeAdapter().unmarshal(httpsConn.getHeaderField("serverTime").toString());
						}
						break;
					}
				} 
				catch (Exception e) 
				{
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);

				}
				break;
		}
		
		if(serverTime!=null && Math.abs(DateUtils.getMinuteDifference(serverTime, agentTime)) > 5)
		{
			try
			{
				LogManager.logger.getLogSync().info("Updateing local time");
				RuntimeUtils.getInstance().setMaschineDate(serverTime);
			} 
			catch (Exception ex) 
			{
				ErrorHandler.handleException(LogManager.logger.getLogSync(), ex, true);
			}
		}
	}

}
