/*
 * Tests LicenseHandler through an anonymous subclass whose config, config path and managed device
 * list come from the test's fields, so licences are saved to a temp directory and checked against
 * devices the test adds. One test checks a demo licence for one device out of two and that it is
 * saved. The other checks that an unconfirmed key, locked licences and an expired demo licence
 * license nothing.
 */
package components.agent.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.configuration.AgentConfig;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseHandlerTest
{
	@TempDir
	Path tmp;

	/**
	 * Shared with the handler, so the tests can lock licences and edit entries directly.
	 */
	private final AgentConfig config = new AgentConfig();
	private final DeviceList devices = new DeviceList();

	private LicenseHandler handler()
	{
		return new LicenseHandler("a1")
		{
			@Override protected AgentConfig config() { return config; }
			@Override protected String configPath() { return tmp.toString(); }
			@Override protected DeviceList managedDevices() { return devices; }
		};
	}

	/**
	 * Each device is managed and uses a licence, and goes into the list the handler sees as
	 * managed devices.
	 */
	private NetworkDevice device()
	{
		NetworkDevice d = new NetworkDevice();
		d.managed = true;
		d.useLicense = true;
		devices.add(d);
		return d;
	}

	@Test
	void demoLicenseLicensesManagedDevicesUpToItsCount() throws Exception
	{
		LicenseHandler h = handler();
		NetworkDevice d1 = device(), d2 = device();
		h.applyLicense(d1);
		assertFalse(h.checkLicense(d1), "no licence before the demo licence");
		h.addDemoLicense(60, 1);
		// XOR: exactly one of the two devices is licensed, without fixing which one.
		assertTrue(h.checkLicense(d1) ^ h.checkLicense(d2), "one device licence for one of two devices");
		assertTrue(h.hasSupport());
		AgentConfig saved = new AgentConfig();
		// A fresh AgentConfig loaded from the temp directory shows that the licence was written to
		// disk.
		assertTrue(saved.load(tmp.toString(), true));
		assertEquals(1, saved.getLicenses().size());
	}

	@Test
	void lockedOrExpiredOrKeyOnlyGivesNoLicence() throws Exception
	{
		LicenseHandler h = handler();
		NetworkDevice d = device();
		h.addLicenseKey("ABCD-EFGH-IJKL");
		assertFalse(h.checkLicense(d), "an unconfirmed key licenses nothing");
		h.addDemoLicense(60, 1000);
		assertTrue(h.checkLicense(d));
		config.setLicenseLocked(true);
		h.processLicenses();
		assertFalse(h.checkLicense(d), "locked licences license nothing");
		h.applyLicense(d);
		assertFalse(h.checkLicense(d));
		config.setLicenseLocked(false);
		// Moves the demo entry's time back 61 days (61 × 86400000 = 5270400000 ms), while its last
		// two fields stay the arguments of the call above; 61 days is past the 60.
		config.getLicenses().replaceAll(e -> e.startsWith("demo;") ? "demo;" + (System.currentTimeMillis() - 61 * 86400000L) + ";60;1000" : e);
		h.addDemoLicense(60, 1000);
		h.checkKeys();
		assertFalse(h.checkLicense(d), "an expired demo licence licenses nothing and is not renewed");
		assertFalse(h.hasLicense());
		assertFalse(h.hasSupport());
		assertTrue(h.getSupportUntil().before(new java.util.Date()), "an expired support period keeps its end date for the update check");
	}
}
