package components.base.mapper;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads and writes JAXB beans as XML (UTF-8).
 */
public class XMLMapper
{
	/**
	 * JAXBContext is costly to build and thread-safe, so one per class is cached. Marshallers are
	 * not thread-safe, so each call creates its own.
	 */
	private static final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();
	private static final XMLInputFactory inputFactory = newInputFactory();

	/** @return a new StAX input factory that resolves no external entities */
	public static XMLInputFactory newInputFactory()
	{
		XMLInputFactory factory = XMLInputFactory.newFactory();
		// No external entity is resolved while reading.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	private static JAXBContext getContext(Class<?> cls) throws JAXBException
	{
		JAXBContext context = contexts.get(cls);
		// Two threads may both build a context for the same class; the last put stays in the map.
		if (context == null)
		{
			context = JAXBContext.newInstance(cls);
			contexts.put(cls, context);
		}
		return context;
	}

	/**
	 * Reads a bean of the class from the XML stream (the stream stays open).
	 * @throws XMLStreamException if the stream is no well-formed XML (e.g. holds invalid characters)
	 */
	public static Object fromXMLStream(InputStream in, Class<?> cls) throws XMLStreamException, JAXBException
	{
		XMLStreamReader reader = inputFactory.createXMLStreamReader(in);
		try
		{
			return getContext(cls).createUnmarshaller().unmarshal(reader, cls).getValue();
		}
		catch (JAXBException e)
		{
			// Rethrows the stream error itself so callers can tell malformed XML from binding
			// errors.
			if (e.getLinkedException() instanceof XMLStreamException) throw (XMLStreamException) e.getLinkedException();
			throw e;
		}
		finally
		{
			// Closing the reader does not close the underlying stream.
			reader.close();
		}
	}

	/** writes the bean as XML to the stream (the stream stays open) */
	public static void toXMLStream(Object bean, OutputStream out) throws IOException
	{
		toXMLStream(bean, out, false);
	}

	/**
	 * Writes the bean as XML through a buffer to the stream (the stream stays open).
	 * @param formatted true for indented output
	 */
	public static void toXMLStreamBuffered(Object bean, OutputStream out, boolean formatted) throws IOException
	{
		BufferedOutputStream buffer = new BufferedOutputStream(out);
		toXMLStream(bean, buffer, formatted);
		// Flushes rather than closes, because closing the buffer would also close out.
		buffer.flush();
	}

	/** writes the bean as XML to the file through a buffer of the given size */
	public static void toXMLFileBuffered(Object bean, String fileName, int bufferSize) throws IOException
	{
		// An existing file is overwritten.
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName), bufferSize))
		{
			toXMLStream(bean, out, false);
		}
	}

	private static void toXMLStream(Object bean, OutputStream out, boolean formatted) throws IOException
	{
		try
		{
			Marshaller marshaller = getContext(bean.getClass()).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
			marshaller.marshal(bean, out);
		}
		catch (JAXBException e)
		{
			throw new IOException(e);
		}
	}
}
