package components.core.interfaces;

import components.base.version.UpdateRequest;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;

import java.util.Date;
import java.util.List;

/** Access to the licences of an agent: keys, demo licence, support period and licensed devices. */
public interface ILicenseHandler
{
	/** The licences of an agent as saved in its configuration folder */
	interface AgentLicenses
	{
		/**
		 * The element type is left open, so callers must know what the list holds.
		 */
		List<?> getLicenses();
		boolean isLicenseLocked();
		void setLicenseLocked(boolean locked);
		boolean isInvalid();
		boolean isSupportInvalid();
		/**
		 * Its four flags are passed through as given; their meaning lies with the implementation.
		 */
		void save(String path, boolean backup, boolean crypt, boolean force) throws Exception;
	}

	/** The state of the licence in force */
	interface LicenseInfo
	{
		boolean isLicenseValid();
		String getLicenseType();
	}

	AgentLicenses getAgentLicenses();
	LicenseInfo getLicenseInfo();
	boolean hasLicense();
	Date getLicenseUntil();
	boolean isFlatEnabled();
	/**
	 * The per-device checks throw nothing, but the overload for a whole device list declares
	 * Exception.
	 */
	boolean checkLicense(NetworkDevice device);
	void applyLicense(NetworkDevice device);
	void removeLicense(NetworkDevice device);
	void resetLicenses() throws Exception;
	/**
	 * Takes a number of days and a number of devices, in that order; swapping them still compiles.
	 */
	void addDemoLicense(int days, int devices) throws Exception;
	void addLicenseKey(String key) throws Exception;
	void checkKeys() throws Exception;
	/**
	 * Each of these steps may throw, so a failure can stop the licence processing part way.
	 */
	void processLicenses() throws Exception;
	void calculateActiveLicenses() throws Exception;
	void applyLicense(DeviceList devices) throws Exception;
	UpdateRequest buildUpdateRequest(int productType) throws Exception;
	Date getSupportUntil();
	boolean hasSupport();
	int getSimplePrintLicenses();
	int getActivatedSimplePrintLicenses();
	void setLicenseDealerCode();
	void setDealerNo(String dealerNo);
	void setWidgetServiceBooked(boolean booked);
	void setThinAgentServiceBooked(boolean booked);
}
