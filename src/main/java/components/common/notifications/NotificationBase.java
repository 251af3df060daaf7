package components.common.notifications;

import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A notification as kept in the queue and the store: recipients, subject, body (text and/or body file) and up to
 * three attached files, with its send state.
 */
@XmlRootElement
@StoreMapper.Entity
public class NotificationBase
{
	public String agentId;
	public String notificationId;
	/** a NotificationTypes value */
	public int notificationType;
	/** a NotificationTransportTypes value */
	public int transportType = NotificationTransportTypes.smtp.getValue();
	public String recipientGroupId = "0";
	public String recipients;
	public String copyRecipients;
	public String subject;
	public String body;
	public String bodyFile;
	public String attachment1;
	public String attachment1Name;
	public String attachment2;
	public String attachment2Name;
	public String attachment3;
	public String attachment3Name;
	public boolean isSend = false;
	public boolean cleaned = false;
	public int tryCount = 0;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp createDate = new Timestamp(System.currentTimeMillis());
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp sentDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public NotificationBase()
	{
	}

	public NotificationBase(String agentId)
	{
		this.agentId = agentId;
	}

	public void updateTimestamp()
	{
		recordTimestamp = new Timestamp(System.currentTimeMillis());
	}

	private static boolean readable(String file)
	{
		// A null or empty name counts as readable, so only named files that cannot be read fail
		// the checks.
		return StringUtils.isNullOrEmpty(file) || new File(file).canRead();
	}

	/** @return false if there is a body file that cannot be read */
	public boolean checkBody()
	{
		return readable(bodyFile);
	}

	/** @return false if an attachment file cannot be read */
	public boolean checkAttachements()
	{
		return readable(attachment1) && readable(attachment2) && readable(attachment3);
	}

	/**
	 * @param attachment "attachment1", "attachment2" or "attachment3"
	 * @return the name the attachment is sent with: its given name, else its file name
	 */
	public String getAttachmentDisplayName(String attachment)
	{
		// Only the last character counts: names not ending in "3" or "2" pick attachment1, e.g.
		// "attachment" gives attachment1 and "attachment13" gives attachment3.
		String file = attachment.endsWith("3") ? attachment3 : attachment.endsWith("2") ? attachment2 : attachment1;
		String name = attachment.endsWith("3") ? attachment3Name : attachment.endsWith("2") ? attachment2Name : attachment1Name;
		// The given name wins, else the file name without its directory, e.g. "/tmp/report.pdf"
		// gives "report.pdf". With no file the result is null.
		return !StringUtils.isNullOrEmpty(name) ? name : file == null ? null : new File(file).getName();
	}

	/** @return the content of the (UTF-8) body file */
	public String getBody(String file) throws IOException
	{
		// Reads the path given as argument, not bodyFile, wholly into memory. Bytes that are not
		// valid UTF-8 become replacement characters instead of failing.
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}
}
