package components.common.templates;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text template with placeholders {@code ${sourceField}} or {@code ${prefix.sourceField}}; each placeholder is
 * a field whose value replaces it when the template is parsed.
 */
public class TemplateParser extends FieldRenderer
{
	/**
	 * Group 1 is the optional prefix and group 2 the field; both are word characters only, so
	 * "${a.b.c}" matches nothing and stays as literal text.
	 */
	private static final Pattern placeholder = Pattern.compile("\\$\\{(?:(\\w+)\\.)?(\\w+)\\}"); //$NON-NLS-1$

	protected String template = ""; //$NON-NLS-1$

	/** reads the template from the file (UTF-8) */
	public void loadTemplateBody(String path) throws IOException
	{
		tplPath = path;
		setTemplate(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	/** writes the template to the file (UTF-8), creating its directory */
	public void saveTemplateBody(String path) throws IOException
	{
		// getAbsoluteFile gives a bare file name a parent; without it getParentFile returns null.
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		Files.write(Paths.get(path), template.getBytes(StandardCharsets.UTF_8));
	}

	public String getTemplate()
	{
		return template;
	}

	/** sets the template and adds a field for each placeholder not known yet */
	public void setTemplate(String template)
	{
		this.template = template;
		// Only adds fields, so fields of placeholders no longer in the template stay.
		addFields(template);
	}

	protected void addFields(String text)
	{
		Matcher m = placeholder.matcher(text);
		while (m.find())
		{
			String prefix = m.group(1) == null ? "" : m.group(1); //$NON-NLS-1$
			// The lookup ignores case, so ${Name} and ${name} share one field and a repeated
			// placeholder adds it once.
			if (field(prefix, m.group(2)) == null)
			{
				// The field's name is the whole placeholder, e.g. "${order.id}".
				fields.add(new RenderField(m.group(), m.group(2), "", prefix, FieldTypes.String, "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	private RenderField field(String prefix, String sourceField)
	{
		for (RenderField f : fields)
		{
			if (f.prefix.equalsIgnoreCase(prefix) && f.sourceField.equalsIgnoreCase(sourceField))
			{
				return f;
			}
		}
		return null;
	}

	/** the text with its placeholders replaced by the current field values (unknown ones by nothing) */
	public String parseTemplate(String text)
	{
		Matcher m = placeholder.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			RenderField f = field(m.group(1) == null ? "" : m.group(1), m.group(2)); //$NON-NLS-1$
			// quoteReplacement keeps '$' and '\' in values literal; appendReplacement would
			// otherwise read them as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(f == null ? "" : f.get())); //$NON-NLS-1$
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** escapes the HTML special characters of the template (to show it as text) */
	public void escapeTpl()
	{
		// '&' goes first so that the entities added afterwards are not escaped again.
		template = template.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	/** reverts {@link #escapeTpl()} */
	public void unEscapeTpl()
	{
		// "&amp;" goes last so that "&amp;lt;" comes back as "&lt;" and not "<".
		template = template.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	/** turns the line feeds of the template into HTML line breaks */
	public void setHtmlLinefeedsTpl()
	{
		// "\r\n" becomes a single <br>, and a lone '\r' stays.
		template = template.replaceAll("\r?\n", "<br>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** turns the HTML line breaks of the template into line feeds */
	public void setLinefeedsTpl()
	{
		// Matches <br>, <BR/> and <br /> alike.
		template = template.replaceAll("(?i)<br\\s*/?>", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
