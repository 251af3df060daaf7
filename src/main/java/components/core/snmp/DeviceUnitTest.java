package components.core.snmp;

import java.sql.Timestamp;

/**
 * Injected SNMP test data: when RuntimeUtils.enableSNMPDataInjecting is on, orders and changes take this date
 * instead of the current time.
 */
public class DeviceUnitTest
{
	/**
	 * Null unless set. It is static, so every agent in the process shares the same value.
	 */
	public static Timestamp orderRunDate;
}
