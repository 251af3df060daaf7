package components.core.device.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the values of an enum for the REST enum lists (the values carry their own display texts,
 * the optional locale of the request is not needed for them).
 */
public class EnumContainer
{
	private final List<Object> enums;

	public EnumContainer(Object[] values, String... locale)
	{
		// Copied into an ArrayList, so the list can grow and changes to it leave the values array
		// untouched.
		this.enums = new ArrayList<Object>(Arrays.asList(values));
	}

	public List<Object> getEnums()
	{
		return enums;
	}
}
