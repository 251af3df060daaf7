/*
 * Covers two shared data classes. DatabaseConfig is saved as databaseConfig.xml with a .bak copy,
 * reloaded and compared against the backup; JSONResult is read from a JSON body and written back
 * as JSON through a proxy servlet response.
 */
package components.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import components.common.backend.JSONResult;
import components.common.configuration.DatabaseConfig;
import components.common.mapper.JSONMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objects.StringValue;
import components.common.store.DbEngineTypes;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonDataTest
{
	@TempDir
	Path dir;

	@Test
	void settingsSaveLoadRoundTripWithBak() throws Exception
	{
		String path = dir.toString();
		DatabaseConfig config = new DatabaseConfig("agent", path + "/db", path + "/ddl", path + "/logs");
		config.setCompactOnStart(true);
		config.save(path, true, true);
		// After the first save, with its last argument true, a databaseConfig.xml.bak exists
		// beside the main file.
		assertTrue(new File(path, "databaseConfig.xml.bak").isFile());

		config.setDbEngine(DbEngineTypes.MySql.getValue());
		config.save(path, true, false);
		config.save(path, false, false); // keeps the existing file

		DatabaseConfig loaded = new DatabaseConfig();
		assertTrue(loaded.load(path));
		assertEquals(DbEngineTypes.MySql.getValue(), loaded.getDbEngine());
		assertTrue(loaded.isCompactOnStart());
		// The embedded engine's entry keeps the database path from the constructor although MySql
		// is now the active engine.
		assertEquals(path + "/db", loaded.getConfigById(DbEngineTypes.HSQLEmbedded.getValue()).path);

		DatabaseConfig bak = new DatabaseConfig();
		// The backup still holds HSQLEmbedded, the engine before setDbEngine, so the later saves
		// did not refresh it.
		assertTrue(bak.loadBak(path));
		assertEquals(DbEngineTypes.HSQLEmbedded.getValue(), bak.getDbEngine());
		// Comparing loaded against the backup yields dbEngine first, carrying the new value as a
		// string.
		ObjectChange change = loaded.buildChangesList(bak, null).get(0);
		assertEquals("dbEngine", change.fieldName);
		assertEquals(String.valueOf(DbEngineTypes.MySql.getValue()), change.fieldValue);

		// A folder without a config file makes load return false rather than throw.
		assertFalse(new DatabaseConfig().load(dir.resolve("none").toString()));
	}

	@Test
	void jsonResultEnvelopeFromPutBody() throws Exception
	{
		// The body carries a field unknown to JSONResult, which parsing must ignore; StringValue
		// is the element type of data.
		String body = "{\"success\":true,\"data\":[{\"value\":\"1\",\"displayValue\":\"One\"}],\"unknown\":0}";
		@SuppressWarnings("unchecked")
		JSONResult<StringValue> put = JSONMapper.fromJSON(body, JSONResult.class, StringValue.class);
		assertEquals("One", put.data.get(0).displayValue);

		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getWriter") ? writer : null);
		put.setResp(resp);
		put.message = "success";
		put.stream2Json();

		JsonNode json = JSONMapper.getMapper().readTree(out.toString());
		assertTrue(json.get("success").asBoolean());
		assertEquals("success", json.get("message").asText());
		// total reads 1 for the single data element.
		assertEquals(1, json.get("total").asInt());
		assertEquals("1", json.get("data").get(0).get("value").asText());
		// The response object and the content type are kept out of the JSON.
		assertFalse(json.has("contentType") || json.has("resp"));
	}
}
