/*
 * Holds how the agent syncs with its central server, over a network mode or by mail, with checks
 * and two copy builders. checkConfig decides whether sync can run for a given agent.
 * checkManagerMailConfig and checkStoreConfig test the mail parts. getSyncClone blanks credentials
 * and the mailbox for the server copy and is kept out of Jackson output by @JsonIgnore.
 * buildGuiClone masks secrets through Secrets. Both builders start from a shallow clone, so nested
 * objects they do not replace, such as the interval configs, stay shared with the original.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.base.utils.StringUtils;
import components.common.configuration.ConfigBase;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.common.mail.store.MailStoreProperties;
import components.core.sync.SyncModes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * How the agent synchronises with its central server. A new install does not sync; the server is a setting
 * that starts out pointing at this machine.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncConfig extends ConfigBase implements Cloneable
{
	private int version = 4;
	private boolean syncEnabled = false;
	/**
	 * Stored as the int value of a SyncModes constant, starting at HTTPS.
	 */
	private int syncMode = SyncModes.HTTPS.getValue();
	private boolean syncBidiEnabled = false;
	private boolean usePullSync = true;
	private boolean directSync = false;
	/**
	 * Starts at the loopback address, so checkConfig passes the URL test as soon as sync is
	 * enabled.
	 */
	private String syncServerURL = "127.0.0.1";
	private int syncServerPort = 443;
	private String syncServerLoginName = "";
	private String syncServerLoginPasswd = "";
	private int syncServerTimeout = 30000;
	private int syncServerReadTimeout = 2;
	private int syncPullReadTimeout = 5;
	private int syncConnectTries = 3;
	private int syncReconnectWait = 10000;
	private int syncPostSpeedLimit = 8192;
	private boolean checkServerCert = true;
	private boolean disableEncrypt = false;
	private boolean ultraPrivacy = false;
	private boolean syncIntervalEnabled = true;
	private boolean syncAfterVBMCounterUpdate = true;
	private boolean syncOnTicket = false;
	private TaskIntervalConfig syncIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 60, false);
	private TaskIntervalConfig mailQueueIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 5, false);
	private MailStoreProperties mailStoreConfig = new MailStoreProperties();
	private boolean serverSideMailHandling = false;
	private boolean keepSyncMails = false;
	private String syncMailAddress = "";
	private String syncMailSubject = "Agent Sync";
	private int syncMailMaxAttachementSize = 0;
	/**
	 * A proxy of its own, separate from the proxy fields in NetworkConfig.
	 */
	private String proxyServer = "";
	private int proxyPort = 0;
	private String proxyUser = "";
	private String proxyPassword = "";

	/** @return true when sync is enabled and its target (server or mail address) is set for the agent */
	public boolean checkConfig(String agentId)
	{
		// Sync disabled, a null or empty agent id, or the disabled mode returns false before the
		// mode-specific checks run.
		if (!syncEnabled || StringUtils.isNullOrEmpty(agentId) || syncMode == SyncModes.disabled.getValue()) return false;
		// Example: sync enabled, agent "A1", eMail mode and an empty syncMailAddress gives false.
		// The field is read directly, so it must not be null.
		if (syncMode == SyncModes.eMail.getValue()) return !syncMailAddress.isEmpty();
		// Any other mode, HTTPS included, needs only a non-empty server URL.
		return !StringUtils.isNullOrEmpty(syncServerURL);
	}

	/** @return true when the server sends the agent's mails */
	public boolean checkManagerMailConfig()
	{
		// Unlike checkConfig, this ignores the sync mode and the agent id.
		return serverSideMailHandling && checkServerSet();
	}

	private boolean checkServerSet()
	{
		return syncEnabled && !StringUtils.isNullOrEmpty(syncServerURL);
	}

	/** @return true when the incoming mailbox is set */
	public boolean checkStoreConfig()
	{
		// The null check covers setMailStoreConfig(null). Only the server and the user are
		// required; the password is not checked.
		return mailStoreConfig != null && !StringUtils.isNullOrEmpty(mailStoreConfig.getMailStoreServer())
				&& !StringUtils.isNullOrEmpty(mailStoreConfig.getMailStoreUser());
	}

	/** @return a copy for the server without credentials and mailbox */
	@JsonIgnore
	public SyncConfig getSyncClone() throws CloneNotSupportedException
	{
		// Reassigning the String fields on the copy leaves this object's credentials unchanged. A
		// fresh MailStoreProperties keeps the real mailbox object out of the copy. Login name and
		// proxy user are kept.
		SyncConfig c = (SyncConfig) super.clone();
		c.syncServerLoginPasswd = "";
		c.proxyPassword = "";
		c.mailStoreConfig = new MailStoreProperties();
		return c;
	}

	/** @return a copy for the GUI with the secrets masked */
	public SyncConfig buildGuiClone() throws CloneNotSupportedException
	{
		SyncConfig c = (SyncConfig) super.clone();
		c.syncServerLoginPasswd = Secrets.mask(syncServerLoginPasswd);
		c.proxyPassword = Secrets.mask(proxyPassword);
		// A new object is built because changing the shared mailStoreConfig would mask the live
		// passwords too. Only type, server, port and user are copied; other properties keep the
		// defaults of a new instance. mailStoreConfig must be non-null here.
		MailStoreProperties m = new MailStoreProperties();
		m.setMailStoreType(mailStoreConfig.getMailStoreType());
		m.setMailStoreServer(mailStoreConfig.getMailStoreServer());
		m.setMailStorePort(mailStoreConfig.getMailStorePort());
		m.setMailStoreUser(mailStoreConfig.getMailStoreUser());
		m.setMailStorePasswd(Secrets.mask(mailStoreConfig.getMailStorePasswd()));
		m.setClientSecret(Secrets.mask(mailStoreConfig.getClientSecret()));
		c.mailStoreConfig = m;
		return c;
	}

	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }
	public boolean isSyncEnabled() { return syncEnabled; }
	public int getSyncMode() { return syncMode; }
	public boolean isSyncBidiEnabled() { return syncBidiEnabled; }
	public boolean isUsePullSync() { return usePullSync; }
	public boolean isDirectSync() { return directSync; }
	public String getSyncServerURL() { return syncServerURL; }
	public int getSyncServerPort() { return syncServerPort; }
	public String getSyncServerLoginName() { return syncServerLoginName; }
	public String getSyncServerLoginPasswd() { return syncServerLoginPasswd; }
	public void setSyncServerLoginPasswd(String v) { syncServerLoginPasswd = v; }
	public int getSyncServerTimeout() { return syncServerTimeout; }
	public int getSyncServerReadTimeout() { return syncServerReadTimeout; }
	public int getSyncPullReadTimeout() { return syncPullReadTimeout; }
	public int getSyncConnectTries() { return syncConnectTries; }
	public int getSyncReconnectWait() { return syncReconnectWait; }
	public int getSyncPostSpeedLimit() { return syncPostSpeedLimit; }
	public void setSyncPostSpeedLimit(int v) { syncPostSpeedLimit = v; }
	public boolean isCheckServerCert() { return checkServerCert; }
	public boolean isDisableEncrypt() { return disableEncrypt; }
	public boolean isUltraPrivacy() { return ultraPrivacy; }
	public boolean isSyncIntervalEnabled() { return syncIntervalEnabled; }
	public void setSyncIntervalEnabled(boolean v) { syncIntervalEnabled = v; }
	public boolean isSyncAfterVBMCounterUpdate() { return syncAfterVBMCounterUpdate; }
	public void setSyncAfterVBMCounterUpdate(boolean v) { syncAfterVBMCounterUpdate = v; }
	public boolean isSyncOnTicket() { return syncOnTicket; }
	public TaskIntervalConfig getSyncIntervalConfig() { return syncIntervalConfig; }
	public TaskIntervalConfig getMailQueueIntervalConfig() { return mailQueueIntervalConfig; }
	public MailStoreProperties getMailStoreConfig() { return mailStoreConfig; }
	public void setMailStoreConfig(MailStoreProperties v) { mailStoreConfig = v; }
	public boolean isServerSideMailHandling() { return serverSideMailHandling; }
	public void setServerSideMailHandling(boolean v) { serverSideMailHandling = v; }
	public boolean isKeepSyncMails() { return keepSyncMails; }
	public String getSyncMailAddress() { return syncMailAddress; }
	public String getSyncMailSubject() { return syncMailSubject; }
	public void setSyncMailSubject(String v) { syncMailSubject = v; }
	public int getSyncMailMaxAttachementSize() { return syncMailMaxAttachementSize; }
	public String getProxyServer() { return proxyServer; }
	public int getProxyPort() { return proxyPort; }
	public String getProxyUser() { return proxyUser; }
	public String getProxyPassword() { return proxyPassword; }
}
