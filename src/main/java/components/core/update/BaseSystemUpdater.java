package components.core.update;

import components.agent.backend.AgentBackendService;
import components.agent.interfaces.IAgentHandlers;
import components.base.branding.Branding;
import components.base.log.LogManager;
import components.base.net.HTTPSConnection;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.ZipUtils;
import components.base.version.UpdateRequest;
import components.common.configuration.UpdateTestMode;
import components.core.configuration.NetworkConfig;
import components.core.configuration.UpdateConfig;
import components.core.locale.ThreadLocalizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Checks, unpacks and starts updates. Program updates are installed by the updater.jar of the package, started
 * after the agent has stopped. updateTest, when set, points the update URLs at a test server.
 */
public class BaseSystemUpdater
{
	/**
	 * Product types passed to buildUpdateRequest.
	 */
	private static final int PRODUCT_MODEL = 2, PRODUCT_JRE = 98;

	/**
	 * Static, so it applies to every updater. Null means the URLs of the saved update
	 * configuration are used.
	 */
	public static UpdateTestMode updateTest;

	/** @return a connection using the proxy of the network settings */
	protected HTTPSConnection getHTTPSConnection(NetworkConfig config)
	{
		HTTPSConnection c = new HTTPSConnection();
		c.setProxyServer(config.getProxyServer());
		c.setProxyPort(config.getProxyPort());
		c.setProxyUser(config.getProxyUser());
		c.setProxyPassword(config.getProxyPassword());
		c.setProxyUseDefault(config.isProxyUseDefault());
		c.setUseSSLTunnel(config.isProxyUseSSLTunnel());
		return c;
	}

	/** restores the saved update URLs (undoing a switch to the sync server), or the test URLs in test mode */
	protected void switchToNormalUpdateURL(IAgentHandlers handlers) throws Exception
	{
		UpdateConfig config = handlers.getConfigHandler().getUpdateConfig();
		// In test mode the configuration is not reloaded; only the four URLs are replaced.
		if (updateTest != null)
		{
			config.setAgentUpdateUrl(updateTest.getAgentUpdateUrl());
			config.setModelUpdateUrl(updateTest.getModelUpdateUrl());
			config.setKeyUpdateUrl(updateTest.getKeyUpdateUrl());
			config.setJREUpdateUrl(updateTest.getJREUpdateUrl());
		}
		else config.load(handlers.getConfigHandler().getSystemConfig().getConfigPath());
	}

