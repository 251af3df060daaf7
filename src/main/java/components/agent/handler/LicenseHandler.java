package components.agent.handler;

import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.base.version.UpdateRequest;
import components.core.configuration.AgentConfig;
import components.core.contacts.Client;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.interfaces.IContactHandler;
import components.core.interfaces.IDeviceHandler;
import components.core.interfaces.ILicenseHandler;
import components.core.manager.AgentManager;

import java.util.Date;
import java.util.List;

/**
 * The licences of an agent, kept in its AgentConfig as entries "demo;startMillis;days;devices" (the demo licence
 * this agent grants itself on a new install) and "key;licenceKey" (keys entered or delivered). A key gives no
 * licence as long as the licence server has not confirmed it; the demo licence is valid for its days and device
 * count. Locked licences (the licence server's answer) give none. Each licensed managed device takes one licence.
 */
public class LicenseHandler implements ILicenseHandler
{
	/**
	 * Entry tags of the licence list in AgentConfig. getLicenseInfo and addDemoLicense match an
	 * entry by its first ";"-separated field, so these tags must stay in step with the stored
	 * entries.
	 */
	static final String DEMO = "demo", KEY = "key";

	protected String agentId;
	/** the managed devices holding a licence now */
	private int usedLicenses;
	public String dealerNo = "";
	public boolean widgetServiceBooked;
	public boolean thinAgentServiceBooked;

	/** The state of the licence in force */
	public static class Info implements LicenseInfo
	{
		public boolean licenseValid;
		public String licenseType = "none";
		public int devices;
		public Date validUntil;

		public boolean isLicenseValid() { return licenseValid; }
		public String getLicenseType() { return licenseType; }
	}

	protected LicenseHandler(String agentId)
	{
		this.agentId = agentId;
	}

	/**
	 * Counts the licences the managed devices already hold, so usedLicenses matches their
	 * hasLicense flags before the first applyLicense.
	 */
	public static ILicenseHandler getNewInstance(String agentId) throws Exception
	{
		LicenseHandler handler = new LicenseHandler(agentId);
		handler.calculateActiveLicenses();
		return handler;
	}

	protected AgentConfig config()
	{
		return AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig();
	}

	protected String configPath()
	{
		return AgentManager.getInstance().getConfigHandler(agentId).getConfigPath();
	}

	/** @return the managed devices, null while the device handler is not set up */
	protected DeviceList managedDevices() throws Exception
	{
		IDeviceHandler deviceHandler = AgentManager.getInstance().getDeviceHandler(agentId);
		return deviceHandler == null ? null : deviceHandler.getManagedDevices(false);
	}

	private void saveConfig() throws Exception
	{
		config().save(configPath(), true, true, false);
	}

	@Override
	public AgentLicenses getAgentLicenses()
	{
		return config();
	}

	/** @return the licence in force: the demo licence unless locked or expired; keys count only once the licence
	 * server confirmed them, which it has not */
	@Override
	public synchronized LicenseInfo getLicenseInfo()
	{
		Info info = new Info();
		AgentConfig cfg = config();
		for (String entry : cfg.getLicenses())
		{
			String[] f = entry.split(";");
			// Only a demo entry with exactly four fields counts. Key entries and malformed entries
			// leave the info at "none" and invalid. With several demo entries, the last one in the
			// list wins.
			if (DEMO.equals(f[0]) && f.length == 4)
			{
				info.licenseType = DEMO;
				// The day count is multiplied as a long. E.g. start 1,700,000,000,000 plus 30 days
				// × 86,400,000 ms (2,592,000,000) gives 1,702,592,000,000. An int product would
				// overflow from 25 days on.
				info.validUntil = new Date(Long.parseLong(f[1]) + Long.parseLong(f[2]) * 86400000L);
				info.licenseValid = !cfg.isLicenseLocked() && info.validUntil.after(new Date());
				// An invalid licence reports zero devices, so applyLicense hands out none and
				// checkKeys takes back every licence held.
				info.devices = info.licenseValid ? Integer.parseInt(f[3]) : 0;
			}
		}
		return info;
	}

	@Override
	public boolean hasLicense()
	{
		return getLicenseInfo().isLicenseValid();
	}

