/*
 * Holds the agent's network settings as a bean that JAXB and Jackson read and write field by
 * field, skipping unknown JSON properties; each field's initialiser is the value a new instance
 * starts with. setPI2 replaces all host interface values in one call. buildGuiClone gives a
 * shallow copy whose proxy password is swapped for the mask from Secrets. rebuildDesktopUrlFile
 * picks a URL from the port flags and writes it below the base data path it gets from
 * ConfigManager's current config, so that config must already be loaded when it is called.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.configuration.ConfigBase;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.list.IpRangeList;
import components.core.manager.ConfigManager;
import components.core.netscan.ScanGroupHandling;

import java.io.FileWriter;
import java.io.Writer;
import java.net.InetAddress;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Network settings: scanned ranges and scan intervals, web server ports, proxy and the host interface.
 * A new install scans nothing by itself and serves on its local ports.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkConfig extends ConfigBase implements Cloneable
{
	private int version = 1;
	private IpRangeList ipRanges = new IpRangeList();
	private boolean autoScan = false;
	private boolean autoScanLocalAgent = false;
	private boolean includeGroupRanges = false;
	private boolean notifyNewDevices = false;
	/**
	 * Stored as the int value of ScanGroupHandling rather than the enum itself, starting at
	 * addManaged; there is no setter here.
	 */
	private int scanGroupHandling = ScanGroupHandling.addManaged.getValue();
	/**
	 * Both scan intervals start at 1440 minutes, which is one day.
	 */
	private TaskIntervalConfig systemScanIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 1440, false);
	private TaskIntervalConfig groupScanIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 1440, false);
	private boolean serverPortEnabled = true;
	private int serverPort = 8080;
	private boolean secureServerPortEnabled = false;
	private int secureServerPort = 8443;
	private boolean secureRedirectEnabled = false;
	private boolean httpOnlyCookies = true;
	private boolean portDetected = false;
	/**
	 * Space-separated list of protocol names.
	 */
	private String allowedSSLProtocols = "TLSv1.2 TLSv1.3";
	private String proxyServer = "";
	/**
	 * Proxy port 0 and an empty server are the starting state.
	 */
	private int proxyPort = 0;
	private String proxyUser = "";
	private String proxyPassword = "";
	private boolean proxyUseDefault = false;
	private boolean proxyUseSSLTunnel = false;
	private boolean forceIp = false;
	private boolean hostapdEnabled = false;
	private boolean useDHCP = true;
	/**
	 * All five host interface strings start empty and are only filled by setPI2.
	 */
	private String ipAddress = "", netMask = "", gateway = "", dnsServer = "", dnsSearch = "";

	/** sets the host interface settings */
	public void setPI2(boolean useDHCP, String ipAddress, String netMask, String gateway, String dnsServer, String dnsSearch)
	{
		// Values are stored as given, with no checks; the address fields are kept even when
		// useDHCP is true.
		this.useDHCP = useDHCP;
		this.ipAddress = ipAddress;
		this.netMask = netMask;
		this.gateway = gateway;
		this.dnsServer = dnsServer;
		this.dnsSearch = dnsSearch;
	}

	/** @return a copy for the GUI with the proxy password masked */
	public NetworkConfig buildGuiClone() throws CloneNotSupportedException
	{
		// Object.clone copies references, so the copy shares ipRanges and both interval configs
		// with this object, and editing them through the copy changes the live settings.
		NetworkConfig c = (NetworkConfig) super.clone();
		// Secrets.mask returns a null or empty password unchanged, so the GUI can tell "no
		// password" apart from "password set".
		c.proxyPassword = Secrets.mask(proxyPassword);
		return c;
	}

	/** writes the desktop shortcut (agent.url) to the web GUI on the configured port */
	public void rebuildDesktopUrlFile() throws Exception
	{
		String url = secureServerPortEnabled && !serverPortEnabled ? "https://localhost:" + secureServerPort + "/"
				: "http://localhost:" + serverPort + "/";
		// FileWriter replaces any existing agent.url. Try-with-resources closes the writer even
		// when the write throws, and any I/O error reaches the caller.
		try (Writer w = new FileWriter(ConfigManager.getCurrentConfig().getSystemConfig().getBaseDataPath() + "/agent.url"))
		{
			// Internet shortcut layout: a section header line and a URL= line, each ending in
			// CRLF.
			w.write("[InternetShortcut]\r\nURL=" + url + "\r\n");
		}
	}

	/** @return the name of this host */
	public String getHostName() throws Exception
	{
		// The local host is looked up on every call; a failed lookup is thrown to the caller.
		return InetAddress.getLocalHost().getHostName();
	}

	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }
	/**
	 * No setter; callers change the scanned ranges through the returned list itself.
	 */
	public IpRangeList getIpRanges() { return ipRanges; }
	public boolean isAutoScan() { return autoScan; }
	public void setAutoScan(boolean autoScan) { this.autoScan = autoScan; }
	public boolean isAutoScanLocalAgent() { return autoScanLocalAgent; }
	public void setAutoScanLocalAgent(boolean v) { autoScanLocalAgent = v; }
	public boolean isIncludeGroupRanges() { return includeGroupRanges; }
	public void setIncludeGroupRanges(boolean v) { includeGroupRanges = v; }
	public boolean isNotifyNewDevices() { return notifyNewDevices; }
	public void setNotifyNewDevices(boolean v) { notifyNewDevices = v; }
	public int getScanGroupHandling() { return scanGroupHandling; }
	public TaskIntervalConfig getSystemScanIntervalConfig() { return systemScanIntervalConfig; }
	public void setSystemScanIntervalConfig(TaskIntervalConfig v) { systemScanIntervalConfig = v; }
	public TaskIntervalConfig getGroupScanIntervalConfig() { return groupScanIntervalConfig; }
	public boolean isServerPortEnabled() { return serverPortEnabled; }
	public int getServerPort() { return serverPort; }
	public void setServerPort(int serverPort) { this.serverPort = serverPort; }
	public boolean isSecureServerPortEnabled() { return secureServerPortEnabled; }
	public int getSecureServerPort() { return secureServerPort; }
	public void setSecureServerPort(int secureServerPort) { this.secureServerPort = secureServerPort; }
	public boolean isSecureRedirectEnabled() { return secureRedirectEnabled; }
	public boolean isHttpOnlyCookies() { return httpOnlyCookies; }
	public boolean isPortDetected() { return portDetected; }
	public void setPortDetected(boolean portDetected) { this.portDetected = portDetected; }
	public String getAllowedSSLProtocols() { return allowedSSLProtocols; }
	public String getProxyServer() { return proxyServer; }
	public void setProxyServer(String proxyServer) { this.proxyServer = proxyServer; }
	public int getProxyPort() { return proxyPort; }
	public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }
	public String getProxyUser() { return proxyUser; }
	public void setProxyUser(String proxyUser) { this.proxyUser = proxyUser; }
	public String getProxyPassword() { return proxyPassword; }
	public void setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }
	public boolean isProxyUseDefault() { return proxyUseDefault; }
	public boolean isProxyUseSSLTunnel() { return proxyUseSSLTunnel; }
	public boolean isForceIp() { return forceIp; }
	public void setForceIp(boolean forceIp) { this.forceIp = forceIp; }
	public boolean isHostapdEnabled() { return hostapdEnabled; }
	public boolean isUseDHCP() { return useDHCP; }
	public String getIpAddress() { return ipAddress; }
	public String getNetMask() { return netMask; }
	public String getGateway() { return gateway; }
	public String getDnsServer() { return dnsServer; }
	public String getDnsSearch() { return dnsSearch; }
}
