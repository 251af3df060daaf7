/*
 * Runs SnmpCore against the colour printer data served by snmpsimd and checks the serial number,
 * maker, MAC address, page counter and four toner levels. It also checks that a location set by
 * SNMP reads back, that a MIB walk file holds the expected OID lines, and that a v3 user with
 * authentication and privacy can read. All tests share one simulator process and the SnmpCore
 * instance. A separate test checks that an address with no agent ends in a timeout that is
 * recorded for that host.
 */
package components.core.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import components.core.configuration.SnmpSetting;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.snmp.AuthenticationProtocolEnum;
import components.snmp.PrivacyProtocolEnum;
import components.snmp.SnmpApiExceptions;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpVersionEnum;

/**
 * Reads and writes the colour printer stand-in (stubs/snmp/colour.snmprec) served by snmpsimd, which the test
 * starts on 127.0.0.41:1161; skipped when snmpsimd is not installed.
 */
class SnmpCoreTest
{
	private static final String HOST = "127.0.0.41";
	private static Process simulator;
	private static SnmpCore core;

	@BeforeAll
	static void startSimulator() throws Exception
	{
		// PrinterSimulator.start also initialises SnmpCore, so getInstance has an instance to
		// return on the next line; if snmpsimd is missing, start skips the whole class.
		simulator = PrinterSimulator.start(HOST);
		core = SnmpCore.getInstance();
	}

	@AfterAll
	static void stopSimulator()
	{
		// simulator stays null when start was skipped or failed, so there is nothing to stop.
		if (simulator != null)
			simulator.destroy();
	}

	private static SnmpSetting setting(int timeout)
	{
		SnmpSetting setting = new SnmpSetting();
		// Reading and writing both use the "colour" community, which is needed because
		// locationSetReadsBack writes.
		setting.community = setting.writeCommunity = "colour";
		setting.snmpPort = 1161;
		setting.snmpTimeout = timeout;
		setting.snmpRetries = 0;
		return setting;
	}

	private static NetworkDevice device(String host)
	{
		NetworkDevice device = new NetworkDevice();
		device.agentId = "test";
		device.ipAddress = host;
		device.initPrintDevice();
		return device;
	}

	@Test
	void colourPrinterGivesSerialCounterAndFourLevels() throws Exception
	{
		NetworkDevice device = device(HOST);
		// Toner indexes 1 to 4 give getDeviceTonersLevels one supply per colour to fill.
		for (int index = 1; index <= 4; index++)
		{
			// the supplies of a managed device as the store loads them (not linked: no thresholds from the config)
			Toner toner = new Toner();
			toner.tonerIndex = index;
			device.printDevice.toners.add(toner);
		}
		// getNewValidatedRequest takes the address from the device and the port, community and
		// timeout from the setting.
		SnmpRequest request = core.getNewValidatedRequest(device, setting(2000));
		try
		{
			core.getDeviceIdentity(device, request);
			core.getDevicePrintCounters(device, request, false);
			core.getDeviceTonersLevels(device, request, null, false, false);
		}
		finally
		{
			request.closeSession();
		}
		assertEquals("CNB1K2L3M4", device.printDevice.serialNo);
		assertEquals("HP", device.manufacturer);
		assertEquals("00:11:22:33:44:C1", device.macAddress);
		assertEquals(45678, device.printDevice.counters.getMaxCounter().lifeCount);
		List<Integer> levels = new ArrayList<>();
		device.printDevice.toners.stream().sorted(Comparator.comparingInt((Toner t) -> t.tonerIndex))
				.forEach(t -> levels.add(t.tonerLevels.getMaxLevel().tonerPercentLevel));
		// Toners are sorted by index first so that the levels 80, 45, 20 and 5 are compared in
		// supply order, whatever the order of the list.
		assertEquals(List.of(80, 45, 20, 5), levels);
	}

