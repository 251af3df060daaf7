/*
 * Drives three agent installs in the folders a, b and c under one temporary folder. Agent a
 * manages the printer, saves a backup configuration and a custom HTML template, and runs a backup
 * into target. Its two tar.gz archives are unpacked into restore/hsql and restore/config and
 * checked, and a's config set is downloaded into set.scp. Agent b starts with that set as
 * configset.scp and must show the imported settings. Agent c is sent the unpacked backup, zipped
 * again, through loadDataExport and must hold the printer after a restart, so the restore folder
 * filled in the first step is reused in the last.
 */
package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.utils.ZipUtils;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * Backup through /json/system/runBackup of an agent with the mono printer stand-in (snmpsimd on 127.0.0.123:1161),
 * restored into a fresh agent through /json/system/loadDataExport; a config set exported by one agent and imported by
 * another at start.
 */
class BackupTest
{
	private static final String HOST = "127.0.0.123";
	@RegisterExtension
	static final AgentProcess.Printers printers = new AgentProcess.Printers(HOST);

	@Test
	void backupAndConfigSet(@TempDir Path dir) throws Exception
	{
		Path target = dir.resolve("target");
		String weekly = "{\"backupInterval\":2,\"backupUncPath\":\"FILE:///" + target.toString().replace('\\', '/') + "\"}";
		Path set = dir.resolve("set.scp");
		AgentProcess agent = new AgentProcess(dir.resolve("a"));
		agent.saveSnmpSetting("mono");
		try (AgentProcess a = agent.start())
		{
			a.login("admin", "admin");
			a.addDevice(HOST);
			a.save("/json/system/backupConfig", weekly);
			// The record is a JSON string literal, the template's text, which agent b later must
			// hold under templates/htmlDocs.
			a.save("/json/system/htmlTemplate?template=htmlDocs/Counter.html", "\"<p>custom</p>\"");
			// target is listed right after this call returns, so the archives must be written by
			// the time the answer arrives.
			a.json("/json/system/runBackup?backupConfig=" + URLEncoder.encode(weekly, StandardCharsets.UTF_8));

			String[] archives = target.toFile().list();
			// The archive whose name starts with agentDB holds the database and goes to
			// restore/hsql; the other one goes to restore/config.
			assertEquals(2, archives.length);
			for (String name : archives)
				untar(target.resolve(name), dir.resolve(name.startsWith("agentDB") ? "restore/hsql" : "restore/config"));
			assertTrue(Files.readString(dir.resolve("restore/config/backupConfig.xml")).contains("<backupInterval>2</backupInterval>"));
			try (Connection db = DriverManager.getConnection("jdbc:hsqldb:file:" + dir.resolve("restore/hsql/db") + ";readonly=true", "sa", "");
					ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM userlogins WHERE userLogin = 'admin'"))
			{
				assertTrue(rs.next() && rs.getInt(1) == 1);
			}

			// The regex replaces the whole body with the captured fileName value; with no fileName
			// in the answer, the body is left as it is.
			String file = a.get("/json/system/configSet").body().replaceAll(".*\"fileName\":\"([^\"]*)\".*", "$1");
			Files.write(set, a.client.send(HttpRequest.newBuilder(URI.create(a.base + "/json/system/getFile?fileName=" + URLEncoder.encode(file, StandardCharsets.UTF_8))).build(),
					HttpResponse.BodyHandlers.ofByteArray()).body());
		}
		// Copied before agent b is built, so b's folder must be created here first.
		Files.copy(set, Files.createDirectories(dir.resolve("b")).resolve("configset.scp"));
		try (AgentProcess b = new AgentProcess(dir.resolve("b")).start())
		{
			b.login("admin", "admin");
			String config = b.get("/json/system/backupConfig").body();
			assertTrue(config.contains("\"backupInterval\":2,\"autoBackupIntervalConfig\":{\"intervalUnit\":4,\"interval\":1,"), config);
			assertEquals("<p>custom</p>", Files.readString(b.dir.resolve("templates/htmlDocs/Counter.html")));
		}

		// the backup (its hsql/ and config/ zipped, the HTTP port the fresh agent's) loaded into a fresh agent, which stops
		AgentProcess c = new AgentProcess(dir.resolve("c"));
		// The restored config gets c's own networkConfig.xml, so c keeps its HTTP port after the
		// restore and c.base stays valid for the second start.
		Files.copy(c.dir.resolve("config/networkConfig.xml"), dir.resolve("restore/config/networkConfig.xml"), StandardCopyOption.REPLACE_EXISTING);
		ZipUtils.zipDir(dir.resolve("restore.zip").toString(), dir.resolve("restore").toString());
		try (AgentProcess fresh = c.start())
		{
			c.login("admin", "admin");
			String boundary = "restoreBoundary";
			String body = c.client.send(HttpRequest.newBuilder(URI.create(c.base + "/json/system/loadDataExport"))
					.header("Content-Type", "multipart/form-data; boundary=" + boundary)
					.POST(HttpRequest.BodyPublishers.concat(HttpRequest.BodyPublishers.ofString("--" + boundary
							+ "\r\nContent-Disposition: form-data; name=\"fileUpload\"; filename=\"restore.zip\"\r\n\r\n"),
							HttpRequest.BodyPublishers.ofFile(dir.resolve("restore.zip")), HttpRequest.BodyPublishers.ofString("\r\n--" + boundary + "--\r\n")))
					.build(), HttpResponse.BodyHandlers.ofString()).body();
			assertTrue(body.contains("\"success\":true"), body);
			// Waits up to 30 seconds (120 × 250 ms) for the agent to stop on its own after the
			// load; close() then only acts if the process is still alive.
			for (int i = 0; i < 120 && !Files.readString(c.log).contains("ShutdownHook finished"); i++)
				Thread.sleep(250);
		}
		// A second start() in the same folder measures the log first, so the ready line is looked
		// for only in text this run appends.
		try (AgentProcess restored = c.start())
		{
			c.login("admin", "admin");
			assertEquals(HOST, c.json("/json/devices/printDevices?start=0&limit=50").path("data").path(0).path("ipAddress").asText());
			assertTrue(c.get("/json/system/backupConfig").body().contains("\"backupInterval\":2,"));
		}
	}

	private static void untar(Path tgz, Path to) throws Exception
	{
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(Files.newInputStream(tgz))))
		{
			// Each entry's directories are kept below the target folder, and its file takes the
			// last part of the entry name.
			for (TarArchiveEntry e; (e = tar.getNextTarEntry()) != null;)
				Files.copy(tar, Files.createDirectories(to.resolve(e.getName()).getParent()).resolve(new File(e.getName()).getName()));
		}
	}
}