	@Override
	public Date getLicenseUntil()
	{
		Info info = (Info) getLicenseInfo();
		// null whenever the licence is not valid, also when a demo end date exists but has passed.
		return info.licenseValid ? info.validUntil : null;
	}

	/** The demo licence includes support for its period: its end, also once passed (update checks compare it). */
	@Override
	public Date getSupportUntil()
	{
		return ((Info) getLicenseInfo()).validUntil;
	}

	@Override
	public boolean hasSupport()
	{
		Date until = getSupportUntil();
		// False without a demo entry, since the support end date is then null.
		return until != null && until.after(new Date()) && !config().isLicenseLocked();
	}

	@Override
	public boolean isFlatEnabled()
	{
		return "flat".equals(getLicenseInfo().getLicenseType()) && hasLicense();
	}

	@Override
	public boolean checkLicense(NetworkDevice device)
	{
		return device.hasLicense;
	}

	/** Gives the device a licence if it is a managed device using licences and a valid licence has room. */
	@Override
	public synchronized void applyLicense(NetworkDevice device)
	{
		// A device already holding a licence is not counted twice. Unmanaged devices and devices
		// not using licences never get one.
		if (device.hasLicense || !device.managed || !device.useLicense)
			return;
		Info info = (Info) getLicenseInfo();
		// Room means used below the device count. With 5 devices and 5 used, a sixth device stays
		// unlicensed.
		if (info.licenseValid && usedLicenses < info.devices)
		{
			device.hasLicense = true;
			usedLicenses++;
		}
	}

	/**
	 * Runs body holding the read lock of the device list (if any), then this handler's monitor: the order the
	 * device handler takes them in when it loads the managed devices.
	 */
	private void withDevices(DeviceList devices, Runnable body)
	{
		// The list's read lock must be taken before this monitor. Taking them the other way round
		// could deadlock against the device handler.
		if (devices != null)
			devices.getReadLock();
		try
		{
			synchronized (this)
			{
				body.run();
			}
		}
		finally
		{
			if (devices != null)
				devices.releaseReadLock();
		}
	}

	/** Hands out the licences to the devices of the list (the managed devices) from scratch. */
	@Override
	public void applyLicense(DeviceList devices) throws Exception
	{
		withDevices(devices, () -> {
			// Counter and flags are reset first, so licences go to the first devices of the list,
			// up to the licence's device count.
			usedLicenses = 0;
			devices.forEach(d -> d.hasLicense = false);
			devices.forEach(this::applyLicense);
		});
	}

	@Override
	public synchronized void removeLicense(NetworkDevice device)
	{
		if (device.hasLicense)
		{
			device.hasLicense = false;
			// Never goes below zero, even if the counter and the device flags have drifted apart.
			usedLicenses = Math.max(0, usedLicenses - 1);
		}
	}

	/** Takes the licences from all managed devices. */
	@Override
	public void resetLicenses() throws Exception
	{
		DeviceList devices = managedDevices();
		withDevices(devices, () -> {
			usedLicenses = 0;
			if (devices != null)
				devices.forEach(d -> d.hasLicense = false);
		});
	}

	/** Counts the managed devices holding a licence. */
	@Override
	public void calculateActiveLicenses() throws Exception
	{
		DeviceList devices = managedDevices();
		withDevices(devices, () -> usedLicenses = devices == null ? 0 : (int) devices.stream().filter(d -> d.hasLicense).count());
	}

	/**
	 * Checks the licence in force against the licences handed out: takes them back if it no longer covers them
	 * (expired, locked), else gives unlicensed devices one while there is room.
	 */
	@Override
	public void checkKeys() throws Exception
	{
		DeviceList devices = managedDevices();
		if (devices == null)
			return;
		withDevices(devices, () -> {
			// Recounted from the device flags, since those are the licences actually handed out.
			usedLicenses = (int) devices.stream().filter(d -> d.hasLicense).count();
			// E.g. 7 held and a licence now for 5: all 7 are taken back, then the first 5 devices
			// of the list get one again below. An expired or locked licence reports 0 devices, so
			// any licence held is taken back.
			if (usedLicenses > ((Info) getLicenseInfo()).devices)
			{
				LogManager.logger.getLog().warning("Licence of agent " + agentId + " no longer covers " + usedLicenses + " devices");
				usedLicenses = 0;
				devices.forEach(d -> d.hasLicense = false);
			}
			devices.forEach(this::applyLicense);
		});
	}

