package components.common.templates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import components.common.mapper.JSONMapper;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base of the templates: an ordered list of {@link RenderField}s whose values are filled from objects (their
 * public fields or getters) and then rendered by the subclasses.
 * <p>
 * A definition file holds the fields, e.g.
 * {@code <template version="1.0"><field name="Serial" source="serialNo" prefix="" class="" type="String" format=""/></template>};
 * the attributes of the root element (version, separator, ...) are kept for the subclasses.
 */
public abstract class FieldRenderer
{
	/**
	 * In definition file order, which saveDefinition writes back.
	 */
	protected List<RenderField> fields = new ArrayList<>();
	protected Map<String, String> attributes = new LinkedHashMap<>();
	protected String tplPath;
	protected String reportName = ""; //$NON-NLS-1$

	/** loads the definition file into a new renderer of the class */
	public static FieldRenderer loadDefinition(String path, Class<? extends FieldRenderer> cls) throws XMLStreamException, IOException
	{
		FieldRenderer renderer;
		try
		{
			// The class needs an accessible constructor without parameters; any reflection failure
			// comes back as an IOException.
			renderer = cls.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IOException(e);
		}
		renderer.tplPath = path;
		try (InputStream in = new FileInputStream(path))
		{
			XMLStreamReader r = XMLInputFactory.newFactory().createXMLStreamReader(in);
			// Moves to the root element; all of its attributes are kept in attributes.
			r.nextTag();
			for (int i = 0; i < r.getAttributeCount(); i++)
			{
				renderer.attributes.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
			}
			while (r.hasNext())
			{
				// field elements at any depth count, and document order becomes the field order.
				if (r.next() == XMLStreamConstants.START_ELEMENT && r.getLocalName().equals("field")) //$NON-NLS-1$
				{
					String type = r.getAttributeValue(null, "type"); //$NON-NLS-1$
					renderer.fields.add(new RenderField(r.getAttributeValue(null, "name"), r.getAttributeValue(null, "source"), //$NON-NLS-1$ //$NON-NLS-2$
							r.getAttributeValue(null, "class"), r.getAttributeValue(null, "prefix"), //$NON-NLS-1$ //$NON-NLS-2$
							type == null ? null : FieldTypes.valueOf(type), r.getAttributeValue(null, "format"))); //$NON-NLS-1$
				}
			}
			r.close();
		}
		return renderer;
	}

	/** writes the definition (root attributes and fields) to the file */
	public void saveDefinition(String path) throws XMLStreamException, IOException
	{
		// The absolute path gives a bare file name a parent directory; getParentFile of the
		// relative path would be null.
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(path))
		{
			XMLStreamWriter w = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8"); //$NON-NLS-1$
			w.writeStartDocument("UTF-8", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
			// The newlines and tabs only make the file readable; loadDefinition ignores them.
			w.writeCharacters("\n"); //$NON-NLS-1$
			w.writeStartElement("template"); //$NON-NLS-1$
			for (Map.Entry<String, String> a : attributes.entrySet())
			{
				w.writeAttribute(a.getKey(), a.getValue());
			}
			for (RenderField f : fields)
			{
				w.writeCharacters("\n\t"); //$NON-NLS-1$
				w.writeEmptyElement("field"); //$NON-NLS-1$
				w.writeAttribute("name", f.name); //$NON-NLS-1$
				w.writeAttribute("source", f.sourceField); //$NON-NLS-1$
				w.writeAttribute("prefix", f.prefix); //$NON-NLS-1$
				w.writeAttribute("class", f.sourceClass); //$NON-NLS-1$
				w.writeAttribute("type", f.type.name()); //$NON-NLS-1$
				w.writeAttribute("format", f.format); //$NON-NLS-1$
			}
			w.writeCharacters("\n"); //$NON-NLS-1$
			w.writeEndElement();
			w.writeEndDocument();
			w.close();
		}
	}

	/** the file the definition was loaded from */
	public String getTplPath()
	{
		return tplPath;
	}

	public String getTplVersion()
	{
		// null when the definition had no version attribute.
		return attributes.get("version"); //$NON-NLS-1$
	}

	public void setTplVersion(String version)
	{
		attributes.put("version", version); //$NON-NLS-1$
	}

	public List<RenderField> getFieldList()
	{
		// The live list, so changes to it change the renderer.
		return fields;
	}

	/** name of the report (sheet name of spreadsheets) */
	public void setReportName(String reportName)
	{
		this.reportName = reportName;
	}

	/** the first field read from the source member of this name (ignoring case), null if none */
	public RenderField getFieldBySourceName(String sourceField)
	{
		for (RenderField f : fields)
		{
			if (f.sourceField.equalsIgnoreCase(sourceField))
			{
				return f;
			}
		}
		return null;
	}

	/** position of the field in the list, -1 if absent */
	public int getFieldIndex(RenderField field)
	{
		return fields.indexOf(field);
	}

