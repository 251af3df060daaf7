/*
 * The class holds event notification switches and the inactivity limit, mapped by field for JAXB
 * and Jackson.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.configuration.ConfigBase;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Which device events are notified, and after how many days a device counts as not accessible.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventConfig extends ConfigBase
{
	/**
	 * The version has a getter but no setter, so it changes only through loading.
	 */
	private int version = 1;
	/**
	 * A device is counted as not accessible after 14 days unless the setter or a loaded value
	 * changes this.
	 */
	private int notAccessibleDays = 14;
	/**
	 * Every event type starts switched on, and the class has no setters for these switches, so
	 * only loading can turn one off.
	 */
	private boolean deviceEvents = true;
	private boolean suppressedEvents = true;
	private boolean notAccessibleEvents = true;
	private boolean validationEvents = true;
	private boolean inconsistentEvents = true;

	public int getVersion() { return version; }
	public int getNotAccessibleDays() { return notAccessibleDays; }
	public void setNotAccessibleDays(int v) { notAccessibleDays = v; }
	public boolean isDeviceEvents() { return deviceEvents; }
	public boolean isSuppressedEvents() { return suppressedEvents; }
	public boolean isNotAccessibleEvents() { return notAccessibleEvents; }
	public boolean isValidationEvents() { return validationEvents; }
	public boolean isInconsistentEvents() { return inconsistentEvents; }
}
