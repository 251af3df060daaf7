package components.common.tplRenderer;

import components.base.utils.StringUtils;
import components.common.templates.FieldRenderer;
import components.common.templates.RenderField;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;

/**
 * HTML table of the template's fields: a header row of the field names and a row per line, written to a file
 * or, with the string writer set, kept as text for a document.
 */
public class HTMLTable extends FieldRenderer
{
	private boolean stringWriter;
	private Writer writer;

	public static HTMLTable loadDefinition(String path) throws XMLStreamException, IOException
	{
		return (HTMLTable) FieldRenderer.loadDefinition(path, HTMLTable.class);
	}

	/** true to keep the output as text ({@link #getString()}) instead of writing a file */
	public void setStringWriter(boolean stringWriter)
	{
		this.stringWriter = stringWriter;
	}

	/** opens the output: the file at path, or the text when the string writer is set */
	public void open(String path) throws IOException
	{
		// With the string writer set, path is ignored, so setStringWriter must come before open.
		writer = stringWriter ? new StringWriter() : new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8);
	}

	/** starts the table, with the CSS class if one is given */
	public void renderTableStart(String cssClass) throws IOException
	{
		// Without a class, the border and padding attributes still give a visible grid.
		writer.write(StringUtils.isNullOrEmpty(cssClass) ? "<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\">" //$NON-NLS-1$
				: "<table class=\"" + escape(cssClass) + "\">"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void renderTableHeader() throws IOException
	{
		writer.write("<tr>"); //$NON-NLS-1$
		for (RenderField f : fields)
		{
			writer.write("<th>" + escape(f.getName()) + "</th>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		writer.write("</tr>"); //$NON-NLS-1$
	}

	public void renderTableLine() throws IOException
	{
		renderTableLine(null);
	}

	/** writes a row of the current values in the text color (e.g. "RED", "DARK BLUE") */
	public void renderTableLine(String color) throws IOException
	{
		// For example, "DARK BLUE" becomes "darkblue", a CSS color name.
		writer.write(color == null ? "<tr>" : "<tr style=\"color:" + color.replace(" ", "").toLowerCase() + "\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		for (RenderField f : fields)
		{
			// Values are escaped, so markup in field text shows as text.
			writer.write("<td>" + escape(f.get()) + "</td>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		writer.write("</tr>"); //$NON-NLS-1$
	}

	public void renderTableEnd() throws IOException
	{
		writer.write("</table>"); //$NON-NLS-1$
	}

	public void close() throws IOException
	{
		writer.close();
	}

	/** the table written so far (string writer only) */
	public String getString()
	{
		return writer.toString();
	}

	static String escape(String text)
	{
		// '&' goes first so that the entities added afterwards are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