	/** sends the update request of the product type to url/checkVersion; @return the server's answer */
	private UpdateRequest check(IAgentHandlers handlers, String url, int productType, boolean autoRequest) throws Exception
	{
		UpdateRequest request = handlers.getLicenseHandler().buildUpdateRequest(productType);
		request.autoRequest = autoRequest;
		// The answer body is a Base64-encoded UpdateRequest that replaces the request sent.
		HTTPSConnection connection = send(handlers, url + "/checkVersion", request);
		StringWriter result = new StringWriter();
		FileUtils.rewrite(connection.getResponseStream(), result);
		request = UpdateRequest.fromBase64(result.toString());
		// The server can report failure in a 200 answer; its message then goes into the exception.
		if (!request.success)
			throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, request.resultMessage));
		return request;
	}

	private HTTPSConnection send(IAgentHandlers handlers, String url, UpdateRequest request) throws Exception
	{
		UpdateConfig config = handlers.getConfigHandler().getUpdateConfig();
		HTTPSConnection connection = getHTTPSConnection(handlers.getConfigHandler().getNetworkConfig());
		connection.sendUpdateRequest(url, request.productId, config.getUpdateLogin(), config.getUpdatePasswd(), request);
		// Any status other than 200 fails before the body is read.
		if (connection.getResponse() != 200)
			throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, connection.getResponse()));
		return connection;
	}

	/** downloads the package of the request from url/getVersion into tempPath; @return the package file */
	private String download(IAgentHandlers handlers, String url, UpdateRequest request, String tempPath) throws Exception
	{
		// The file name comes from the server's answer.
		String file = tempPath + "/" + request.updateFileName;
		FileUtils.rewrite(send(handlers, url + "/getVersion", request).getResponseStream(), file);
		return file;
	}

	/** asks the JRE update server whether a new runtime is available */
	public UpdateRequest checkForJREUpdate(IAgentHandlers handlers, boolean autoRequest) throws Exception
	{
		// Resets the URLs before every check, so an earlier switch does not carry over.
		switchToNormalUpdateURL(handlers);
		return check(handlers, handlers.getConfigHandler().getUpdateConfig().getJREUpdateUrl(), PRODUCT_JRE, autoRequest);
	}

	/** asks the model update server whether new device definitions are available */
	public UpdateRequest checkForModelUpdate(IAgentHandlers handlers, boolean autoRequest) throws Exception
	{
		switchToNormalUpdateURL(handlers);
		return check(handlers, handlers.getConfigHandler().getUpdateConfig().getModelUpdateUrl(), PRODUCT_MODEL, autoRequest);
	}

	/** downloads the device definitions of the request and unpacks them into the device definition path */
	public void getModelUpdate(IAgentHandlers handlers, UpdateRequest request, String tempPath) throws Exception
	{
		String file = download(handlers, handlers.getConfigHandler().getUpdateConfig().getModelUpdateUrl(), request, tempPath);
		// The package file is deleted only when unpacking succeeds.
		ZipUtils.unzipArchive(file, handlers.getConfigHandler().getSystemConfig().getDeviceDefinitionPath(), true);
		new File(file).delete();
		request.resultMessage = "Model update " + request.updateVersion + " installed.";
		LogManager.logger.getLog().info(request.resultMessage);
	}

	/** downloads and unpacks the runtime of the request, then stops the service so that it gets installed */
	public void getJREUpdate(IAgentHandlers handlers, UpdateRequest request, AgentBackendService service) throws Exception
	{
		String temp = handlers.getConfigHandler().getSystemConfig().getTempPath();
		// A null support date skips the release date check.
		UpdateInfo update = checkUpdate(temp, download(handlers, handlers.getConfigHandler().getUpdateConfig().getJREUpdateUrl(),
				request, temp), null, "jre");
		// The runtime is installed only after the service has stopped, so the service is given the
		// unpacked path and the version.
		service.stopServer(update.updatePath, request.updateVersion, request.updateBuildno, "jre");
	}

	/**
	 * Unpacks an update package into a new folder below updatePath (the package file is deleted); refuses a package
	 * released (lib/version.nfo release.date) after supportDate.
	 * @return the unpacked update with the version from its lib/version.nfo, when it has one
	 */
	public UpdateInfo checkUpdate(String updatePath, String updateFile, Date supportDate, String type) throws Exception
	{
		// A new, uniquely named folder (for example "jreUpdate" plus a random part) per package,
		// so repeated updates do not clash.
		String dir = Files.createTempDirectory(Paths.get(updatePath), type + "Update").toAbsolutePath().toString();
		ZipUtils.unzipArchive(updateFile, dir, false);
		// The package is deleted even when it has no version.nfo.
		new File(updateFile).delete();
		UpdateInfo info = new UpdateInfo();
		info.updatePath = dir;
		info.updateType = type;
		File nfo = new File(dir, "lib/version.nfo");
		if (nfo.isFile())
		{
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(nfo))
			{
				p.load(in);
			}
			// For type "jre" the keys are "version.jre" and "version.jrebuildno" (no dot before
			// buildno). A missing key gives null.
			info.updateVersion = p.getProperty("version." + type);
			info.updateBuild = p.getProperty("version." + type + "buildno");
			// a package released after the end of the support period is not installed
			String released = p.getProperty("release.date");
			// The date is parsed as day.month.year at midnight, and only a strictly later date is
			// refused. An unparsable date throws and leaves the folder in place.
			if (supportDate != null && released != null && new SimpleDateFormat("dd.MM.yyyy").parse(released).after(supportDate))
			{
				// Removes the unpacked folder before refusing, so nothing of the package remains.
				PathUtils.delete(dir, true);
				throw new Exception(ThreadLocalizer.getRestLocalizer().noUpdateSupport);
			}
		}
		return info;
	}

	/** starts the package's updater.jar, which replaces the program in installPath */
	public void runUpdate(String installPath, String updatePath) throws Exception
	{
		startUpdater(installPath, updatePath, "agent");
	}

	/** starts the package's updater.jar, which replaces the Java runtime in installPath */
	public void runJREUpdate(String installPath, String updatePath) throws Exception
	{
		startUpdater(installPath, updatePath, "jre");
	}

	/** restarts the agent's service through the service manager */
	public void runRestart(String installPath, String reason) throws Exception
	{
		LogManager.logger.getLog().info("Restarting service " + Branding.agentNixServiceName + ": " + reason);
		// Works only where systemd manages the service. The process is started, not waited for.
		new ProcessBuilder("systemctl", "restart", Branding.agentNixServiceName).directory(new File(installPath)).inheritIO().start();
	}

	private static void startUpdater(String installPath, String updatePath, String type) throws Exception
	{
		// Runs the updater with the same runtime as the agent.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The updater is started but not waited for. The agent has to stop so that the updater can
		// replace its files.
		new ProcessBuilder(java, "-jar", updatePath + "/updater.jar", installPath, updatePath, type)
				.directory(new File(installPath)).inheritIO().start();
	}
}
