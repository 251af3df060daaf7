/*
 * A fresh instance carries ACTUAL, while a loaded one keeps the stored number.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.configuration.ConfigBase;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The format version written into a configuration export.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigVersion extends ConfigBase
{
	private static final int ACTUAL = 2;

	private int version = ACTUAL;

	/**
	 * Comparing this with actualVersion tells an older export apart from the current one, for
	 * example a stored 1 against 2.
	 */
	public int getVersion() { return version; }

	/** @return the version this program writes */
	public int actualVersion() { return ACTUAL; }
}
