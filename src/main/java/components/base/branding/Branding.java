package components.base.branding;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * The product names of the current brand, read from lib/brand.nfo (keys brand, brand.date (dd.MM.yyyy), agent.name,
 * agent.shortname, agent.nixservicename, agent.schemaname, server.schemaname); the SimpleClicks names if absent.
 */
public class Branding
{
	/**
	 * Set by reloadBranding, which the static block runs once when the class is first used.
	 */
	public static String brand;
	public static Date brandDate;
	public static String agentName;
	public static String agentShortName;
	public static String agentNixServiceName;
	public static String agentSchemaName;
	public static String serverSchemaName;

	static
	{
		reloadBranding();
	}

	/** (re)reads the names from lib/brand.nfo */
	public static synchronized void reloadBranding()
	{
		Properties props = new Properties();
		// The path is relative to the working directory. A missing or unreadable file leaves props
		// empty, so every key falls back to its default.
		try (InputStream in = new FileInputStream("lib/brand.nfo"))
		{
			props.load(in);
		}
		catch (Exception e)
		{
			// no brand file: the default names apply
		}
		brand = props.getProperty("brand", "simpleclicks");
		agentName = props.getProperty("agent.name", "SimpleClicks Agent");
		agentShortName = props.getProperty("agent.shortname", "SimpleClicks");
		agentNixServiceName = props.getProperty("agent.nixservicename", "simpleclicks-agent");
		agentSchemaName = props.getProperty("agent.schemaname", "AGENT");
		serverSchemaName = props.getProperty("server.schemaname", "SERVER");
		try
		{
			// A missing brand.date passes null to parse, which throws. That case and a malformed
			// date both leave brandDate null.
			brandDate = new SimpleDateFormat("dd.MM.yyyy").parse(props.getProperty("brand.date"));
		}
		catch (Exception e)
		{
			brandDate = null;
		}
	}
}