	/** inserts a field at the position */
	public void addField(int index, String name, String sourceField, String prefix, FieldTypes type, String format)
	{
		// An empty class limit lets the field match every source class.
		addField(index, name, sourceField, "", prefix, type, format); //$NON-NLS-1$
	}

	/** inserts a field limited to the source class (simple name) at the position */
	public void addField(int index, String name, String sourceField, String sourceClass, String prefix, FieldTypes type, String format)
	{
		// index follows List.add: 0 to size, otherwise IndexOutOfBoundsException.
		fields.add(index, new RenderField(name, sourceField, sourceClass, prefix, type, format));
	}

	public void clearFieldValues()
	{
		for (RenderField f : fields)
		{
			f.value = null;
		}
	}

	/** clears the values of the fields limited to the source class */
	public void clearFieldValues(String sourceClass)
	{
		for (RenderField f : fields)
		{
			if (f.sourceClass.equalsIgnoreCase(sourceClass))
			{
				f.value = null;
			}
		}
	}

	/** clears the values of the fields with the prefix limited to the source class */
	public void clearFieldValues(String prefix, String sourceClass)
	{
		for (RenderField f : fields)
		{
			if (f.prefix.equalsIgnoreCase(prefix) && f.sourceClass.equalsIgnoreCase(sourceClass))
			{
				f.value = null;
			}
		}
	}

	/**
	 * Sets the fields with this prefix (null = "") from the members of the object (public field, getter or
	 * {@code @XmlElement} method named like the source field); fields limited to another class and members the
	 * object lacks stay as they are.
	 */
	public void fillFieldValues(Object source, String prefix)
	{
		// A null source leaves every value as it is.
		if (source == null)
		{
			return;
		}
		for (RenderField f : fields)
		{
			if (matches(f, source.getClass(), prefix))
			{
				try
				{
					Field field = publicField(source.getClass(), f.sourceField);
					if (field != null)
					{
						f.value = field.get(source);
					}
					else
					{
						// Lookup order: public field, then getX(), then isX(), then the
						// @XmlElement method. The first one found wins.
						Method getter = accessor(source.getClass(), f.sourceField, "get", 0); //$NON-NLS-1$
						if (getter == null)
						{
							getter = accessor(source.getClass(), f.sourceField, "is", 0); //$NON-NLS-1$
						}
						if (getter == null)
						{
							getter = xmlElement(source.getClass(), f.sourceField);
						}
						if (getter != null)
						{
							f.value = getter.invoke(source);
						}
					}
				}
				catch (ReflectiveOperationException e)
				{
					// member not readable: the field keeps its value
				}
			}
		}
	}

	public void setFieldValueBySourceName(String sourceField, Object value)
	{
		setFieldValueBySourceName("", sourceField, value); //$NON-NLS-1$
	}

	/** sets the value of every field with this prefix and source field */
	public void setFieldValueBySourceName(String prefix, String sourceField, Object value)
	{
		for (RenderField f : fields)
		{
			if (f.prefix.equalsIgnoreCase(prefix) && f.sourceField.equalsIgnoreCase(sourceField))
			{
				f.value = value;
			}
		}
	}

	/** true when the field has the prefix and is not limited to a class other than cls (or its superclasses) */
	protected static boolean matches(RenderField f, Class<?> cls, String prefix)
	{
		// A null prefix counts as "".
		if (!f.prefix.equalsIgnoreCase(prefix == null ? "" : prefix)) //$NON-NLS-1$
		{
			return false;
		}
		// Walks up the superclasses, so a field limited to a base class also takes its subclasses.
		// Simple names are compared ignoring case.
		for (Class<?> c = cls; c != null && !f.sourceClass.isEmpty(); c = c.getSuperclass())
		{
			if (c.getSimpleName().equalsIgnoreCase(f.sourceClass))
			{
				return true;
			}
		}
		// Reached with a class limit only when no class in the chain matched, so false; without a
		// limit, true.
		return f.sourceClass.isEmpty();
	}

	protected static Field publicField(Class<?> cls, String name)
	{
		try
		{
			// Only public fields, inherited ones included.
			return cls.getField(name);
		}
		catch (NoSuchFieldException e)
		{
			return null;
		}
	}

	/** the public method without parameters that JSONMapper writes as the property of this name (@XmlElement), null if none */
	protected static Method xmlElement(Class<?> cls, String name)
	{
		for (Method m : cls.getMethods())
		{
			if (name.equals(JSONMapper.xmlElementName(m)))
			{
				return m;
			}
		}
		return null;
	}

	/** the public method kind + Name with the given parameter count, null if none */
	protected static Method accessor(Class<?> cls, String name, String kind, int params)
	{
		// Example: name serialNo with kind get gives getSerialNo. An empty name throws
		// StringIndexOutOfBoundsException.
		String methodName = kind + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : cls.getMethods())
		{
			// getMethods has no fixed order, so among overloads with the same parameter count,
			// which one is found is not fixed.
			if (m.getName().equals(methodName) && m.getParameterCount() == params)
			{
				return m;
			}
		}
		return null;
	}
}
