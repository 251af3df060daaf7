package components.common.mapper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Maps objects to and from JSON with Jackson (public fields and getters; unknown properties are ignored).
 */
public class JSONMapper
{
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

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
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructParametricType(container, elementType));
		}
		catch (Exception e)
		{
			throw new JSONStreamException("Cannot read " + container.getSimpleName() + "<" + elementType.getName() + "> from JSON", e);
		}
	}
}