	/** Hands out the licences again after the licence state changed (lock, new key or demo licence). */
	@Override
	public void processLicenses() throws Exception
	{
		AgentConfig cfg = config();
		// The invalid flags are raised only when at least one key entry is stored. An agent with
		// only a demo licence is never flagged.
		boolean keys = cfg.getLicenses().stream().anyMatch(e -> e.startsWith(KEY + ";"));
		cfg.setInvalid(keys && !hasLicense());
		cfg.setSupportInvalid(keys && !hasSupport());
		DeviceList devices = managedDevices();
		if (devices != null)
			applyLicense(devices);
		else
			resetLicenses();
	}

	/** Grants the demo licence of the days and devices given, from now on; an agent gets it once: a demo licence
	 * it already has, valid or expired, is not renewed. */
	@Override
	public void addDemoLicense(int days, int devices) throws Exception
	{
		// The monitor guards only the list change. processLicenses is called outside it because it
		// takes the device list lock, which must come before this monitor.
		synchronized (this)
		{
			List<String> licenses = config().getLicenses();
			// Any demo entry blocks a new one, whether valid or expired.
			if (licenses.stream().anyMatch(e -> e.startsWith(DEMO + ";")))
			{
				LogManager.logger.getLog().warning("Agent " + agentId + " has had its demo licence already; it is not renewed");
				return;
			}
			// Same four-field format that getLicenseInfo parses: start in milliseconds, days,
			// devices.
			licenses.add(DEMO + ";" + System.currentTimeMillis() + ";" + days + ";" + devices);
		}
		LogManager.logger.getLog().info("Demo licence for " + days + " days and " + devices + " devices added to agent " + agentId);
		processLicenses();
		// Saved after processLicenses, so the invalid flags it set are written together with the
		// new entry.
		saveConfig();
	}

	/** Stores a key; it gives a licence only once the licence server has confirmed it. */
	@Override
	public void addLicenseKey(String key) throws Exception
	{
		// A ";" in the key would split the stored entry into extra fields.
		if (StringUtils.isNullOrEmpty(key) || key.contains(";"))
			throw new LoggedException("Invalid licence key: " + key);
		synchronized (this)
		{
			List<String> licenses = config().getLicenses();
			// A key already stored is neither added again nor saved.
			if (licenses.contains(KEY + ";" + key))
				return;
			licenses.add(KEY + ";" + key);
		}
		LogManager.logger.getLog().info("Licence key " + key + " stored for agent " + agentId + ", not confirmed by the licence server");
		processLicenses();
		saveConfig();
	}

	@Override
	public UpdateRequest buildUpdateRequest(int productType) throws Exception
	{
		UpdateRequest request = new UpdateRequest();
		request.productId = agentId;
		request.productType = productType;
		return request;
	}

	/** SimplePrint client licences share the device licences of the licence in force. */
	@Override
	public int getSimplePrintLicenses()
	{
		return ((Info) getLicenseInfo()).devices;
	}

	@Override
	public synchronized int getActivatedSimplePrintLicenses()
	{
		return usedLicenses;
	}

	/** Gives the client the dealer number known to the licence as its contact number. */
	@Override
	public void setLicenseDealerCode()
	{
		IContactHandler contacts = AgentManager.getInstance().getContactHandler(agentId);
		Client client = contacts == null ? null : contacts.getClient();
		if (client == null || StringUtils.isNullOrEmpty(dealerNo))
			return;
		client.contactNo = dealerNo;
		try
		{
			contacts.persistClient();
		}
		catch (Exception e)
		{
			LogManager.logger.getLog().warning("Unable to save the dealer number of agent " + agentId + ": " + e.getMessage());
		}
	}

	@Override
	public void setDealerNo(String dealerNo)
	{
		this.dealerNo = dealerNo;
	}

	@Override
	public void setWidgetServiceBooked(boolean booked)
	{
		widgetServiceBooked = booked;
	}

	@Override
	public void setThinAgentServiceBooked(boolean booked)
	{
		thinAgentServiceBooked = booked;
	}
}
