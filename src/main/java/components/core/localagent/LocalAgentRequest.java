package components.core.localagent;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A session with the local agent on a PC: JSON over HTTP, GET /localAgent/info, GET /localAgent/printers and
 * GET /localAgent/printerDetail?deviceInstanceID=...
 */
public class LocalAgentRequest
{
	/**
	 * Unknown JSON properties are ignored, so extra fields from a local agent do not fail parsing.
	 */
	private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final String baseUrl;
	private final int timeout;
	private HttpURLConnection connection = null;

	public LocalAgentRequest(String host, int port, int timeout)
	{
		this.baseUrl = "http://" + host + ":" + port + "/localAgent/"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		this.timeout = timeout;
	}

	private synchronized <T> T get(String path, Class<T> type) throws IOException
	{
		// Each call closes the previous connection first, so a request holds at most one open
		// connection. The synchronized calls do not interleave.
		closeSession();
		this.connection = (HttpURLConnection) new URL(this.baseUrl + path).openConnection();
		this.connection.setConnectTimeout(this.timeout);
		this.connection.setReadTimeout(this.timeout);
		// getResponseCode sends the request. Any answer other than 200 throws an IOException
		// naming the URL, and the connection stays held until the next call or closeSession.
		if (this.connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("Local agent answered " + this.connection.getResponseCode() + " for " + this.baseUrl + path);
		try (InputStream in = this.connection.getInputStream())
		{
			return mapper.readValue(in, type);
		}
	}

	/** @return the name and version the local agent reports about itself */
	public LocalAgentInfo getInfo() throws IOException
	{
		return get("info", LocalAgentInfo.class); //$NON-NLS-1$
	}

	/** @return the printers attached to the PC */
	public PrinterDetailInfo[] getPrinters() throws IOException
	{
		return get("printers", PrinterDetailInfo[].class); //$NON-NLS-1$
	}

	public PrinterDetailInfo getPrinterDetail(String deviceInstanceID) throws IOException
	{
		// The id is URL-encoded, so characters such as & or \ in it do not break the query.
		return get("printerDetail?deviceInstanceID=" + URLEncoder.encode(deviceInstanceID, StandardCharsets.UTF_8.name()), PrinterDetailInfo.class); //$NON-NLS-1$
	}

	public synchronized void closeSession()
	{
		if (this.connection != null)
		{
			this.connection.disconnect();
			this.connection = null;
		}
	}

	/** What a local agent says about itself */
	@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
	public static class LocalAgentInfo
	{
		public String agentName;
		public String agentVersion;
	}
}
