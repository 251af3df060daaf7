/*
 * Exercises AgentStore against a new database in each test's own temporary folder. persistedDevice
 * writes one device with a toner, a toner level and two counters, and the tests load it back,
 * delete it, run the counter statistics SQL over it, check when an unchanged toner is rewritten
 * and run SQL script files. Setup sets assignParts before openConnection, and teardown shuts the
 * database down so the next test opens its own. Row checks go through count, which runs a
 * single-value query through the store.
 */
package components.agent.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.agent.interfaces.IStoreHandler;
import components.agent.statistics.CounterStatistics;
import components.common.store.DataStoreConfig;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.PrintDevice;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.list.DeviceList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentStoreTest
{
	@TempDir
	Path dir;

	private AgentStore store;

	@BeforeEach
	void open() throws Exception
	{
		// Both the database path and the DDL path point at the per-test temporary folder, so no
		// rows carry over between tests.
		DataStoreConfig config = new DataStoreConfig();
		config.path = dir.toString();
		config.ddlPath = dir.toString();
		store = new AgentStore(config, "agent1");
		// no agent runs here whose supply parts toners could be linked to
		store.assignParts = false;
		store.openConnection();
	}

	@AfterEach
	void close() throws Exception
	{
		store.getDataStore().shutdownDb();
	}

	/**
	 * Builds and persists a device with one toner, one level of 42 percent and two counters; the
	 * device is written first, then toners, levels and counters, each after the rows it refers to
	 * by id.
	 */
	private NetworkDevice persistedDevice(String deviceId) throws Exception
	{
		NetworkDevice device = new NetworkDevice();
		device.deviceId = deviceId;
		device.name = "Printer " + deviceId;
		device.ipAddress = "127.0.0.2";
		device.groupId = "0";
		device.managed = true;
		// The non-zero milliseconds make assertFieldsEqual check that the timestamp survives
		// storage with millisecond precision.
		device.deviceAdded = new Timestamp(1700000000123L);
		device.printDevice = new PrintDevice();
		device.printDevice.serialNo = "SN-" + deviceId;
		Toner toner = new Toner();
		toner.tonerId = deviceId + "-black";
		toner.deviceId = deviceId;
		toner.tonerDescription = "Black Toner";
		toner.tonerIndex = 1;
		device.printDevice.toners.add(toner);
		TonerLevel level = new TonerLevel();
		level.tonerLevelId = 7;
		level.tonerId = toner.tonerId;
		level.deviceId = deviceId;
		level.tonerPercentLevel = 42;
		toner.tonerLevels.add(level);
		for (int i = 1; i <= 2; i++) {
			PrintCounter counter = new PrintCounter();
			counter.deviceId = deviceId;
			// For d1 the hash is 3149, so 3149 % 1000 * 10 + i gives ids 1491 and 1492; d2 gives
			// 1501 and 1502, so the two devices in deleteDeviceRemovesItsRows never share a
			// counter id.
			counter.counterId = deviceId.hashCode() % 1000 * 10 + i;
			counter.total = 1000 * i;
			counter.totalMono = 600 * i;
			counter.totalColor = 400 * i;
			// Counter 1 is dated one day back and counter 2 now, so counter 2 is the latest, which
			// the load test expects as the counter set.
			counter.counterDate = new Timestamp(System.currentTimeMillis() - 86400000L * (2 - i));
			counter.counterCheckDate = counter.counterDate;
			device.printDevice.counters.add(counter);
		}
		store.persistDevice(device);
		store.persistDeviceToner(device);
		store.persistDeviceTonerLevels(device);
		store.persistDeviceCounters(device);
		return device;
	}

	/** all public scalar fields of the bean equal */
	private static void assertFieldsEqual(Object expected, Object actual) throws Exception
	{
		// getFields returns public fields including inherited ones; lists and nested beans fail
		// the type filter and are compared one level at a time by the callers.
		for (Field f : expected.getClass().getFields()) {
			Class<?> t = f.getType();
			if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) && (t.isPrimitive()
					|| t == String.class || java.util.Date.class.isAssignableFrom(t))) {
				assertEquals(f.get(expected), f.get(actual), f.getName());
			}
		}
	}

	/**
	 * Expects a query returning one row whose first column is an integer, such as select count(*).
	 */
	private int count(String sql) throws Exception
	{
		try (ResultSet rs = store.getResultSet(sql, false)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void deviceWithTonersCountersAndLevelLoadsBackEqual() throws Exception
	{
		NetworkDevice device = persistedDevice("d1");
		DeviceList devices = new DeviceList();
		// Only devices with managed true match, and persistedDevice sets managed, so exactly d1
		// comes back.
		store.loadDevices(devices, "managed = " + store.getDataStore().trueString, null, 0, 0);
		assertEquals(1, devices.size());
		NetworkDevice loaded = devices.get(0);
		store.loadCounterSet(loaded);
		store.loadTonerLevelSet(loaded);

		assertFieldsEqual(device, loaded);
		assertFieldsEqual(device.printDevice, loaded.printDevice);
		assertEquals(1, loaded.printDevice.toners.size());
		Toner toner = loaded.printDevice.toners.get(0);
		assertFieldsEqual(device.printDevice.toners.get(0), toner);
		assertFieldsEqual(device.printDevice.toners.get(0).tonerLevels.get(0), toner.tonerLevels.get(0));
		// the counter set is the latest counter
		assertEquals(1, loaded.printDevice.counters.size());
		assertFieldsEqual(device.printDevice.counters.get(1), loaded.printDevice.counters.get(0));
		// The full counter history still holds both stored counters, unlike the counter set.
		assertEquals(2, store.getDeviceCounters(loaded, null, "counterId", 0, 0).size());
		// each write left a change for the sync
		assertEquals(1, count("select count(*) from objectchanges where objectId = 'd1' and objectType = 'NetworkDevice'"));
	}

	@Test
	void deleteDeviceRemovesItsRows() throws Exception
	{
		NetworkDevice device = persistedDevice("d1");
		persistedDevice("d2");
		store.deleteDevice(device);
		for (String table : new String[] { "devices", "toners", "tonerlevels", "counters" }) {
			// Each table must lose the rows of d1 while keeping those of d2, so the delete stays
			// within one device.
			assertEquals(0, count("select count(*) from " + table + " where deviceId = 'd1'"), table);
			assertTrue(count("select count(*) from " + table + " where deviceId = 'd2'") > 0, table);
		}
		// The delete must leave exactly one change of type delete for d1.
		assertEquals(1, count("select count(*) from objectchanges where objectId = 'd1' and changeType = 'delete'"));
	}

	@Test
	void counterStatisticsSqlRunsOnSchema() throws Exception
	{
		persistedDevice("d1");
		// The proxy answers only getStore, getResultSet and getAgentId from the real store; any
		// other handler call throws UnsupportedOperationException naming the method, so the test
		// fails if CounterStatistics calls anything else.
		IStoreHandler handler = (IStoreHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IStoreHandler.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getStore":
						return store;
					case "getResultSet":
						return store.getResultSet((String) args[0], (Boolean) args[1]);
					case "getAgentId":
						return store.agentId;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
		CounterStatistics statistics = new CounterStatistics(handler);
		// Only checks that each statistics query runs on the schema and returns a result; the
		// values are not inspected.
		assertNotNull(statistics.getTotalsCounter(null, 0, 0, null, null, false, ""));
		assertNotNull(statistics.getTotalsCounterMonthly(null, 0, 0, null, null, false, "", true));
		assertNotNull(statistics.getTotalsCounterDaily(null, 0, 0, null, null, false, "", true));
		assertNotNull(statistics.getTotalsCounterHourly(null, 0, 0, null, null, false, "", true));
	}

	@Test
	void unchangedBeanIsOnlyWrittenWhenForced() throws Exception
	{
		NetworkDevice device = persistedDevice("d1");
		Toner toner = device.printDevice.toners.get(0);
		// updateTimestamp gives the toner a newer timestamp before the first persist; the
		// description change after it leaves the timestamp as it is, and the test expects that
		// second persist to leave the stored description unchanged.
		toner.updateTimestamp();
		store.persistToner(device, toner);
		toner.tonerDescription = "changed without timestamp";
		store.persistToner(device, toner);
		assertEquals("Black Toner", store.getToners("tonerId = 'd1-black'", null, 0, 0).get(0).tonerDescription);
		// With forceUpdate set, the unchanged timestamp no longer stops the write; the flag stays
		// on only for this store, which is recreated for each test.
		store.forceUpdate = true;
		store.persistToner(device, toner);
		assertEquals(toner.tonerDescription, store.getToners("tonerId = 'd1-black'", null, 0, 0).get(0).tonerDescription);
	}

	@Test
	void missingScriptIsNoErrorAndPresentScriptRuns() throws Exception
	{
		// agentOnce.sql is never created, so runScript answers false instead of throwing.
		assertFalse(store.runScript(dir.resolve("agentOnce.sql").toString()));
		// The script mixes a comment line with an update; the fix level read back afterwards shows
		// the update ran.
		Files.writeString(dir.resolve("agentScript.sql"), "-- fix\nupdate version set fixLevel = 3;\n");
		assertTrue(store.runScript(dir.resolve("agentScript.sql").toString()));
		assertEquals(3, store.getFixLevel());
	}
}
