package components.common.mapper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import java.lang.reflect.Method;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Maps objects to and from JSON with Jackson (public fields and getters; unknown properties are ignored; members
 * marked @XmlTransient are left out, as in the XML).
 */
public class JSONMapper
{
	/**
	 * Configured once and shared, since a configured ObjectMapper can be used from several
	 * threads.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.setAnnotationIntrospector(new JacksonAnnotationIntrospector()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public PropertyName findNameForSerialization(Annotated a)
				{
					// Only methods are renamed: a parameterless method with @XmlElement(name =
					// "items") is written as "items". Fields keep Jackson's own naming.
					String name = a instanceof AnnotatedMethod ? xmlElementName(((AnnotatedMethod) a).getAnnotated()) : null;
					return name != null ? PropertyName.construct(name) : super.findNameForSerialization(a);
				}

				@Override
				public boolean hasIgnoreMarker(AnnotatedMember m)
				{
					// @XmlTransient hides a member from JSON just as it does from XML.
					return m.hasAnnotation(XmlTransient.class) || super.hasIgnoreMarker(m);
				}
			});

	/**
	 * A method without parameters marked @XmlElement(name) is a property too (values derived for lists).
	 * @return the property name of the method, null when it is no such method
	 */
	public static String xmlElementName(Method method)
	{
		XmlElement x = method.getParameterCount() == 0 ? method.getAnnotation(XmlElement.class) : null;
		// "##default" is the JAXB marker for a name that was not set, so such methods are not
		// turned into named properties.
		return x != null && !"##default".equals(x.name()) ? x.name() : null;
	}

	/** @return the shared mapper */
	public static ObjectMapper getMapper()
	{
		return MAPPER;
	}

	public static String toJSON(Object value) throws JSONStreamException
	{
		try
		{
			return MAPPER.writeValueAsString(value);
		}
		catch (Exception e)
		{
			throw new JSONStreamException("Cannot write " + (value == null ? null : value.getClass().getName()) + " as JSON", e);
		}
	}

	public static <T> T fromJSON(String json, Class<T> type) throws JSONStreamException
	{
		try
		{
			return MAPPER.readValue(json, type);
		}
		catch (Exception e)
		{
			throw new JSONStreamException("Cannot read " + type.getName() + " from JSON", e);
		}
	}

	/**
	 * Reads a generic container, e.g. <code>fromJSON(body, JSONResult.class, Device.class)</code> for a body
	 * {"data":[{...}]}, whose elements become Device objects.
	 */
	public static <C> C fromJSON(String json, Class<C> container, Class<?> elementType) throws JSONStreamException
	{
		try
		{
			// Builds the type Container<Element> so Jackson knows the element type that erasure
			// removes from the class alone.
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructParametricType(container, elementType));
		}
		catch (Exception e)
		{
			throw new JSONStreamException("Cannot read " + container.getSimpleName() + "<" + elementType.getName() + "> from JSON", e);
		}
	}
}
