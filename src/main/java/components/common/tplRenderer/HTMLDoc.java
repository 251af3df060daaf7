package components.common.tplRenderer;

import components.common.templates.TemplateParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * HTML document from a text template ({@link TemplateParser}): {@link #render()} writes the template with the
 * current values to the opened file; {@link #parseTemplate()} collects filled copies (e.g. one per table line)
 * for {@link #getParsed()} or {@link #renderParsed()}.
 */
public class HTMLDoc extends TemplateParser
{
	private Writer writer;
	/**
	 * Grows with each parseTemplate() call; nothing here clears it.
	 */
	private StringBuilder parsed = new StringBuilder();

	/** opens the output file (UTF-8) */
	public void open(String path) throws IOException
	{
		writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8);
	}

	/** appends the template filled with the current values to the parsed text */
	public void parseTemplate()
	{
		parsed.append(parseTemplate(template));
	}

	public String getParsed()
	{
		return parsed.toString();
	}

	/** turns the line feeds of the parsed text into HTML line breaks */
	public void setHtmlLinefeeds()
	{
		// This also converts the line feeds that came from field values.
		parsed = new StringBuilder(parsed.toString().replaceAll("\r?\n", "<br>")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** writes the template filled with the current values */
	public void render() throws IOException
	{
		// Writes straight to the output and leaves the parsed text alone. open() must come first.
		writer.write(parseTemplate(template));
	}

	/** writes the parsed text */
	public void renderParsed() throws IOException
	{
		writer.write(parsed.toString());
	}

	public void close() throws IOException
	{
		// Does nothing when open() was never called.
		if (writer != null)
		{
			writer.close();
		}
	}
}
