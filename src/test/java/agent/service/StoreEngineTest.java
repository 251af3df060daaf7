package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import components.base.utils.PathUtils;

/**
 * The data store on the engine its settings name: the agent's MySQL store (its default entry: 127.0.0.1:3306, database
 * AGENT, user SA without password, as .ci/run creates it in MariaDB) is refused on a closed port, the agent with the
 * colour printer stand-in (snmpsimd on 127.0.0.147:1161) migrated into it, switched to it and started again without its
 * HSQLDB files. Skipped when MariaDB or snmpsimd is not there.
 */
class StoreEngineTest
{
	private static final String HOST = "127.0.0.147";
	@RegisterExtension
	static final AgentProcess.Printers printers = new AgentProcess.Printers(HOST);

	@Test
	void agentMovesIntoMariaDb(@TempDir Path dir) throws Exception
	{
		Connection db;
		try
		{
			// Connects without a database in the URL, so AGENT can be dropped and created fresh.
			db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "SA", "");
		}
		catch (SQLException e)
		{
			// abort always throws and marks the test skipped. The assignment only satisfies
			// definite assignment of db.
			db = Assumptions.abort("no MariaDB on 127.0.0.1:3306 for user SA: " + e.getMessage());
		}
		try (Connection c = db)
		{
			// The migration must start from an empty target, whatever a previous run left there.
			c.createStatement().execute("DROP DATABASE IF EXISTS AGENT");
		}
		AgentProcess agent = new AgentProcess(dir);
		agent.saveSnmpSetting("colour");
		try (AgentProcess a = agent.start())
		{
			agent.login("admin", "admin");
			agent.addDevice(HOST);
			JsonNode stores = agent.json("/json/system/dataStoreConfigs").path("data");
			// The third store entry is the MySQL one, as dbEngineType 2 confirms.
			ObjectNode mySql = (ObjectNode) stores.get(2);
			assertEquals(2, mySql.path("dbEngineType").asInt());
			// A free port has no listener, so the connection test must be refused.
			mySql.put("port", AgentProcess.freePort());
			String refused = agent.get("/json/system/testStoreConfig?storeConfig=" + encode(mySql)).body();
			assertTrue(refused.contains("\"success\":false"), refused);
			mySql.put("port", 3306);
			// Copies the data from the first store entry into the MariaDB database on port 3306.
			agent.json("/json/system/migrateStore?storeConfigSource=" + encode(stores.get(0)) + "&storeConfigTarget=" + encode(mySql));
			// dbEngine 2 makes the next start open the MySQL store.
			agent.save("/json/system/databaseConfig", "{\"dbEngine\":2}");
		}
		// With the local database folder gone, the device can only come back from MariaDB.
		PathUtils.delete(dir.resolve("db").toString(), true);
		try (AgentProcess a = agent.start())
		{
			agent.login("admin", "admin");
			assertEquals(HOST, agent.json("/json/devices/printDevices?start=0&limit=50").path("data").path(0).path("ipAddress").asText());
		}
	}

	private static String encode(JsonNode node)
	{
		return URLEncoder.encode(node.toString(), StandardCharsets.UTF_8);
	}
}
