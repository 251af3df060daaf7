/*
 * Holds system settings and the layout of the data directories. Each data path is built on every
 * call from baseDataPath plus a fixed subdirectory name, so changing baseDataPath moves all of
 * them together. baseDataPath, agentId and systemId are @XmlTransient and are left out of the XML
 * form. initDirectories creates the whole tree on disk.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.configuration.ConfigBase;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import java.io.File;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * System settings and the data paths of an agent installation, all below the base data path.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemConfig extends ConfigBase
{
	@XmlTransient
	private String baseDataPath = new File("").getAbsolutePath();
	@XmlTransient
	private String agentId;
	@XmlTransient
	private String systemId;

	private int version = 4;
	/**
	 * 1825 days is five 365-day years.
	 */
	private int historyDays = 1825;
	private int maxLevelHistoryDeep = 50;
	private int maxLoadingThreads = 4;
	private boolean threadedDeviceLoad = false;
	private boolean writeDeviceStatus = false;
	private boolean enableAuthLog = true;
	private boolean smtpDebug = false;
	private String logLevelScheduler = "OFF";
	private TaskIntervalConfig updateCheckIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 1440, false);
	private TaskIntervalConfig updateReCheckIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 60, false);
	private TaskIntervalConfig garbageCollectorIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 1440, false);

	public SystemConfig()
	{
	}

	/**
	 * The path is used as given; a trailing "/" would put "//" in every derived path.
	 */
	public SystemConfig(String baseDataPath)
	{
		this.baseDataPath = baseDataPath;
	}

	/** creates every data directory; false when one cannot be created */
	public boolean initDirectories()
	{
		// Only the paths listed here are created, so a new path getter must be added to this
		// array. The ticket path lies inside notifications, and mkdirs creates parent directories,
		// so the order does not matter.
		String[] dirs = { getConfigPath(), getTempPath(), getLogFilesPath(), getCertPath(), getTemplatePath(),
				getCustomTplPath(), getDeviceDefinitionPath(), getAlertSetsPath(), getAlertFilterPath(), getAttachmentPath(),
				getBackupPath(), getBrandingPath(), getDdlPath(), getEmbeddedDbPath(), getDeviceListsPath(),
				getDeviceStatusPath(), getInstallerPath(), getNotificationPath(), getTicketPath(), getMibWalkPath() };
		for (String d : dirs)
		{
			File f = new File(d);
			// Existing directories are skipped. If mkdirs fails, for example because "logs" exists
			// as a regular file, false is returned at once: directories created earlier stay in
			// place and later ones are not created.
			if (!f.isDirectory() && !f.mkdirs()) return false;
		}
		return true;
	}

	/**
	 * Example: baseDataPath "/opt/agent" gives getTicketPath "/opt/agent/notifications/tickets".
	 * Java's File also accepts "/" as a separator on Windows.
	 */
	private String sub(String name) { return baseDataPath + "/" + name; }

	public String getBaseDataPath() { return baseDataPath; }
	/**
	 * Changing the base path does not create the new directories; initDirectories must be called
	 * again.
	 */
	public void setBaseDataPath(String baseDataPath) { this.baseDataPath = baseDataPath; }
	public String getConfigPath() { return sub("config"); }
	public String getTempPath() { return sub("temp"); }
	public String getLogFilesPath() { return sub("logs"); }
	public String getCertPath() { return sub("certs"); }
	public String getTemplatePath() { return sub("templates"); }
	public String getCustomTplPath() { return sub("customtpls"); }
	public String getDeviceDefinitionPath() { return sub("definitions"); }
	public String getAlertSetsPath() { return sub("alertsets"); }
	public String getAlertFilterPath() { return sub("alertfilters"); }
	public String getAttachmentPath() { return sub("attachments"); }
	public String getBackupPath() { return sub("backup"); }
	public String getBrandingPath() { return sub("branding"); }
	public String getDdlPath() { return sub("ddl"); }
	public String getEmbeddedDbPath() { return sub("db"); }
	public String getDeviceListsPath() { return sub("devicelists"); }
	public String getDeviceStatusPath() { return sub("devicestatus"); }
	public String getInstallerPath() { return sub("installer"); }
	public String getNotificationPath() { return sub("notifications"); }
	public String getTicketPath() { return sub("notifications/tickets"); }
	public String getMibWalkPath() { return sub("mibwalks"); }

	public void setAgentId(String agentId) { this.agentId = agentId; }
	public void setSystemId(String systemId) { this.systemId = systemId; }
	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }
	public int getHistoryDays() { return historyDays; }
	public void setHistoryDays(int historyDays) { this.historyDays = historyDays; }
	public int getMaxLevelHistoryDeep() { return maxLevelHistoryDeep; }
	public int getMaxLoadingThreads() { return maxLoadingThreads; }
	public boolean isThreadedDeviceLoad() { return threadedDeviceLoad; }
	public boolean isWriteDeviceStatus() { return writeDeviceStatus; }
	public boolean isEnableAuthLog() { return enableAuthLog; }
	public boolean isSmtpDebug() { return smtpDebug; }
	public String getLogLevelScheduler() { return logLevelScheduler; }
	public TaskIntervalConfig getUpdateCheckIntervalConfig() { return updateCheckIntervalConfig; }
	public TaskIntervalConfig getUpdateReCheckIntervalConfig() { return updateReCheckIntervalConfig; }
	public TaskIntervalConfig getGarbageCollectorIntervalConfig() { return garbageCollectorIntervalConfig; }
}
