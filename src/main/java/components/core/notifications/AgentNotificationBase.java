package components.core.notifications;

import components.base.utils.StringUtils;
import components.common.notifications.NotificationBase;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.common.tplRenderer.RenderType;
import components.common.tplRenderer.XLSTemplate;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A notification of an agent, built from the templates in the agent's template folder: HTML documents
 * (htmlDocs, their title is the subject template), HTML line templates (htmlLines), body tables (bodyTables) and
 * Excel label templates (xlsLabels). A template of a recipient group (name_group) takes the place of the default one.
 */
public class AgentNotificationBase extends NotificationBase
{
	/**
	 * The match is lazy, so only the first title is taken. DOTALL lets a title span several lines.
	 */
	private static final Pattern titlePattern = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); //$NON-NLS-1$

	/** start of the names of the files of the notification */
	public String prefix = ""; //$NON-NLS-1$
	/** kind of the attached export */
	public RenderType renderType = RenderType.csv;
	/** subject template, from the title of the last loaded document template */
	public String subjectTpl = ""; //$NON-NLS-1$
	/** number of table lines built */
	public int lines = 0;

	public AgentNotificationBase()
	{
	}

	public AgentNotificationBase(String agentId)
	{
		super(agentId);
	}

	/** Builds the body and attachments for the recipient group; this base lists the devices in the body */
	public void build(RecipientGroup group, List<NetworkDevice> devices) throws SQLException, IOException, Exception
	{
		StringBuilder text = new StringBuilder();
		for (NetworkDevice device : devices)
			text.append(device.getDeviceLogShort()).append("<br>"); //$NON-NLS-1$
		this.body = text.toString();
		this.recipientGroupId = group.groupId;
	}

	/** Marks what the notification reported as sent; this base marks the notification itself */
	public void setSend(List<NetworkDevice> devices, String recipients) throws SQLException, IOException, Exception
	{
		this.isSend = true;
		this.sentDate = new Timestamp(System.currentTimeMillis());
		// Null recipients keep the earlier value.
		if (recipients != null)
			this.recipients = recipients;
	}

	/** Writes the export of the devices; this base writes one CSV line per device */
	public void buildCsvExport(List<NetworkDevice> devices, OutputStream out) throws SQLException, IOException, Exception
	{
		// The writer is flushed but not closed, so the caller's stream stays open. Fields are not
		// quoted, and a null field is written as the text null.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		// Lines end in CRLF and fields are separated by ';'.
		writer.write("deviceId;name;ipAddress;manufacturer;model\r\n"); //$NON-NLS-1$
		for (NetworkDevice device : devices)
			writer.write(device.deviceId + ";" + device.name + ";" + device.ipAddress + ";" + device.manufacturer + ";" + device.model + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		writer.flush();
	}

	/** @return the path of the template of the variant, or of the default template when the variant has none */
	protected String templateFile(String folder, String name, String variant, String extension)
	{
		String dir = AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getTemplatePath() + "/" + folder + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		// For name "order", variant "g1" and extension ".html", this tries folder/order_g1.html
		// and falls back to folder/order.html.
		String path = dir + name + "_" + variant + extension; //$NON-NLS-1$
		return new File(path).isFile() ? path : dir + name + extension;
	}

	/** Loads the HTML document template and takes its title as the subject template */
	public HTMLDoc loadDocTemplate(String name, String variant) throws IOException
	{
		HTMLDoc doc = new HTMLDoc();
		doc.loadTemplateBody(templateFile("htmlDocs", name, variant, ".html")); //$NON-NLS-1$ //$NON-NLS-2$
		Matcher m = titlePattern.matcher(doc.getTemplate());
		// A template without a title gives an empty subject. Each load overwrites the subject of
		// the one before.
		this.subjectTpl = m.find() ? m.group(1).trim() : ""; //$NON-NLS-1$
		return doc;
	}

	/** Loads the template of one table line, parsed once per line */
	public HTMLDoc loadTableLineTemplate(String name, String variant) throws IOException
	{
		HTMLDoc line = new HTMLDoc();
		line.loadTemplateBody(templateFile("htmlLines", name, variant, ".html")); //$NON-NLS-1$ //$NON-NLS-2$
		return line;
	}

	public HTMLTable loadBodyTableTemplate(String name, String variant) throws Exception
	{
		return HTMLTable.loadDefinition(templateFile("bodyTables", name, variant, ".xml")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public XLSTemplate loadLabelTemplate(String name, String variant) throws IOException
	{
		XLSTemplate label = new XLSTemplate();
		label.loadTemplateBody(templateFile("xlsLabels", name, variant, ".xlsx")); //$NON-NLS-1$ //$NON-NLS-2$
		return label;
	}

	/** @return the prefix, the parts and the current time, joined by "_" */
	private static String name(String prefix, String... parts)
	{
		// No separator follows the prefix, and each part gets a trailing '_'. name("exp_", "g1",
		// "42") gives "exp_g1_42_" followed by the time.
		StringBuilder name = new StringBuilder(prefix);
		for (String part : parts)
			name.append(part).append('_');
		return name.append(StringUtils.FormatDateTimeShort(new Date())).toString();
	}

	private String extension()
	{
		// Every render type except excel gets ".csv".
		return this.renderType == RenderType.excel ? ".xlsx" : ".csv"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getExportName()
	{
		return name(this.prefix);
	}

	public String getExportName(String group)
	{
		return name(this.prefix, group);
	}

	public String getExportName(NetworkDevice device, String group)
	{
		return name(this.prefix, group, device.deviceId);
	}

	public String getExportName(NetworkDevice device, String group, String detail)
	{
		return name(this.prefix, group, device.deviceId, detail);
	}

	public String getExportName(String id, String group)
	{
		return name(this.prefix, group, id);
	}

	public String getExportNameRunId(String group, String runId)
	{
		return name(this.prefix, group, runId);
	}

	public String getExportNameRunId(String otherPrefix, String group, String runId)
	{
		// otherPrefix is used in place of the prefix field.
		return name(otherPrefix, group, runId);
	}

	public String getExportFileName()
	{
		return getExportName() + extension();
	}

	public String getExportFileName(String group)
	{
		return getExportName(group) + extension();
	}

	public String getExportFileName(NetworkDevice device, String group)
	{
		return getExportName(device, group) + extension();
	}

	public String getExportFileName(String id, String group)
	{
		return getExportName(id, group) + extension();
	}

	public String getExportFileNameRunId(String runId)
	{
		// Builds the name without a group part.
		return name(this.prefix, runId) + extension();
	}

	public String getExportFileNameRunId(String group, String runId)
	{
		return getExportNameRunId(group, runId) + extension();
	}

	public String getCsvfileName()
	{
		// Always ".csv", whatever renderType is.
		return getExportName() + ".csv"; //$NON-NLS-1$
	}
}
