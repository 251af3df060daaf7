/*
 * Handles REST GET and PUT calls for network features: reading the network scan log, sending a
 * test mail, testing a mail store login, running a network scan, sending a manual ticket and
 * setting interface addressing. Each method sets the locale and optionally logs the request. It
 * then builds AgentRequestParams and switches on the path info, where each case fills a JSONResult
 * or records exceptions in an ErrorCollector. Next it streams either an error result or a success
 * result, and last it clears the agent data's store handler. The scan run and the scan log read
 * share one LogEntryHandler, kept in the HTTP session under "ScanLog": PUT /runNetworkScan creates
 * and fills it, and GET /getScanLog drains it.
 */
package components.agent.backend.rest;

import components.agent.backend.AgentRequestParams;
import components.agent.manager.QueueManager;
import components.base.error.ErrorCollector;
import components.base.log.LogEntry;
import components.base.log.LogEntryHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.JSONResult;
import components.common.backend.StreamUtils;
import components.common.backend.login.IBackendLogin;
import components.common.mail.smtp.SMTPProperties;
import components.common.mail.store.MailStore;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.core.backend.AgentLocalization;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.device.tickets.ManualTicket;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet with one GET and one PUT handler; all request state lives in local variables, and only
 * the scan log handler is carried across requests, through the session.
 */
public class NetworkJSON extends HttpServlet {

	public IBackendLogin agentLogin;

	public NetworkJSON(IBackendLogin agentLogin) {
		this.agentLogin = agentLogin;
	}

	/**
	 * GET dispatcher for /getScanLog, /sendTestMail and /testMailStore; any other path becomes a
	 * localized invalid call error.
	 */
	@Override
	protected void doGet(HttpServletRequest restRequest, HttpServletResponse restResponse) throws ServletException, IOException {

		try {
			// Resets the request thread to normal priority; any failure is ignored so the request
			// is still handled.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		}
		catch (Exception e) {
		}

		String pathInfo = restRequest.getPathInfo();
		ErrorCollector ec = new ErrorCollector(LogManager.logger);
		JSONResult jResult = null;
		AgentRequestParams arp = null;
		AgentLocalization.setupLocale(restRequest);

		// Requests to /getScanLog are left out of request and parameter logging, so reads of the
		// scan log do not themselves add log lines.
		if (RuntimeUtils.getInstance().logRestRequests && !pathInfo.equals("/getScanLog")) {
			LogManager.logger.getLog().info(restRequest.toString());
		}

		try {
			arp = new AgentRequestParams(restRequest);
			if (RuntimeUtils.getInstance().logRestParams && !pathInfo.equals("/getScanLog")) {
				LogManager.logger.getLog().info(arp.toString());
			}
		}
		catch (Exception e) {
			// When the parameters cannot be built, the error is recorded and arp stays null, so
			// the switch is skipped and the error branch below writes the response.
			ec.handleException(e);
			LogManager.logger.getLog().info(restRequest.toString());
		}

		if (arp != null) {
			switch (pathInfo) {
			case "/getScanLog":
				jResult = new JSONResult(restRequest, restResponse);
				// This handler is put in the session by the PUT /runNetworkScan case; it stays
				// null until a scan has run in this session.
				LogEntryHandler leh = (LogEntryHandler) restRequest.getSession().getAttribute("ScanLog");
				if (leh != null) {
					jResult.success = true;
					jResult.message = "success";
					LogEntry le;
					// Takes entries until poll returns null, moving every queued entry into the
					// result data.
					while ((le = leh.poll()) != null) {
						jResult.addData(le);
					}
				}
				else {
					// With no scan log in the session, answers with a 302 back to the same URI and
					// returns at once, before any JSON is written and before the store handler is
					// cleared.
					restResponse.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
					restResponse.setHeader("Location", restRequest.getRequestURI());
					return;
				}
				break;

			case "/sendTestMail":
				jResult = new JSONResult(restRequest, restResponse);
				try {
					SMTPProperties sp = JSONMapper.fromJSON(arp.getParameter("smtpConfig"), SMTPProperties.class);
					// When the submitted SMTP password equals this fixed mask string, the password
					// from the saved SMTP config is used instead; the client secret below follows
					// the same rule.
					if (sp.getSmtpPasswd().equals("############")) {
						sp.setSmtpPasswd(arp.getAgentData().getConfigHandler().getSmtpConfig().getSmtpPasswd());
					}
					if (sp.getClientSecret().equals("############")) {
						sp.setClientSecret(arp.getAgentData().getConfigHandler().getSmtpConfig().getClientSecret());
					}
					String testRecipient = arp.getParameter("recipient");
					// Debug settings come from the system config, not the request; a log path of
					// "logs" gives the debug file "logs/smtpDebug.log".
					sp.setDebug(arp.getAgentData().getConfigHandler().getSystemConfig().isSmtpDebug());
					sp.setDebugFile(arp.getAgentData().getConfigHandler().getSystemConfig().getLogFilesPath() + "/smtpDebug.log");
					// The test mail is handed to the queue manager; if nothing throws, the shared
					// success branch below marks the result as successful.
					QueueManager.getInstance().sendTestMail(testRecipient, sp);
				}
				catch (JSONStreamException e) {
					ec.handleException(e);
				}
				catch (Exception e) {
					ec.handleException(e);
				}
				break;

			case "/testMailStore":
				jResult = new JSONResult(restRequest, restResponse);
				try {
					SyncConfig scfg = JSONMapper.fromJSON(arp.getParameter("syncConfig"), SyncConfig.class);
					if (scfg.getSyncServerLoginPasswd().equals("############")) {
						scfg.setSyncServerLoginPasswd(arp.getAgentData().getConfigHandler().getSyncConfig().getSyncServerLoginPasswd());
					}
					if (scfg.getMailStoreConfig().getMailStorePasswd().equals("############")) {
						scfg.getMailStoreConfig().setMailStorePasswd(arp.getAgentData().getConfigHandler().getSyncConfig().getMailStoreConfig()
								.getMailStorePasswd());
					}
					if (scfg.getMailStoreConfig().getClientSecret().equals("############")) {
						scfg.getMailStoreConfig().setClientSecret(arp.getAgentData().getConfigHandler().getSyncConfig().getMailStoreConfig()
								.getClientSecret());
					}
					// An incomplete store config is turned into an exception, so it is answered
					// through the error branch like any other failure.
					if (!scfg.checkStoreConfig()) {
						throw new Exception("Mail store not completly configured.");
					}
					// The store is connected and at once disconnected only to prove the settings
					// work; an exception from either call becomes the error response.
					MailStore mailStore = new MailStore();
					mailStore.initProperties(scfg.getMailStoreConfig(), arp.getAgentData().getConfigHandler().getNetworkConfig().getAllowedSSLProtocols());
					mailStore.connect(arp.getAgentData().getConfigHandler().getNetworkConfig());
					mailStore.disconnect();
				}
				catch (JSONStreamException e) {
					ec.handleException(e);
				}
				catch (Exception e) {
					ec.handleException(e);
				}
				break;

			default:
				try {
					// Unknown paths throw a localized message that contains the path, and the
					// catch records it with the extra false argument.
					throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, pathInfo));
				}
				catch (Exception e) {
					ec.handleException(e, false);
				}
			}
		}

