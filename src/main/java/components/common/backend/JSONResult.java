package components.common.backend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The envelope of every REST answer (and of PUT bodies): success, message, nestedMessage, total, data (data2, data3)
 * and fileName, written as JSON to the response by {@link #stream2Json()}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(setterVisibility = Visibility.NONE)
public class JSONResult<T>
{
	public boolean success = false;
	public String message = "";
	public String nestedMessage = "";
	/** number of records; the size of data if left 0 */
	public int total = 0;
	@JsonSerialize(contentUsing = EnumEntrySerializer.class)
	public List<T> data = new ArrayList<>();
	public List<Object> data2 = new ArrayList<>();
	public List<Object> data3 = new ArrayList<>();
	/** a file created for download, or the name of an uploaded file */
	public String fileName;
	/** content type of the response, e.g. text/html for answers to file uploads */
	@JsonIgnore
	public String contentType = "application/json";

	private HttpServletRequest req;
	private HttpServletResponse resp;

	public JSONResult()
	{
	}

	public JSONResult(HttpServletRequest req, HttpServletResponse resp)
	{
		this.req = req;
		this.resp = resp;
	}

	public void setReq(HttpServletRequest req)
	{
		this.req = req;
	}

	public void setResp(HttpServletResponse resp)
	{
		this.resp = resp;
	}

	public void addData(T value)
	{
		data.add(value);
	}

	/** sets data to the elements of the collection */
	public void setData(Collection<? extends T> values)
	{
		data = new ArrayList<>(values);
	}

	/** sets data to the elements of the array */
	public void setData(T[] values)
	{
		data = new ArrayList<>(Arrays.asList(values));
	}

	/** sets data to the single value */
	public void setData(T value)
	{
		data = new ArrayList<>();
		data.add(value);
	}

	public void setData2(List<?> values)
	{
		data2 = new ArrayList<>(values);
	}

	public void setData3(List<?> values)
	{
		data3 = new ArrayList<>(values);
	}

	/** writes this result as JSON (UTF-8) to the response */
	public void stream2Json() throws JSONStreamException
	{
		if (total == 0 && data != null) total = data.size();
		String json = JSONMapper.toJSON(this);
		try
		{
			resp.setCharacterEncoding("UTF-8");
			resp.setContentType(contentType);
			try
			{
				resp.getWriter().write(json);
				resp.getWriter().flush();
			}
			catch (IllegalStateException e)
			{
				// a failed file download has already taken the output stream
				resp.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
				resp.getOutputStream().flush();
			}
		}
		catch (Exception e)
		{
			throw new JSONStreamException("Cannot write the result to the response", e);
		}
	}

	/** writes the enum entries of the GUI's lists (enum values in data) as {value, name, displayValue}, all else as usual */
	public static class EnumEntrySerializer extends StdSerializer<Object>
	{
		public EnumEntrySerializer()
		{
			super(Object.class);
		}

		@Override
		public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException
		{
			if (!(value instanceof Enum))
			{
				provider.defaultSerializeValue(value, gen);
				return;
			}
			Enum<?> e = (Enum<?>) value;
			gen.writeStartObject();
			gen.writeObjectField("value", read(e, "getValue", e.ordinal()));
			gen.writeStringField("name", e.name());
			gen.writeObjectField("displayValue", read(e, "getDisplayValue", read(e, "getName", e.name())));
			gen.writeEndObject();
		}

		private static Object read(Enum<?> e, String getter, Object fallback)
		{
			try
			{
				return e.getDeclaringClass().getMethod(getter).invoke(e);
			}
			catch (Exception x)
			{
				return fallback;
			}
		}
	}
}
