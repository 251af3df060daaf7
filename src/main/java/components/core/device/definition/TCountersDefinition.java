package components.core.device.definition;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Extended counter definitions of a manufacturer (.scec files): counter names and the OIDs to read them.
 */
@XmlRootElement(name = "tCountersDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
public class TCountersDefinition
{
	public String manufacturer;
	/**
	 * Each entry pairs a counter name with the OID read for it.
	 */
	public List<Counter> counters = new ArrayList<Counter>();

	/** One extended counter. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Counter
	{
		public String counterName;
		public String oid;
	}

	public static TCountersDefinition loadDefinition(InputStream in, boolean crypted) throws Exception
	{
		// Read like the model files: decrypted with the configuration key when crypted, then
		// unmarshalled.
		return DefinitionFiles.read(TCountersDefinition.class, in, crypted);
	}
}
