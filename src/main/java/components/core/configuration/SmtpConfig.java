package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.base.utils.StringUtils;
import components.common.mail.smtp.SMTPProperties;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The SMTP server the agent's notifications are sent through and how often the mail queue is sent.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmtpConfig extends SMTPProperties implements Cloneable
{
	/**
	 * By default the mail queue is sent every 5 minutes.
	 */
	private TaskIntervalConfig mailQueueIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 5, false);

	/** @return true when a server and a sender address are set */
	public boolean checkConfig()
	{
		// Only the server and the sender must be non-empty. Port and credentials are not checked.
		return !StringUtils.isNullOrEmpty(getSmtpServer()) && !StringUtils.isNullOrEmpty(getSenderAddress());
	}

	/** saves the settings, encrypted when crypted (ConfigBase.load(path, true) reads them back) */
	@Override
	public void save(String path, boolean crypted, boolean overwrite) throws Exception
	{
		save(path, crypted, overwrite, false);
	}

	/** @return a copy for the GUI with the secrets masked */
	public SmtpConfig buildGuiClone() throws CloneNotSupportedException
	{
		SmtpConfig c = (SmtpConfig) super.clone();
		// The clone is shallow, so mailQueueIntervalConfig is shared. Both secrets are masked, and
		// empty ones stay empty.
		c.setSmtpPasswd(Secrets.mask(getSmtpPasswd()));
		c.setClientSecret(Secrets.mask(getClientSecret()));
		return c;
	}

	public TaskIntervalConfig getMailQueueIntervalConfig() { return mailQueueIntervalConfig; }
}
