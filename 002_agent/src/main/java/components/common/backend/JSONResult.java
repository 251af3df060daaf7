package components.common.backend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;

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
			resp.getWriter().write(json);
			resp.getWriter().flush();
		}
		catch (Exception e)
		{
			throw new JSONStreamException("Cannot write the result to the response", e);
		}
	}
}