	@Test
	void locationSetReadsBack() throws Exception
	{
		NetworkDevice device = device(HOST);
		// System.nanoTime makes the location differ on each run, so a value left by an earlier run
		// cannot make the read-back match.
		device.location = "Room 42 " + System.nanoTime();
		SnmpRequest request = core.getNewValidatedRequest(device, setting(2000));
		try
		{
			core.setSNMPLocation(device, request);
			NetworkDevice read = device(HOST);
			core.getDeviceIdentity(read, request);
			assertEquals(device.location, read.location);
		}
		finally
		{
			request.closeSession();
		}
	}

	@Test
	void walkFileListsTheOidsOfTheSubtrees() throws Exception
	{
		// DeviceWalker gets its SNMP setting from the device, so getSnmpSetting is overridden to
		// point the walk at port 1161 with the "colour" community.
		NetworkDevice device = new NetworkDevice()
		{
			@Override
			public SnmpSetting getSnmpSetting()
			{
				return setting(2000);
			}
		};
		device.ipAddress = HOST;
		// The extra OID is given with the symbolic prefix private.enterprises; it appears in the
		// file in numeric form as 1.3.6.1.4.1.11..., holding the serial number.
		SnmpPDU extra = new SnmpPDU("private.enterprises.11.2.3.9.4.2.1.1.3.3.0");
		DeviceWalker walker = new DeviceWalker(device, "test", "1.0", "test");
		assertTrue(walker.scanMibs(null, null, List.of(extra)));
		File file = new File(walker.saveWalk(System.getProperty("java.io.tmpdir")));
		List<String> lines = Files.readAllLines(file.toPath());
		file.delete();
		// Each line of the walk file is OID|type|value. The MAC address is written in hex without
		// separators, which is the same value getDeviceIdentity shows as 00:11:22:33:44:C1.
		assertTrue(lines.contains("1.3.6.1.2.1.2.2.1.6.1|4x|0011223344c1"));
		assertTrue(lines.contains("1.3.6.1.2.1.43.10.2.1.4.1.1|65|45678"));
		assertEquals(List.of("1.3.6.1.2.1.43.11.1.1.9.1.1|2|80", "1.3.6.1.2.1.43.11.1.1.9.1.2|2|45", "1.3.6.1.2.1.43.11.1.1.9.1.3|2|20",
				"1.3.6.1.2.1.43.11.1.1.9.1.4|2|5"), lines.stream().filter(l -> l.startsWith("1.3.6.1.2.1.43.11.1.1.9.")).toList());
		assertTrue(lines.contains("1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.3.0|4|CNB1K2L3M4"));
	}

	@Test
	void v3UserWithAuthAndPrivacyReadsTheMonoPrinter() throws Exception
	{
		// snmpsimd's built-in v3 user; the context name selects the data file
		SnmpSetting setting = setting(2000);
		setting.snmpVersion = SnmpVersionEnum.V3.getValue();
		setting.userName = "simulator";
		setting.authProtocol = AuthenticationProtocolEnum.MD5.getValue();
		setting.setAuthPassword("auctoritas");
		setting.privProtocol = PrivacyProtocolEnum.DES.getValue();
		setting.setPrivPassword("privatus");
		setting.contextName = "mono";
		SnmpRequest request = core.getNewRequest(HOST, setting);
		try
		{
			// With context name "mono", the same agent answers from the mono printer's data.
			assertEquals("Brother HL-L5100DN series", request.get(SnmpCore.HR_DEVICE_DESCR).toString());
		}
		finally
		{
			request.closeSession();
		}
	}

	@Test
	void unreachableDeviceEndsInTimeout()
	{
		NetworkDevice device = device("127.0.0.42");
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertNull(core.getNewValidatedRequest(device, setting(300))));
		assertFalse(device.isReachable);
		// The failure is recorded for that host and taken back with pop. getIgnore is false, so
		// this error is not one to be ignored.
		SnmpException ex = SnmpApiExceptions.pop("127.0.0.42");
		assertNotNull(ex);
		assertFalse(ex.getIgnore());
	}
}
