package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.sql.Timestamp;

/**
 * A supply order run: the orders collected at one time, and whether its notifications are built.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderRun extends DeviceObject
{
	public String orderRunId;
	/** when the run was made */
	public Timestamp orderRunDate = new Timestamp(System.currentTimeMillis());
	public boolean orderNotificationsBuild;
	public int orderNotificationsBuildTries;
	public boolean orderedNotificationsBuild;
}
