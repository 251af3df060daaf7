package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Backup through /json/system/runBackup, and a config set exported by one agent and imported by another at start. */
class BackupTest
{
	@Test
	void backupAndConfigSet(@TempDir Path dir) throws Exception
	{
		Path target = dir.resolve("target");
		String weekly = "{\"backupInterval\":2,\"backupUncPath\":\"FILE:///" + target.toString().replace('\\', '/') + "\"}";
		Path set = dir.resolve("set.scp");
		try (AgentProcess a = new AgentProcess(dir.resolve("a")).start())
		{
			a.login("admin", "admin");
			a.save("/json/system/backupConfig", weekly);
			a.save("/json/system/htmlTemplate?template=htmlDocs/Counter.html", "\"<p>custom</p>\"");
			a.json("/json/system/runBackup?backupConfig=" + URLEncoder.encode(weekly, StandardCharsets.UTF_8));

			String[] archives = target.toFile().list();
			assertEquals(2, archives.length);
			for (String name : archives)
				untar(target.resolve(name), dir.resolve(name.substring(0, name.indexOf('_'))));
			assertTrue(Files.readString(dir.resolve("agentConfig/backupConfig.xml")).contains("<backupInterval>2</backupInterval>"));
			try (Connection db = DriverManager.getConnection("jdbc:hsqldb:file:" + dir.resolve("agentDB/db") + ";readonly=true", "sa", "");
					ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM userlogins WHERE userLogin = 'admin'"))
			{
				assertTrue(rs.next() && rs.getInt(1) == 1);
			}

			String file = a.get("/json/system/configSet").body().replaceAll(".*\"fileName\":\"([^\"]*)\".*", "$1");
			Files.write(set, a.client.send(HttpRequest.newBuilder(URI.create(a.base + "/json/system/getFile?fileName=" + URLEncoder.encode(file, StandardCharsets.UTF_8))).build(),
					HttpResponse.BodyHandlers.ofByteArray()).body());
		}
		Files.copy(set, Files.createDirectories(dir.resolve("b")).resolve("configset.scp"));
		try (AgentProcess b = new AgentProcess(dir.resolve("b")).start())
		{
			b.login("admin", "admin");
			String config = b.get("/json/system/backupConfig").body();
			assertTrue(config.contains("\"backupInterval\":2,\"autoBackupIntervalConfig\":{\"intervalUnit\":4,\"interval\":1,"), config);
			assertEquals("<p>custom</p>", Files.readString(b.dir.resolve("templates/htmlDocs/Counter.html")));
		}
	}

	private static void untar(Path tgz, Path to) throws Exception
	{
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(Files.newInputStream(tgz))))
		{
			for (TarArchiveEntry e; (e = tar.getNextTarEntry()) != null;)
				Files.copy(tar, Files.createDirectories(to.resolve(e.getName()).getParent()).resolve(new File(e.getName()).getName()));
		}
	}
}
