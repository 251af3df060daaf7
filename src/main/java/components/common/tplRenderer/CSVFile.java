package components.common.tplRenderer;

import components.base.utils.StringUtils;
import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;
import components.common.templates.RenderField;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * CSV file of the template's fields (UTF-8, separator from the definition attribute "separator", default ";"),
 * the first line holding the field names.
 */
public class CSVFile extends FieldReader implements IORenderer
{
	private BufferedReader reader;
	private Writer writer;
	private boolean ownOut;

	public static CSVFile loadDefinition(String path) throws XMLStreamException, IOException
	{
		return (CSVFile) FieldRenderer.loadDefinition(path, CSVFile.class);
	}

	private char separator()
	{
		String s = attributes.get("separator"); //$NON-NLS-1$
		return StringUtils.isNullOrEmpty(s) ? ';' : s.charAt(0);
	}

	@Override
	public void openIn(InputStream in) throws IOException
	{
		reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		// A UTF-8 byte order mark reaches the reader as U+FEFF and would otherwise start the first
		// header name; mark(1) lets any other first character be read again.
		reader.mark(1);
		if (reader.read() != '\uFEFF')
		{
			reader.reset();
		}
	}

	/** continues reading the input of another CSV file whose header was read already */
	public void copyInput(CSVFile in)
	{
		reader = in.reader;
		header = in.header;
		line = in.line;
	}

	@Override
	protected List<String> readRow() throws IOException
	{
		String text = reader.readLine();
		if (text == null)
		{
			return null;
		}
		// a quoted value with line breaks goes on over the next lines: read on until its quotes are closed
		String next;
		// An odd number of quotes means a value is still open. A source "\r\n" inside it comes
		// back as "\n".
		while (text.chars().filter(c -> c == '"').count() % 2 == 1 && (next = reader.readLine()) != null)
		{
			text += "\n" + next;
		}
		char separator = separator();
		List<String> row = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// Inside quotes, a doubled quote is one literal quote.
			if (c == '"' && quoted && i + 1 < text.length() && text.charAt(i + 1) == '"')
			{
				value.append(c);
				i++;
			}
			else if (c == '"')
			{
				// Any lone quote toggles quoting, even in the middle of a value.
				quoted = !quoted;
			}
			else if (c == separator && !quoted)
			{
				row.add(value.toString());
				value.setLength(0);
			}
			else
			{
				value.append(c);
			}
		}
		// The last value is always added, so an empty line gives one empty value and "a;" gives
		// ["a", ""].
		row.add(value.toString());
		return row;
	}

	@Override
	public void closeIn() throws IOException
	{
		reader.close();
	}

	@Override
	public void openOut(String path) throws IOException
	{
		openOut(new FileOutputStream(path));
		// Set after the call because openOut(OutputStream) resets it to false.
		ownOut = true;
	}

	/** starts the output with the line of field names */
	@Override
	public void openOut(OutputStream out) throws IOException
	{
		writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		ownOut = false;
		List<String> names = new ArrayList<>();
		for (RenderField f : fields)
		{
			names.add(f.getName());
		}
		writeLine(names);
	}

	@Override
	public void renderLine() throws IOException
	{
		List<String> values = new ArrayList<>();
		for (RenderField f : fields)
		{
			values.add(f.get());
		}
		writeLine(values);
	}

	/** CSV has no colors: writes the line */
	@Override
	public void renderLine(String color) throws IOException
	{
		renderLine();
	}

	private void writeLine(List<String> values) throws IOException
	{
		String sep = String.valueOf(separator());
		for (int i = 0; i < values.size(); i++)
		{
			String v = values.get(i);
			// For example, say "x" is written as "say ""x""", and a value holding the separator or
			// a line break is quoted too.
			if (v.contains(sep) || v.contains("\"") || v.contains("\n") || v.contains("\r")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{
				v = "\"" + v.replace("\"", "\"\"") + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			writer.write(i == 0 ? v : sep + v);
		}
		// The lines end in CRLF, which readLine accepts when reading back.
		writer.write("\r\n"); //$NON-NLS-1$
	}

	/** flushes the output; closes it when it was opened by path */
	@Override
	public void closeOut() throws IOException
	{
		// Closing the writer would close the caller's stream, so a stream passed in is only
		// flushed.
		if (ownOut)
		{
			writer.close();
		}
		else
		{
			writer.flush();
		}
	}
}
