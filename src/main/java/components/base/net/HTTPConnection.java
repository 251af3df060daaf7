package components.base.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import components.base.utils.StringUtils;

/**
 * A HTTP request to the server over HttpURLConnection, with proxy, timeouts, extra request headers and a throttled
 * upload. Each send* call opens a new connection; the response is then read with getResponse/getResponseStream.
 */
public class HTTPConnection
{
	public static final String USER_AGENT = "Mozilla/5.0 (compatible; SimpleClicks Agent)";

	/** the connection of the last request */
	protected HttpURLConnection connection;
	/** connect timeout in ms */
	protected int timeout = 30000;
	/** read timeout in minutes */
	protected int readTimeout = 10;

	protected String proxyServer;
	protected int proxyPort;
	protected String proxyUser;
	protected String proxyPassword;
	protected boolean proxyUseDefault = true;
	protected boolean useSSLTunnel = true;

	private final Map<String, String> headerFields = new LinkedHashMap<>();

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void setProxyServer(String proxyServer)
	{
		this.proxyServer = proxyServer;
	}

	public void setProxyPort(int proxyPort)
	{
		this.proxyPort = proxyPort;
	}

	public void setProxyUser(String proxyUser)
	{
		this.proxyUser = proxyUser;
	}

	public void setProxyPassword(String proxyPassword)
	{
		this.proxyPassword = proxyPassword;
	}

	/** @param proxyUseDefault true to use the system proxy settings instead of the proxy set here */
	public void setProxyUseDefault(boolean proxyUseDefault)
	{
		this.proxyUseDefault = proxyUseDefault;
	}

	/**
	 * @param useSSLTunnel true to answer the proxy's authentication challenge (needed for CONNECT tunnels), false to
	 *        send the proxy credentials with each request
	 */
	public void setUseSSLTunnel(boolean useSSLTunnel)
	{
		this.useSSLTunnel = useSSLTunnel;
	}

	/** sets a header sent with every following request */
	public void setHeaderField(String name, String value)
	{
		headerFields.put(name, value);
	}

	/** opens {@link #connection} to the url (http:// or https:// added when it has no scheme) through the configured proxy, with the header fields set */
	protected void prepareConnection(String url) throws IOException
	{
		// Disconnects the previous request's connection, so each send starts on a new one.
		close();
		// the sync settings give the server as a host name: the scheme is the connection's
		URL target = new URL(url.contains("://") ? url : (this instanceof HTTPSConnection ? "https://" : "http://") + url);
		// The proxy set here is used only when proxyUseDefault is false and a server is given.
		if (!proxyUseDefault && !StringUtils.isNullOrEmpty(proxyServer))
			connection = (HttpURLConnection) target.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort)));
		else connection = (HttpURLConnection) target.openConnection();
		// Credentials are sent only when a proxy user is set. A null password is sent as empty.
		if (!proxyUseDefault && !StringUtils.isNullOrEmpty(proxyServer) && !StringUtils.isNullOrEmpty(proxyUser))
		{
			final String user = proxyUser, password = proxyPassword == null ? "" : proxyPassword;
			if (useSSLTunnel) connection.setAuthenticator(new Authenticator()
			{
				@Override
				protected PasswordAuthentication getPasswordAuthentication()
				{
					// Only proxy challenges are answered; a server challenge gets no credentials.
					return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, password.toCharArray()) : null;
				}
			});
			else connection.setRequestProperty("Proxy-Authorization",
					"Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}
		// These are set after the proxy header, so a header of the same name replaces it.
		for (Map.Entry<String, String> header : headerFields.entrySet())
			connection.setRequestProperty(header.getKey(), header.getValue());
	}

	/** sets the method, the agent and login headers and the timeouts of the prepared connection */
	protected void setRequest(String method, String agentId, String user, String password) throws IOException
	{
		connection.setRequestMethod(method);
		connection.setUseCaches(false);
		connection.setDoInput(true);
		// Set after the header fields, so these override any of the same name.
		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setRequestProperty("AgentId", agentId);
		// URL-encoded so that non-ASCII names and passwords fit in the header. Null becomes empty.
		connection.setRequestProperty("SyncUser", URLEncoder.encode(user == null ? "" : user, "UTF-8"));
		connection.setRequestProperty("syncPwd", URLEncoder.encode(password == null ? "" : password, "UTF-8"));
		connection.setConnectTimeout(timeout);
		// readTimeout is in minutes: the default of 10 gives 600000 ms.
		connection.setReadTimeout(60000 * readTimeout);
	}

	/** sends a GET request */
	public void sendGet(String url, String agentId, String user, String password) throws IOException
	{
		sendGet(url, agentId, user, password, null);
	}

	/** sends a GET request with the parameters added to the url query */
	public void sendGet(String url, String agentId, String user, String password, Map<String, String> params) throws IOException
	{
		StringBuilder query = new StringBuilder();
		if (params != null)
			for (Map.Entry<String, String> p : params.entrySet())
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
		// Joins with & when the url already has a query.
		prepareConnection(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query);
		setRequest("GET", agentId, user, password);
		connection.connect();
	}

	/**
	 * Posts the stream as request body (binary, the file name in header "FileName") and closes it.
	 * @param speedLimit the upload limit in KB/s, no limit if not positive
	 * @param length the number of bytes of the stream
	 */
	public void sendPostThrottled(String url, InputStream data, String fileName, String agentId, String user, String password,
			int speedLimit, long length) throws IOException, InterruptedException
	{
		prepareConnection(url);
		setRequest("POST", agentId, user, password);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setRequestProperty("FileName", fileName);
		// The body is streamed unbuffered. It must be exactly length bytes, otherwise the request
		// fails.
		connection.setFixedLengthStreamingMode(length);
		long start = System.currentTimeMillis(), sent = 0;
		try (InputStream in = data; OutputStream out = connection.getOutputStream())
		{
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) > 0;)
			{
				out.write(buffer, 0, read);
				sent += read;
				if (speedLimit > 0)
				{
					// This is the time by which the bytes sent so far are due. At 100 KB/s, 204800
					// bytes are due 2000 ms after start; sleeping until then caps the average
					// rate.
					long due = start + sent * 1000 / (speedLimit * 1024L);
					long wait = due - System.currentTimeMillis();
					if (wait > 0) Thread.sleep(wait);
				}
			}
		}
	}

	/** @return the HTTP status code of the response */
	public int getResponse() throws IOException
	{
		return connection.getResponseCode();
	}

	/** @return the body of the response (the error body for error codes) */
	public InputStream getResponseStream() throws IOException
	{
		// For error codes, getErrorStream may return null when the response has no body.
		return connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
	}

	/** @return the response header, null if absent */
	public String getHeaderField(String name)
	{
		return connection.getHeaderField(name);
	}

	public HttpURLConnection getConnection()
	{
		return connection;
	}

	/** closes the connection of the last request */
	public void close()
	{
		// Does nothing when no request was sent.
		if (connection != null) connection.disconnect();
		connection = null;
	}
}
