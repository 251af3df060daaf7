/*
 * Stand-in for the SimpleClicks central server: the AgentManager the agent syncs with (/sync/...) and the update and
 * licence services (/update/...), plain HTTP on 127.0.0.1, on the JDK's HttpServer.
 *
 *   java stubs/central/CentralServer.java PORT [DATA_DIR [VENDOR_ADDRESS]]       (DATA_DIR defaults to ./central-data)
 *
 * The agent's settings: SyncConfig syncMode 2 (HTTP), syncServerURL 127.0.0.1, syncServerPort PORT; UpdateConfig
 * agentUpdateUrl http://127.0.0.1:PORT/update/agent (models, keys, jre alike).
 * - POST /sync/... (archives, notifications, tickets, widget data, errors): stored under DATA_DIR/<AgentId>/<endpoint>/,
 *   multipart bodies one file a part; answer 200 (pull mode: with a syncJobId, done at once).
 * - GET /sync/syncData: the oldest archive in DATA_DIR/<AgentId>/download/ (removed once sent), 404 when there is none.
 *   Pull mode: GET /sync/requestSync makes that archive a job (206 and a syncJobId, 404 when none waits), GET
 *   /sync/getDownSyncResult?syncJobId=... sends it. GET /sync/getTime/: the server time.
 * - .../checkVersion: no update; .../getKeyUpdate: no keys; .../getVersion: 404 (no package).
 * - .../getKeyState: always 9000, the agent's "locked" answer: the stand-in confirms no licence, ever; an agent that
 *   asks it locks its licences, the demo licence too.
 * With VENDOR_ADDRESS (a loopback address such as 127.0.0.26) it also plays the installer vendor's download server
 * download.installer-vendor.example: HTTPS on VENDOR_ADDRESS:443, GET /NAME sends DATA_DIR/installer-vendor/NAME
 * (the thin agent's nfo and setup), 404 when absent. Its self-signed certificate for that host name is made with
 * keytool on the first start (DATA_DIR/installer-vendor.p12); DATA_DIR/installer-vendor-trust.jks holds the
 * certificate alone, the trust store for the agent's JVM (-Djavax.net.ssl.trustStore=...).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CentralServer
{
	static Path data;
	static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
	/** pull mode: the archive of each download job by its syncJobId */
	static final Map<String, Path> jobs = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception
	{
		data = Paths.get(args.length > 1 ? args[1] : "central-data").toAbsolutePath();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/sync/", CentralServer::sync);
		server.createContext("/update/", CentralServer::update);
		server.start();
		System.out.println("Central server stand-in on http://127.0.0.1:" + args[0] + ", data in " + data);
		if (args.length > 2)
			vendor(args[2]);
	}

	/** the installer vendor's download server on https://address:443, its certificate made on the first start */
	static void vendor(String address) throws Exception
	{
		String host = "download.installer-vendor.example";
		char[] password = "changeit".toCharArray();
		Path keys = data.resolve("installer-vendor.p12");
		if (!Files.exists(keys))
		{
			Files.createDirectories(data);
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-keystore", keys.toString(), "-storepass", new String(password), "-alias", "vendor", "-keyalg", "RSA", "-validity", "365",
					"-dname", "CN=" + host, "-ext", "san=dns:" + host).inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed: " + keytool.exitValue());
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keys))
		{
			store.load(in, password);
		}
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("vendor", store.getCertificate("vendor"));
		try (OutputStream out = Files.newOutputStream(data.resolve("installer-vendor-trust.jks")))
		{
			trust.store(out, password);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(store, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(managers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", CentralServer::vendorFile);
		server.start();
		System.out.println("Installer vendor stand-in on https://" + address + ":443 (" + host + "), files in " + data.resolve("installer-vendor"));
	}

	/** sends the file of the vendor's folder the path names, 404 when there is none */
	static void vendorFile(HttpExchange ex) throws IOException
	{
		try (ex)
		{
			Path file = data.resolve("installer-vendor").resolve(safe(ex.getRequestURI().getPath().substring(1)));
			if (!"GET".equals(ex.getRequestMethod()) || !Files.isRegularFile(file))
				ex.sendResponseHeaders(404, -1);
			else
			{
				ex.sendResponseHeaders(200, Files.size(file));
				Files.copy(file, ex.getResponseBody());
			}
			System.out.println("GET " + ex.getRequestURI() + " (vendor): " + ex.getResponseCode());
		}
	}

	static void sync(HttpExchange ex) throws IOException
	{
		try (ex)
		{
			String agent = safe(Optional.ofNullable(ex.getRequestHeaders().getFirst("AgentId")).orElse("unknown"));
			String[] path = ex.getRequestURI().getPath().split("/");
			String endpoint = path.length > 2 ? path[2] : "sync";
			boolean get = "GET".equals(ex.getRequestMethod());
			if (get && endpoint.equals("getTime"))
			{
				ex.getResponseHeaders().add("serverTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				ex.sendResponseHeaders(200, -1);
			}
			else if (get && endpoint.equals("syncData"))
				download(ex, oldest(data.resolve(agent).resolve("download")));
			else if (get && endpoint.equals("requestSync"))
			{
				Optional<Path> next = oldest(data.resolve(agent).resolve("download"));
				String job = String.valueOf(ids.incrementAndGet());
				next.ifPresent(archive -> jobs.put(job, archive));
				ex.getResponseHeaders().add("syncJobId", job);
				ex.sendResponseHeaders(next.isPresent() ? 206 : 404, -1);
			}
			else if (get && endpoint.equals("getDownSyncResult"))
				download(ex, Optional.ofNullable(jobs.remove(String.valueOf(ex.getRequestURI().getQuery()).replaceAll(".*syncJobId=([^&]*).*", "$1"))));
			else if (get)
				ex.sendResponseHeaders(200, -1);
			else
			{
				store(ex, data.resolve(agent).resolve(endpoint));
				ex.getResponseHeaders().add("syncJobId", String.valueOf(ids.incrementAndGet()));
				ex.sendResponseHeaders(200, -1);
			}
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " from " + agent + ": " + ex.getResponseCode());
		}
	}

	/** @return the oldest archive waiting in dir */
	static Optional<Path> oldest(Path dir) throws IOException
	{
		if (!Files.isDirectory(dir))
			return Optional.empty();
		try (Stream<Path> files = Files.list(dir))
		{
			return files.filter(Files::isRegularFile).min((a, b) -> Long.compare(a.toFile().lastModified(), b.toFile().lastModified()));
		}
	}

	/** sends the archive and removes it, 404 when there is none (or it was sent already) */
	static void download(HttpExchange ex, Optional<Path> next) throws IOException
	{
		if (next.isEmpty() || !Files.exists(next.get()))
		{
			ex.sendResponseHeaders(404, -1);
			return;
		}
		byte[] body = Files.readAllBytes(next.get());
		ex.getResponseHeaders().add("ArchiveName", next.get().getFileName().toString());
		ex.getResponseHeaders().add("CryptArchive", "false");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		Files.delete(next.get());
	}

	/** writes the body to dir: a multipart body one file a part, any other as the file named in header FileName */
	static void store(HttpExchange ex, Path dir) throws IOException
	{
		Files.createDirectories(dir);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
		String prefix = ids.incrementAndGet() + "-";
		if (!type.startsWith("multipart/form-data"))
		{
			String name = ex.getRequestHeaders().getFirst("FileName");
			Files.write(dir.resolve(name == null || name.isEmpty() ? prefix + "request.xml" : safe(name)), body);
			return;
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"");
		for (String part : text.split(Pattern.quote(boundary)))
		{
			int start = part.indexOf("\r\n\r\n");
			Matcher m = fileName.matcher(part);
			if (start < 0 || !m.find() || m.start() > start)
				continue;
			String content = part.substring(start + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			Files.write(dir.resolve(prefix + safe(m.group(1))), content.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	static void update(HttpExchange ex) throws IOException
	{
		try (ex)
		{
			String path = ex.getRequestURI().getPath();
			String request = new String(Base64.getMimeDecoder().decode(new String(ex.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8).trim()), StandardCharsets.UTF_8);
			String answer = null;
			if (path.endsWith("/checkVersion"))
				answer = "<resultMessage>no update</resultMessage><updateAvailable>false</updateAvailable>";
			else if (path.endsWith("/getKeyUpdate"))
				answer = "<resultMessage>no keys</resultMessage><updateAvailable>false</updateAvailable>";
			int status = path.endsWith("/getKeyState") ? 9000 : answer == null ? 404 : 200;
			byte[] body = answer == null ? new byte[0] : Base64.getEncoder().encode(("<updateRequest>" + element(request, "productId")
					+ element(request, "productType") + element(request, "autoRequest") + "<success>true</success>" + answer
					+ "</updateRequest>").getBytes(StandardCharsets.UTF_8));
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			System.out.println("POST " + path + " for " + element(request, "productId").replaceAll("<[^>]*>", "") + ": " + status);
		}
	}

	/** @return the element of the request XML, empty if absent */
	static String element(String xml, String name)
	{
		Matcher m = Pattern.compile("<" + name + ">[^<]*</" + name + ">").matcher(xml);
		return m.find() ? m.group() : "";
	}

	/** @return the name as a plain file name */
	static String safe(String name)
	{
		String n = URLDecoder.decode(name, StandardCharsets.UTF_8).replaceAll("[^A-Za-z0-9._-]", "_");
		return n.startsWith(".") ? "_" + n : n;
	}
}
