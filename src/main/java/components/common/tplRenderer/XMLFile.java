package components.common.tplRenderer;

import components.common.templates.FieldRenderer;
import components.common.templates.RenderField;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * XML file of the template's fields: a root element (definition attribute "root", default "items") holding an
 * element per line (attribute "line", default "item") with a child element per field, named by the field name.
 */
public class XMLFile extends FieldRenderer
{
	private OutputStream out;
	private XMLStreamWriter writer;

	public void openOut(String path) throws IOException, XMLStreamException
	{
		out = new FileOutputStream(path);
		writer = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8"); //$NON-NLS-1$
		writer.writeStartDocument("UTF-8", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
		// The root stays open until closeOut, where writeEndDocument closes it.
		writer.writeStartElement(attributes.getOrDefault("root", "items")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void renderLine() throws XMLStreamException
	{
		writer.writeStartElement(attributes.getOrDefault("line", "item")); //$NON-NLS-1$ //$NON-NLS-2$
		for (RenderField f : fields)
		{
			// Field names become element names, so each must be a valid XML name.
			writer.writeStartElement(f.getName());
			// writeCharacters escapes '<' and '&' in the value.
			writer.writeCharacters(f.get());
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	public void closeOut() throws IOException, XMLStreamException
	{
		writer.writeEndDocument();
		writer.close();
		// XMLStreamWriter.close does not close the underlying stream.
		out.close();
	}
}
