/*
 * Round-trips configuration objects through a temporary directory and checks what comes back. The
 * SNMP and SMTP configs are saved and then loaded into fresh instances. A saved state read back
 * with loadBak is compared against a changed live config. Defaults of a new network and sync
 * config are checked, as is the masking of secrets in the GUI copy.
 */
package components.core.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigRulesTest
{
	@TempDir
	Path dir;

	@Test
	void changedSettingSurvivesSaveAndLoad() throws Exception
	{
		SnmpConfig config = new SnmpConfig();
		config.setSupplyMaxIncrease(33);
		// A new SnmpConfig already holds exactly one setting at index 0; after loading,
		// getSetting("1") finds that same entry, so its id is "1".
		config.snmpSettings.get(0).setAuthPassword("secret");
		config.save(dir.toString(), true, false);

		SnmpConfig loaded = new SnmpConfig();
		assertTrue(loaded.load(dir.toString()));
		assertEquals(33, loaded.getSupplyMaxIncrease());
		assertEquals(1, loaded.snmpSettings.size());
		assertEquals("secret", loaded.getSetting("1").getAuthPassword());
	}

	@Test
	void smtpSecretsAreSavedEncryptedAndReadBack() throws Exception
	{
		SmtpConfig config = new SmtpConfig();
		config.setSmtpPasswd("pw-123");
		// Only this test checks the written file itself, and it shows that smtpConfig.xml never
		// holds the password as plain text while load(dir, true) still returns it.
		config.save(dir.toString(), true, true);

		assertFalse(new String(java.nio.file.Files.readAllBytes(dir.resolve("smtpConfig.xml"))).contains("pw-123"));
		SmtpConfig loaded = new SmtpConfig();
		assertTrue(loaded.load(dir.toString(), true));
		assertEquals("pw-123", loaded.getSmtpPasswd());
	}

	@Test
	void loadBakAndBuildChangesListReportChangedField() throws Exception
	{
		SnmpConfig config = new SnmpConfig();
		// The save comes before the change, so the state read by loadBak holds the old
		// minEstimatedDaysLevel and the live config holds 9.
		config.save(dir.toString(), true, true);
		config.setMinEstimatedDaysLevel(9);

		SnmpConfig old = new SnmpConfig();
		assertTrue(old.loadBak(dir.toString()));
		// Exactly one change is expected, so fields that match in both configs are left out; the
		// change carries the new value as the string "9".
		ObjectChangesList changes = config.buildChangesList(old, null);

		assertEquals(1, changes.size());
		ObjectChange change = changes.get(0);
		assertEquals("minEstimatedDaysLevel", change.fieldName);
		assertEquals("9", change.fieldValue);
	}

	@Test
	void newInstallScansAndSyncsNothingAndMasksSecretsForTheGui() throws Exception
	{
		assertFalse(new NetworkConfig().isAutoScan());
		SyncConfig sync = new SyncConfig();
		assertFalse(sync.isSyncEnabled());
		// checkConfig fails for a default SyncConfig even when an agent id is given.
		assertFalse(sync.checkConfig("agent-1"));
		sync.setSyncServerLoginPasswd("pw");
		assertEquals(Secrets.MASK, sync.buildGuiClone().getSyncServerLoginPasswd());
		assertEquals("pw", sync.getSyncServerLoginPasswd());
	}
}
