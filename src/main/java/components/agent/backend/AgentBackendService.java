/*
 * Runs the agent's embedded Jetty web server, which serves the desktop GUI files and the JSON data
 * services on a plain HTTP port, an HTTPS port or both. A caller first runs initServer, which
 * builds the server and handlers, and then startServer, which reads the network config, attaches
 * connectors and starts. If the configured ports cannot be bound, startServer tries fixed fallback
 * port pairs and writes the pair that works back into the config. Handlers, connectors and the
 * running flag live in public fields that stopServer and restartServer reuse, and restartServer
 * rebuilds the handlers before starting again.
 */
package components.agent.backend;

import components.agent.backend.rest.DefinitionsJSON;
import components.agent.backend.rest.DevicesJSON;
import components.agent.backend.rest.MasterJSON;
import components.agent.backend.rest.NetworkJSON;
import components.agent.backend.rest.NotificationsJSON;
import components.agent.backend.rest.StatisticsJSON;
import components.agent.backend.rest.SystemJSON;
import components.agent.manager.AgentManager;
import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.IBackendService;
import components.common.backend.login.IBackendLogin;
import components.core.backend.AgentSessionTracker;
import components.core.backend.rest.BackendJSON;
import components.core.helpers.CertGenerator;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;

import java.io.File;
import java.net.BindException;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class AgentBackendService implements IBackendService {

	/**
	 * Created lazily on the first getInstance call; the constructor is also public, so other
	 * instances can exist beside this one.
	 */
	private static AgentBackendService instance = null;
	/**
	 * The same login object is handed to every JSON servlet and also supplies the HMAC digest for
	 * the login service.
	 */
	public IBackendLogin backendLogin = new AgentLogin();

	// backend server
	public Server backendServer;

	/**
	 * These handler fields are replaced on each initHandlers call, so they always refer to the
	 * most recent build.
	 */
	public SecurityHandler securityHandler = null;
	public SecurityHandler localAgentSecurityHandler = null;
	public ServletHandler servletHandler = null;
	public ServletHandler localAgentHandler = null;
	public ServletContextHandler contextHandler = null;
	public ServletContextHandler localAgentContextHandler = null;
	public HandlerList handlers = null;
	/**
	 * Set true only at the end of a successful startServer and reset by stopServer, whether or not
	 * a server was running.
	 */
	public boolean isRunning = false;
	
	/**
	 * These update fields are recorded by the four-argument stopServer and are not read anywhere
	 * in this class.
	 */
	public boolean restartService = false;
	public String runUpdate = "";
	public String updateVersion = "";
	public String updateBuild = "";
	public String updateType = "";
	
	public static AgentBackendService getInstance() {
		if (instance == null) {
			instance = new AgentBackendService();
		}
		return instance;
	}

	public AgentBackendService() {
		// The properties must be set before Jetty logs anything; they route Jetty logging to
		// java.util.logging and turn its levels off.
		System.setProperty("org.eclipse.jetty.util.log.class",
				"org.eclipse.jetty.util.log.JavaUtilLog");
		System.setProperty("org.eclipse.jetty.LEVEL", "OFF");
		System.setProperty("org.eclipse.jetty.http.LEVEL", "OFF");
		System.setProperty("org.eclipse.jetty.io.ChanelEndPoint.LEVEL", "OFF");
		
		// The value "none" turns off session ids in URL path parameters, so sessions travel only
		// in the cookie.
		System.setProperty("org.eclipse.jetty.servlet.SessionIdPathParameterName", "none");
	}

	/**
	 * initServer must run before startServer, because startServer attaches connectors and handlers
	 * to this server instance.
	 */
	public void initServer() {
		backendServer = new Server();
		initHandlers();

	}

	public void joinServer() throws InterruptedException {
		backendServer.join();
	}

	/**
	 * Builds a fresh set of handlers each time it is called; startServer then installs the handler
	 * list on the server.
	 */
	protected void initHandlers() {

		securityHandler = getSecurityHandler();
		localAgentSecurityHandler = getLocalAgentSecurityHandler();

		// The main context keeps sessions for GUI logins, while the local agent context only adds
		// security.
		contextHandler = new ServletContextHandler(
				ServletContextHandler.SESSIONS);
		localAgentContextHandler = new ServletContextHandler(
				ServletContextHandler.SECURITY);

		// In dev mode the GUI is served from the source tree, otherwise from the installed gui
		// folder; a resource collection looks up each path in the listed folders in order.
		if (RuntimeUtils.getInstance().useDevGUI) {
			ResourceCollection rCol = new ResourceCollection(new String[] {
					 "../Gui/", "../Gui/agent/",
					"../Gui/login/",});
			contextHandler.setBaseResource(rCol);

		} else {
			ResourceCollection rCol = new ResourceCollection(
					new String[] { "./gui/","./gui/desktop/","./gui/login/" });
			contextHandler.setBaseResource(rCol);
		}
		contextHandler.setContextPath("/");
		contextHandler.setInitParameter("org.eclipse.jetty.servlet.SessionCookie",
				"AGENTSESSIONID");
		contextHandler.setInitParameter(
				"org.eclipse.jetty.servlet.SessionIdPathParameterName", "none");
		// The HttpOnly flag of the session cookie follows the network config.
		contextHandler
				.getServletContext()
				.getSessionCookieConfig()
				.setHttpOnly(
						ConfigManager.getCurrentConfig().getNetworkConfig().isHttpOnlyCookies());

		contextHandler.getServletContext().getSessionCookieConfig()
				.setComment("SameSite=none");

		contextHandler.setWelcomeFiles(new String[] { "index.html" });

		localAgentContextHandler.setContextPath("/localAgent/");

		ContextHandler unsecureContextHandler = null;

		// The redirect applies only when both ports and the redirect option are enabled. Virtual
		// host names that begin with "@" match connector names, and startServer names its
		// connectors "unsecured" and "secured". The result is that plain HTTP requests reach only
		// the redirect handler and the local agent context, while the GUI answers only on HTTPS.
		if (ConfigManager.getCurrentConfig().getNetworkConfig().isServerPortEnabled()
				&& ConfigManager.getCurrentConfig().getNetworkConfig().isSecureServerPortEnabled()
				&& ConfigManager.getCurrentConfig().getNetworkConfig().isSecureRedirectEnabled()) {

			unsecureContextHandler = new ContextHandler();
			unsecureContextHandler.setContextPath("/");
			// SecuredRedirectHandler builds the redirect target from the secure scheme and port
			// that startServer puts in the unsecured connector's HttpConfiguration.
			unsecureContextHandler.setHandler(new SecuredRedirectHandler());

			unsecureContextHandler.setVirtualHosts(new String[] { "@unsecured" });
			contextHandler.setVirtualHosts(new String[] { "@secured" });
			localAgentContextHandler.setVirtualHosts(new String[] {
					 "@unsecured","@secured" });
		}

		contextHandler.setSecurityHandler(securityHandler);
		localAgentContextHandler
				.setSecurityHandler(localAgentSecurityHandler);

		// The tracker is registered both as a context listener and as a session listener, so it
		// receives context events and session create and destroy events.
		AgentSessionTracker tracker = new AgentSessionTracker(ConfigManager.getCurrentConfig().getSystemConfig()
				.getTempPath(), AgentManager.getInstance()
				.getSessionDataHandler(ConfigManager.getCurrentConfig().getAgentId()));
		contextHandler.addEventListener(tracker);
		contextHandler.getSessionHandler().addEventListener(tracker);

		servletHandler = contextHandler.getServletHandler();

		// The default servlet serves the static GUI files from the base resources, and
		// dirAllowed=false stops it from listing directories.
		ServletHolder servlet = new ServletHolder(new DefaultServlet());
		servlet.setInitParameter("dirAllowed", "false");
		servlet.getInitParameterNames();
		servletHandler.addServletWithMapping(servlet, "/");

		// Each JSON servlet answers under its own /json/ prefix. Jetty picks the longest matching
		// path, so these mappings take precedence over the default servlet at "/".
		servletHandler.addServletWithMapping(new ServletHolder(new DevicesJSON(
				backendLogin)), "/json/devices/*");

		servletHandler.addServletWithMapping(new ServletHolder(new NetworkJSON(
				backendLogin)), "/json/network/*");

		servletHandler.addServletWithMapping(new ServletHolder(new SystemJSON(
				backendLogin)), "/json/system/*");

		servletHandler.addServletWithMapping(new ServletHolder(new MasterJSON(
				backendLogin)), "/json/master/*");

		servletHandler.addServletWithMapping(new ServletHolder(
				new DefinitionsJSON(backendLogin)), "/json/definition/*");

		servletHandler.addServletWithMapping(new ServletHolder(
				new StatisticsJSON(backendLogin)), "/json/statistics/*");
		
		servletHandler.addServletWithMapping(new ServletHolder(
				new NotificationsJSON(backendLogin)), "/json/notifications/*");

		// The backend servlet also receives this service.
		servletHandler.addServletWithMapping(new ServletHolder(
				new BackendJSON(backendLogin,this)), "/json/backend/*");
		
		// HandlerList passes a request to each handler in turn until one of them handles it. The
		// local agent context comes first, then the redirect handler, then the GUI context.
		handlers = new HandlerList();
		handlers.addHandler(localAgentContextHandler);

		if (unsecureContextHandler != null) {
			handlers.addHandler(unsecureContextHandler);
		}

		handlers.addHandler(contextHandler);

	}

	/**
	 * Does nothing unless at least one port is enabled in the config, so in that case isRunning
	 * keeps its previous value.
	 */
	public void startServer() throws Exception {

		if (ConfigManager.getCurrentConfig().getNetworkConfig().isServerPortEnabled()
				|| ConfigManager.getCurrentConfig().getNetworkConfig().isSecureServerPortEnabled()) {

			// A new session id is issued after a login.
			securityHandler.setSessionRenewedOnAuthentication(true);
			securityHandler.setServer(backendServer);
			backendServer.setHandler(handlers);

			// Jetty gets 2000 ms to stop gracefully, and stopAtShutdown makes it stop when the JVM
			// exits.
			backendServer.setStopTimeout(2000);
			backendServer.setStopAtShutdown(true);

			// The configured values are captured before any fallback changes them, so they can be
			// compared after startup.
			int port = ConfigManager.getCurrentConfig().getNetworkConfig().getServerPort();
			int securePort = ConfigManager.getCurrentConfig().getNetworkConfig().getSecureServerPort();
			boolean startUnsecured = ConfigManager.getCurrentConfig().getNetworkConfig().isServerPortEnabled();
			boolean startSecured = ConfigManager.getCurrentConfig().getNetworkConfig().isSecureServerPortEnabled();

			if (!startServer( ConfigManager.getCurrentConfig().getNetworkConfig().isServerPortEnabled(), 
					ConfigManager.getCurrentConfig().getNetworkConfig().getServerPort(),
					ConfigManager.getCurrentConfig().getNetworkConfig().isSecureServerPortEnabled(), 
					ConfigManager.getCurrentConfig().getNetworkConfig().getSecureServerPort())) {

				// try default, standard ports 80/443, 5000/5443, 8000/8443
				for (int i = 0; i < 3; i++) {

					boolean config = false;
					switch (i) {
					case 0:
						if (ConfigManager.getCurrentConfig().getNetworkConfig().getServerPort() != 80) {
							ConfigManager.getCurrentConfig().getNetworkConfig().setServerPort(80);
							ConfigManager.getCurrentConfig().getNetworkConfig().setSecureServerPort(443);
							config = true;
						}
						break;
					case 1:
						ConfigManager.getCurrentConfig().getNetworkConfig().setServerPort(5000);
						ConfigManager.getCurrentConfig().getNetworkConfig().setSecureServerPort(5443);
						config = true;
						break;
					case 2:
						ConfigManager.getCurrentConfig().getNetworkConfig().setServerPort(8000);
						ConfigManager.getCurrentConfig().getNetworkConfig().setSecureServerPort(8443);
						config = true;
						break;
					case 3:
						ConfigManager.getCurrentConfig().getNetworkConfig().setServerPort(9000);
						ConfigManager.getCurrentConfig().getNetworkConfig().setSecureServerPort(9443);
						config = true;
						break;
					}

					if (config) {
						if (startServer(ConfigManager.getCurrentConfig().getNetworkConfig().isServerPortEnabled(), 
								ConfigManager.getCurrentConfig().getNetworkConfig().getServerPort(),
								ConfigManager.getCurrentConfig().getNetworkConfig().isSecureServerPortEnabled(), 
								ConfigManager.getCurrentConfig().getNetworkConfig().getSecureServerPort())) {
							break;
						}
					}
				}
			}

			// The server is not started when the configured pair and every fallback pair failed.
			if (!backendServer.isStarted()) {
				throw new Exception("Failed to start "
						+ Branding.agentName + " GUI and Data Services");
			}

			// The port pair is saved only on the first successful start. The desktop URL file is
			// rebuilt only if a fallback pair or enabled flag now differs from what was
			// configured.
			if (!ConfigManager.getCurrentConfig().getNetworkConfig().isPortDetected()) {
				ConfigManager.getCurrentConfig().getNetworkConfig().setPortDetected(true);
				ConfigManager.getCurrentConfig().getNetworkConfig().save(ConfigManager.getCurrentConfig().getConfigPath(),true,false);

				if (port != ConfigManager.getCurrentConfig().getNetworkConfig().getServerPort()
						|| securePort != ConfigManager.getCurrentConfig().getNetworkConfig().getSecureServerPort()
						|| startUnsecured != ConfigManager.getCurrentConfig().getNetworkConfig().isServerPortEnabled()
						|| startSecured != ConfigManager.getCurrentConfig().getNetworkConfig().isSecureServerPortEnabled()) {
					ConfigManager.getCurrentConfig().getNetworkConfig().rebuildDesktopUrlFile();
				}

			}
			
			isRunning = true;
		}
	}

	/**
	 * Takes the shutdown lock from LockManager before stopping a running server. isRunning is
	 * cleared even if no server was started.
	 */
	public void stopServer() throws Exception {
		if (backendServer != null && backendServer.isStarted()) {
			
			LogManager.logger.getLog().info(
					 "Stopping "
							+ Branding.agentName + " GUI and Data Services");
			
			LockManager.getInstance().getShutDownLock();
			backendServer.stop();
		}
		
		isRunning = false;
	}
	
	/**
	 * runUpdate must not be null, because equalsIgnoreCase is called on it. Only "restartservice",
	 * in any letter case, sets restartService; the other values are stored as given and the server
	 * is then stopped.
	 */
	public void stopServer(String runUpdate,String updateVersion,String updateBuild,String updateType) throws Exception {
		
		this.runUpdate = runUpdate;
		if (this.runUpdate.equalsIgnoreCase("restartservice")) {
			this.restartService = true;
		}
		this.updateVersion = updateVersion;
		this.updateBuild = updateBuild;
		this.updateType = updateType;
		
		stopServer();
	}
	
	public boolean isStarted() {
		
		if (backendServer != null) {
			return backendServer.isStarted();
		}
		return false;
	}

	/**
	 * Tries one port pair. A disabled or failed part adds no connector. Returns true if the server
	 * started. A bind failure or any other start error returns false, so the caller can try
	 * another pair.
	 */
	protected boolean startServer(boolean unsecuredEnabled, int port,
			boolean securedEnabled, int securePort) {
		ServerConnector connector = null;
		ServerConnector securedConnector = null;

		if (unsecuredEnabled) {
			LogManager.logger.getLog().info(
					"Trying to start " + Branding.agentName
							+ " GUI and Data Services on port: " + port);

			HttpConfiguration http_config = new HttpConfiguration();
			// The unsecured connector records the secure port and the https scheme, which the
			// redirect handler uses to build its target.
			http_config.setSecurePort(securePort);
			http_config.setSecureScheme("https");

			connector = new ServerConnector(backendServer,
					new ConnectionFactory[] { new HttpConnectionFactory(
							http_config) });
			// These connector names are what the "@unsecured" and "@secured" virtual hosts in
			// initHandlers match.
			connector.setName("unsecured");
			connector.setPort(port);

		}

		if (securedEnabled) {

			LogManager.logger
					.getLog()
					.info("Trying to start "
							+ Branding.agentName
							+ " GUI and Data Services on secured port: "
							+ securePort);

			// check certificate
			try {

				File cert = new File(ConfigManager.getCurrentConfig().getSystemConfig().getCertPath()
						+ "/agent.jks");
				// The keystore is generated only when the file is missing, using the CA store next
				// to it and the host's IPv4 networks. An existing keystore is reused as it is.
				if (!cert.isFile()) {

					CertGenerator.generateCert(ConfigManager.getCurrentConfig().getSystemConfig()
							.getCertPath()
							+ "/agent.jks", "keystore-secret",
							ConfigManager.getCurrentConfig().getSystemConfig().getCertPath()
									+ "/agentCA.p12", NetworkManager
									.getInstance().getIPV4Networks(), null);
				}

			} catch (Exception t) {

				ErrorHandler.handleException(t);

				LogManager.logger.getLog().severe(
						"Failed to generate Agent SSL Certificate");
				LogManager.logger
						.getLog()
						.severe("Failed to start "
								+ Branding.agentName
								+ " GUI and Data Services on secured port: "
								+ securePort);

				// If certificate generation fails, the HTTPS connector is skipped for this attempt
				// and only the plain port, if enabled, is started.
				securedEnabled = false;
			}

			if (securedEnabled) {

				// start agent https
				HttpConfiguration https_config = new HttpConfiguration();
				// SecureRequestCustomizer marks requests that arrive over TLS as secure.
				https_config.addCustomizer(new SecureRequestCustomizer());
				SslContextFactory sslContextFactory = new SslContextFactory.Server();

				sslContextFactory.setKeyStorePath(ConfigManager.getCurrentConfig().getSystemConfig()
						.getCertPath()
						+ "/agent.jks");
				sslContextFactory.setKeyStorePassword("keystore-secret");
				sslContextFactory.setKeyManagerPassword("keystore-secret");
				sslContextFactory.setCertAlias("keystore-secret");

				// Cipher suites come from a comma-separated system property, while the allowed
				// protocols come from a space-separated config value.
				if (!StringUtils.isNullOrEmpty(System
						.getProperty("https.cipherSuites"))) {
					sslContextFactory.setIncludeCipherSuites(System
							.getProperty("https.cipherSuites").split(","));
				}

				if(!StringUtils.isNullOrEmpty(ConfigManager.getCurrentConfig().getNetworkConfig().getAllowedSSLProtocols())) {
					sslContextFactory.setIncludeProtocols(ConfigManager.getCurrentConfig().getNetworkConfig().getAllowedSSLProtocols().split(" "));
				}	

				// SSL, SSLv2 and SSLv3 are always excluded, whatever the config includes.
				sslContextFactory.setExcludeProtocols("SSL","SSLv2","SSLv3");

				// The SSL factory decrypts the stream and hands it, as http/1.1, to the HTTP
				// factory that follows it.
				securedConnector = new ServerConnector(
						backendServer,
						new ConnectionFactory[] {
								new SslConnectionFactory(sslContextFactory,
										"http/1.1"),
								new HttpConnectionFactory(https_config) });

				securedConnector.setName("secured");
				securedConnector.setPort(securePort);

			}

		}

		// setConnectors replaces the connectors from any earlier attempt, so a failed pair does
		// not stay attached. When neither connector was built, the connectors are left unchanged.
		if (connector != null && securedConnector != null) {
			backendServer.setConnectors(new Connector[] { connector,
					securedConnector });
		} else if (connector != null) {
			backendServer.setConnectors(new Connector[] { connector });
		} else if (securedConnector != null) {
			backendServer.setConnectors(new Connector[] { securedConnector });
		}

		try {

			backendServer.start();

			if (connector != null) {
				LogManager.logger.getLog().info(
						Branding.agentName
								+ " GUI and Data Services started on port: "
								+ port);
			}

			if (securedConnector != null) {
				LogManager.logger
						.getLog()
						.info(Branding.agentName
								+ " GUI and Data Services started on secured port: "
								+ securePort);
			}

			return true;

		} catch (MultiException exc) {

			// Jetty can wrap a bind failure in a MultiException. For example, with port 80 in use,
			// the cause is a BindException, so only "port in use" warnings are logged and false
			// sends the caller on to the next pair.
			if (exc.getCause() instanceof BindException) {

				if (connector != null) {
					LogManager.logger
							.getLog()
							.warning(Branding.agentName
									+ " GUI and Data Services not started on port: "
									+ port + ". Port allready in use!");

				}

				if (securedConnector != null) {
					LogManager.logger
							.getLog()
							.warning(Branding.agentName
									+ " GUI and Data Services not started on secured port: "
									+ securePort
									+ ". Port allready in use!");
				}

			} else {
				ErrorHandler.handleException(exc);
			}

			return false;

		} catch (BindException ex) {

			if (connector != null) {
				LogManager.logger
						.getLog()
						.warning(Branding.agentName
								+ " GUI and Data Services not started on port: "
								+ port + ". Port allready in use!");

			}

			if (securedConnector != null) {
				LogManager.logger
						.getLog()
						.warning(Branding.agentName
								+ " GUI and Data Services not started on secured port: "
								+ securePort
								+ ". Port allready in use!");
			}
			return false;
		} catch (Exception ex) {
			ErrorHandler.handleException(ex);
			return false;
		}
	}

	/**
	 * Stops a running server, builds new handlers from the current config and runs the full start
	 * sequence, including the port fallback.
	 */
	public void restartServer() throws Exception {

		LogManager.logger.getLog().info(
				"Stopping "
						+ Branding.agentName + " GUI and Data Services");
		if (backendServer != null && backendServer.isStarted()) {
			backendServer.stop();
		}

		initHandlers();
		startServer();
	}

	/**
	 * Requests to the GUI context must be authenticated with the user or admin role.
	 * AgentAuthenticator uses "/login/" both as the login page and as the error page.
	 */
	protected SecurityHandler getSecurityHandler() {

		Constraint constraint = new Constraint("JSON", "user");

		constraint.setAuthenticate(true);
		constraint.setRoles(new String[] { "user", "admin" });

		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setConstraint(constraint);
		mapping.setPathSpec("/json/*");
		// A ConstraintMapping holds one path spec, so this later value is the one the mapping
		// keeps.
		mapping.setPathSpec("/*");

		ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
		securityHandler.setRealmName(Branding.agentShortName);

		securityHandler.addConstraintMapping(mapping);
		securityHandler.setAuthenticator(new AgentAuthenticator("/login/",
				"/login/", false));

		securityHandler.setLoginService(getAgentLoginService());

		return securityHandler;
	}

	/**
	 * Requests under /localAgent/ must be authenticated with the service or bot role by
	 * LocalAgentAuthenticator. This handler sets no login service.
	 */
	protected SecurityHandler getLocalAgentSecurityHandler() {

		Constraint constraint = new Constraint("localAgent", "service");

		constraint.setAuthenticate(true);
		constraint.setRoles(new String[] { "service", "bot" });

		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setConstraint(constraint);
		mapping.setPathSpec("/localAgent/*");

		ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
		securityHandler.setRealmName(Branding.agentShortName);

		securityHandler.addConstraintMapping(mapping);
		securityHandler.setAuthenticator(new LocalAgentAuthenticator());

		return securityHandler;
	}

	/**
	 * A new login service is created on each call, with the realm name and the HMAC digest from
	 * the shared backend login.
	 */
	protected AgentLoginService getAgentLoginService() {
		return new AgentLoginService(Branding.agentShortName,
				backendLogin.getHMACDigest());
	}

}