		// JSONResultat ausgeben
		if (ec.hasError()) {
			// A fresh result replaces any partial one and carries the last message, the nested
			// message of the last error and every collected error as data.
			jResult = new JSONResult(restRequest, restResponse);
			jResult.success = false;
			jResult.message = ec.lastMessage;
			jResult.nestedMessage = ec.lastError.getNestedMessage();
			jResult.setData(ec.getErrors());
			try {
				jResult.stream2Json();
			}
			catch (JSONStreamException e) {
				ec.handleException(e);
				// If the JSON cannot be streamed, the response falls back to HTTP 500 with the
				// last error message.
				restResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ec.lastMessage);
			}
		}
		else {
			try {
				// Every successful GET case ends with success true and the message "success",
				// whatever the case set before.
				jResult.success = true;
				jResult.message = "success";
				jResult.stream2Json();
			}
			catch (JSONStreamException e) {
				ec.handleException(e);
				restResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ec.lastMessage);
			}
		}

		// Eventuelle Datenbankverbindungen schliessen.
		try {
			// Any exception here is ignored, including the one raised when arp is null after a
			// parameter failure.
			arp.getAgentData().clearStoreHandler();
		}
		catch (Exception e) {
		}
	}

	/**
	 * PUT dispatcher whose cases read their input as JSON from the request body; unknown paths
	 * become a localized invalid call error.
	 */
	@Override
	protected void doPut(HttpServletRequest restRequest, HttpServletResponse restResponse) throws ServletException, IOException {

		String pathInfo = restRequest.getPathInfo();
		ErrorCollector ec = new ErrorCollector(LogManager.logger);
		JSONResult jResult = null;
		AgentRequestParams arp = null;
		AgentLocalization.setupLocale(restRequest);

		if (RuntimeUtils.getInstance().logRestRequests) {
			LogManager.logger.getLog().info(restRequest.toString());
		}

		String body = "";
		try {
			// The whole body is read once, before the parameters are built, and the string is
			// reused by every case below.
			body = StreamUtils.getStringFromRequest(restRequest);
			if (RuntimeUtils.getInstance().logRestParams) {
				LogManager.logger.getLog().info(body);
			}

			arp = new AgentRequestParams(restRequest);
			if (RuntimeUtils.getInstance().logRestParams) {
				LogManager.logger.getLog().info(arp.toString());
			}
		}
		catch (Exception e) {
			ec.handleException(e);
		}

		if (arp != null) {
			switch (pathInfo) {

			case "/runNetworkScan":
				// The first scan in a session creates the handler and stores it, so later GET
				// /getScanLog calls can read it.
				LogEntryHandler ledh = (LogEntryHandler) restRequest.getSession().getAttribute("ScanLog");
				if (ledh == null) {
					ledh = new LogEntryHandler();
					restRequest.getSession().setAttribute("ScanLog", ledh);
				}

				// When a scan is already running, the answer has success false, the localized busy
				// message and a ScanResult carrying that message.
				if (NetworkManager.getInstance().isScanning()) {
					try {
						jResult = new JSONResult(restRequest, restResponse);
						jResult.success = false;
						jResult.message = ThreadLocalizer.getRestLocalizer().allreadyScanning;
						jResult.addData(new ScanResult(0, 0, -500, jResult.message));
					}
					catch (Exception e) {
						ec.handleException(e);
					}
				}
				else {
					jResult = new JSONResult(restRequest, restResponse);
					// The handler is attached to the logger under "netscan" only while this scan
					// runs, and it is cleared first, so the queue holds only entries of this run.
					LogManager.logger.addLogHandler("netscan", ledh);
					ledh.clear();

					ScanSettings settings;
					try {
						settings = JSONMapper.fromJSON(body, ScanSettings.class);
						// firstTime is true only when the agent has no managed devices yet.
						settings.firstTime = arp.getAgentData().getDeviceHandler().getManagedDevices().count() == 0;
						settings.scanGroupHandling = ConfigManager.getCurrentConfig().getNetworkConfig().getScanGroupHandling();
						// Scanning is checked again just before the start, since another request
						// may have begun a scan after the first check.
						if (!NetworkManager.getInstance().isScanning()) {
							// The scan result goes into the data, and the request answers only
							// once scanforDevices has returned.
							jResult.addData(NetworkManager.getInstance().scanforDevices(settings));
						}
						else {
							jResult.success = false;
							jResult.message = ThreadLocalizer.getRestLocalizer().allreadyScanning;
							jResult.addData(new ScanResult(0, 0, -500, jResult.message));
						}
					}
					catch (Exception e) {
						ec.handleException(e);
					}
					// Runs after the catch, so the handler is detached whether the scan finished
					// or threw an Exception.
					LogManager.logger.removeLogHandler("netscan", ledh);
				}
				break;

			case "/sendTicketMail":
				try {
					jResult = new JSONResult(restRequest, restResponse);
					// The body is parsed as a ManualTicket and passed as is to the notification
					// handler.
					ManualTicket mt = JSONMapper.fromJSON(body, ManualTicket.class);

					arp.getAgentData().getNotificationHandler().sendManualTicket(mt);
				}
				catch (JSONStreamException e) {
					ec.handleException(e);
				}
				catch (Exception e) {
					ec.handleException(e);
				}
				break;

			case "/configInterface":
				try {
					jResult = new JSONResult(restRequest, restResponse);
					NetworkConfig value = JSONMapper.fromJSON(body, NetworkConfig.class);

					// With static addressing, the IP address, net mask, gateway and DNS server
					// must all be non-empty, or a localized error is raised; the DNS search value
					// is not checked. With DHCP on, the values pass unchecked.
					if (!value.isUseDHCP()) {
						boolean good = true;
						if (StringUtils.isNullOrEmpty(value.getIpAddress()))
							good = false;
						if (StringUtils.isNullOrEmpty(value.getNetMask()))
							good = false;
						if (StringUtils.isNullOrEmpty(value.getGateway()))
							good = false;
						if (StringUtils.isNullOrEmpty(value.getDnsServer()))
							good = false;

						if (!good) {
							throw new Exception(ThreadLocalizer.getRestLocalizer().invalidInterfaceParameteres);
						}
					}

					// The validated values are passed to setPI2 on the network config held by the
					// agent's config handler.
					arp.getAgentData().getConfigHandler().getNetworkConfig().setPI2(value.isUseDHCP(), value.getIpAddress(), value.getNetMask(),
							value.getGateway(), value.getDnsServer(), value.getDnsSearch());
				}
				catch (JSONStreamException e) {
					ec.handleException(e);
				}
				catch (Exception e) {
					ec.handleException(e);
				}
				break;

			default:
				try {
					throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, pathInfo));
				}
				catch (Exception e) {
					ec.handleException(e, false);
				}
				break;
			}
		}

		// JSONResultat ausgeben
		if (ec.hasError()) {
			jResult = new JSONResult(restRequest, restResponse);
			jResult.success = false;
			jResult.message = ec.lastMessage;
			jResult.nestedMessage = ec.lastError.getNestedMessage();
			jResult.setData(ec.getErrors());
			try {
				jResult.stream2Json();
			}
			catch (JSONStreamException e) {
				ec.handleException(e);
				restResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ec.lastMessage);
			}
		}
		else {
			try {
				// A busy scan answer keeps success false and its message; every other result
				// becomes success true with "success". For example, if a scan is already running,
				// the message equals allreadyScanning, so both fields stay as set.
				if (!ThreadLocalizer.getRestLocalizer().allreadyScanning.equals(jResult.message)) {
					jResult.success = true;
					jResult.message = "success";
				}
				jResult.stream2Json();
			}
			catch (JSONStreamException e) {
				ec.handleException(e);
				restResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ec.lastMessage);
			}
		}

		// Eventuelle Datenbankverbindungen schliessen.
		try {
			// Same cleanup as in doGet; failures, including a null arp, are ignored.
			arp.getAgentData().clearStoreHandler();
		}
		catch (Exception e) {
		}
	}

}
