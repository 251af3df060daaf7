package components.core.device.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The alert codes not taken from the printers of a manufacturer, stored as MANUFACTURER.xml in the alert filter path.
 */
@XmlRootElement(name = "alertFilterSet")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertFilterSet extends AlertSetFile
{
	public String manufacturer;
	public List<Integer> alertCodes = new ArrayList<Integer>();

	public AlertFilterSet()
	{
	}

	public boolean isFiltered(int alertCode)
	{
		// The int is boxed, so contains compares by value rather than treating it as an index; the
		// search is linear.
		return alertCodes.contains(alertCode);
	}

	@Override
	protected String fileId()
	{
		// The manufacturer names the file, so changing it needs the old file deleted first.
		return manufacturer;
	}

	public static AlertFilterSet load(File file) throws Exception
	{
		return load(AlertFilterSet.class, file);
	}
}
