package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.configuration.ConfigBase;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What the automatic backup saves, where to and how often (interval 0: no automatic backup).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackupConfig extends ConfigBase implements Cloneable
{
	/** 1 daily, 2 weekly, 3 monthly (BackupIntervalEnum), 0 = off */
	private int backupInterval = 0;
	/**
	 * The default schedule is 1440 minutes, one day. getAutoBackupIntervalConfig replaces it while
	 * backupInterval is above 0.
	 */
	private TaskIntervalConfig autoBackupIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 1440, false);
	private boolean backupDatabase = true;
	private boolean backupConfig = true;
	private String backupUncPath = "";
	private String backupPassword = "";

	public BackupConfig()
	{
	}

	/** a backup config saving into the system's backup path */
	public BackupConfig(SystemConfig systemConfig)
	{
		backupUncPath = "FILE:///" + systemConfig.getBackupPath().replace("\\", "/");
	}

	/** @return a copy for the GUI with the password masked */
	public BackupConfig buildGuiClone() throws CloneNotSupportedException
	{
		BackupConfig c = (BackupConfig) super.clone();
		// The clone is shallow, so the copy shares autoBackupIntervalConfig. An empty password
		// stays empty, so the GUI can see that none is set.
		c.backupPassword = Secrets.mask(backupPassword);
		return c;
	}

	public int getBackupInterval() { return backupInterval; }

	/** @return the schedule of the automatic backup: every day, week or month after the backup interval */
	public TaskIntervalConfig getAutoBackupIntervalConfig()
	{
		if (backupInterval > 0)
		{
			// This maps 1, 2, 3 onto Day and the two units after it, e.g. weekly (2) gives Day's
			// value + 1. It writes into the held config, so later reads and saves see this
			// schedule.
			autoBackupIntervalConfig.intervalUnit = IntervalUnitEnum.Day.getValue() + backupInterval - 1;
			autoBackupIntervalConfig.interval = 1;
		}
		return autoBackupIntervalConfig;
	}

	public boolean isBackupDatabase() { return backupDatabase; }
	public boolean isBackupConfig() { return backupConfig; }
	public String getBackupUncPath() { return backupUncPath; }
	public void setBackupUncPath(String v) { backupUncPath = v; }
	public String getBackupPassword() { return backupPassword; }
	public void setBackupPassword(String v) { backupPassword = v; }
}
