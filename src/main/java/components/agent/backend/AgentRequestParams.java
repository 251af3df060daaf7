/*
 * Wraps one servlet request. The constructor reads the agent id, the paging values and the JSON
 * filter and sort lists once into public fields. The other methods read further parameters from
 * the same request when asked, convert text to booleans, ints and dates, and turn the collected
 * filters into a SQL condition joined with "and".
 */
package components.agent.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import components.agent.interfaces.IAgentHandlers;
import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.core.manager.ConfigManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of one REST request: paging (start, limit), filters and sorts
 * (ExtJS style JSON lists [{"property":..,"value":..}] / [{"property":..,"direction":..}])
 * and the agent the request works on.
 */
public class AgentRequestParams
{
	/**
	 * getParameterAsDate tries these patterns in this order, and the first one that parses without
	 * error wins.
	 */
	private static final String[] datePatterns = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd.MM.yyyy" };

	private HttpServletRequest request;

	public String agentId;
	/**
	 * start stays -1 and limit stays 0 when the request omits them or sends them empty.
	 */
	public int start = -1;
	public int limit = 0;
	public Map<String, Object> filters = new LinkedHashMap<String, Object>();
	public Map<String, String> sorts = new LinkedHashMap<String, String>();

	public AgentRequestParams(HttpServletRequest request) throws Exception
	{
		this.request = request;
		agentId = hasFilledParameter("agentId") ? getParameter("agentId") : ConfigManager.getCurrentConfig().getAgentId();
		if (hasFilledParameter("start"))
			start = getParameterAsInt("start");
		if (hasFilledParameter("limit"))
			limit = getParameterAsInt("limit");
		// Filters take their value from "value" and sorts from "direction"; a missing or empty
		// parameter leaves the map empty.
		readList("filter", "value", filters);
		readList("sort", "direction", sorts);
	}

	private void readList(String name, String valueField, Map<String, ? super String> target) throws Exception
	{
		if (!hasFilledParameter(name))
			return;
		// The parameter must be JSON, and malformed text makes Jackson throw out of the
		// constructor. Entries lacking property or the value field, or holding null there, are
		// skipped. A repeated property overwrites the earlier value but keeps its first position
		// in the LinkedHashMap.
		for (JsonNode node : new ObjectMapper().readTree(getParameter(name)))
		{
			if (node.hasNonNull("property") && node.hasNonNull(valueField))
				target.put(node.get("property").asText(), node.get(valueField).asText());
		}
	}

	public IAgentHandlers getAgentData()
	{
		return AgentManager.getInstance().getAgentHandlerHolder(agentId);
	}

	public String getParameter(String name)
	{
		return request.getParameter(name);
	}

	public boolean hasParameter(String name)
	{
		return request.getParameter(name) != null;
	}

	public boolean hasFilledParameter(String name)
	{
		return !StringUtils.isNullOrEmpty(request.getParameter(name));
	}

	public boolean getParameterAsBoolean(String name)
	{
		String value = getParameter(name);
		return value != null && (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("on"));
	}

	public int getParameterAsInt(String name)
	{
		// Throws NumberFormatException for non-numeric text and NullPointerException when the
		// parameter is absent, which is why the constructor checks hasFilledParameter first.
		return Integer.parseInt(getParameter(name).trim());
	}

	public Date getParameterAsDate(String name) throws ParseException
	{
		if (!hasFilledParameter(name))
			return null;
		String value = getParameter(name).trim();
		for (String pattern : datePatterns)
		{
			try
			{
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				// Non-lenient, so an impossible date such as 31.02.2020 is rejected rather than
				// rolled into the next month, and the next pattern is tried.
				format.setLenient(false);
				return format.parse(value);
			}
			catch (ParseException e)
			{
				// try the next pattern
			}
		}
		throw new ParseException("Invalid date for parameter " + name + ": " + value, 0);
	}

	/**
	 * The filters as a SQL condition, upper case values and exact matches.
	 */
	public String getFilterString()
	{
		return getFilterString(true, false);
	}

	/**
	 * The filters as a SQL condition ("" when none): numbers and booleans are compared as numbers,
	 * text values quoted, upper cased when asked, and matched with like when asked.
	 */
	public String getFilterString(boolean upperCase, boolean useLike)
	{
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, Object> filter : filters.entrySet())
		{
			// Only names of letters, digits, underscores and dots that do not start with a digit
			// or dot reach the SQL text; any other name throws.
			if (!filter.getKey().matches("[A-Za-z_][A-Za-z0-9_.]*"))
				throw new IllegalArgumentException("Invalid filter property: " + filter.getKey());
			String value = String.valueOf(filter.getValue());
			String condition;
			// With the defaults (upper case, no like), active=true, count=5 and note=it's give
			// "active = 1 and count = 5 and note = 'IT''S'".
			if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
				condition = filter.getKey() + " = " + (value.equalsIgnoreCase("true") ? "1" : "0");
			else if (value.matches("-?\\d+"))
				condition = filter.getKey() + " = " + value;
			else
			{
				value = value.replace("'", "''");
				if (upperCase)
					value = value.toUpperCase();
				condition = useLike ? filter.getKey() + " like '%" + value + "%'" : filter.getKey() + " = '" + value + "'";
			}
			if (result.length() > 0)
				result.append(" and ");
			result.append(condition);
		}
		return result.toString();
	}

	@Override
	public String toString()
	{
		return "AgentRequestParams [agentId=" + agentId + ", start=" + start + ", limit=" + limit + ", filters=" + filters
				+ ", sorts=" + sorts + ", parameters=" + request.getParameterMap().keySet() + "]";
	}
}
