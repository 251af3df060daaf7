package components.base.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import components.base.version.UpdateRequest;

/**
 * A HTTPS request to the server: trusts either the default CAs, the certificates set with setTrusted, or (with
 * setThrustAllHosts(true)) any certificate and host name.
 */
public class HTTPSConnection extends HTTPConnection
{
	private X509Certificate[] trusted;
	private boolean trustAllHosts;

	/** @param trusted the CA certificates to trust instead of the default ones, null for the defaults */
	public void setTrusted(X509Certificate[] trusted)
	{
		this.trusted = trusted;
	}

	/** @param trustAllHosts true to accept any server certificate and host name */
	public void setThrustAllHosts(boolean trustAllHosts)
	{
		this.trustAllHosts = trustAllHosts;
	}

	@Override
	protected void prepareConnection(String url) throws IOException
	{
		super.prepareConnection(url);
		// HTTP connections, and HTTPS connections with neither trusted certificates nor trust-all,
		// keep the socket factory and host name check that super.prepareConnection left them.
		if (!(connection instanceof HttpsURLConnection) || (!trustAllHosts && trusted == null)) return;
		HttpsURLConnection https = (HttpsURLConnection) connection;
		try
		{
			SSLContext ssl = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered. The null random source
			// selects the default one.
			ssl.init(null, trustManagers(), null);
			https.setSSLSocketFactory(ssl.getSocketFactory());
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
		// Only trust-all replaces the host name check. With trusted certificates alone, the name
		// must still match the certificate.
		if (trustAllHosts) https.setHostnameVerifier((host, session) -> true);
	}

	private TrustManager[] trustManagers() throws GeneralSecurityException, IOException
	{
		// trustAllHosts takes precedence over trusted, which is then ignored.
		if (trustAllHosts) return new TrustManager[] { new X509TrustManager()
		{
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
				// client certificates are not checked
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
				// any server is trusted
			}

			@Override
			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		} };
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null gives an empty store, so only the given certificates are trusted and
		// the default CAs are not.
		store.load(null, null);
		for (int i = 0; i < trusted.length; i++)
			if (trusted[i] != null) store.setCertificateEntry("trusted" + i, trusted[i]);
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		return factory.getTrustManagers();
	}

	/** posts the update request (Base64 encoded XML) for the product */
	public void sendUpdateRequest(String url, String productId, String user, String password, UpdateRequest request) throws IOException
	{
		// This must run first, so the TLS settings are in place before the connection is used.
		prepareConnection(url);
		setRequest("POST", productId, user, password);
		// This must be set before getOutputStream, or that call fails.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(request.toBase64().getBytes(StandardCharsets.UTF_8));
		}
	}
}
