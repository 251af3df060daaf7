package components.core.device.list;

import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.alerts.AlertFilterSet;

import java.sql.Timestamp;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

/**
 * The alerts of a printer.
 */
public class DeviceAlertList extends LockList<DeviceAlert>
{
	private static final long serialVersionUID = 1L;

	public DeviceAlertList()
	{
	}

	public DeviceAlertList(NetworkDevice device)
	{
		this.parent = device;
	}

	public DeviceAlert getById(int alertId)
	{
		return find(a -> a.alertId == alertId);
	}

	public DeviceAlert getByOrigin(int originId)
	{
		return find(a -> a.originId == originId);
	}

	/** The first open alert not reported yet, else the first open alert. */
	public DeviceAlert getFirstNotify()
	{
		// Null when no alert is open.
		DeviceAlert result = find(a -> !a.alertCleared && !a.alertReported);
		return result != null ? result : find(a -> !a.alertCleared);
	}

	/** Removes the cleared alerts. */
	public void cleanCleared()
	{
		removeIf(a -> a.alertCleared);
	}

	public void sortById()
	{
		sort(Comparator.comparingInt(a -> a.alertId));
	}

	private static boolean same(DeviceAlert a, DeviceAlert b)
	{
		// Alerts count as the same when code, group, group index and alert index match; ids and
		// dates are ignored.
		return a.alertCode == b.alertCode && a.alertGroup == b.alertGroup && a.alertGroupIndex == b.alertGroupIndex && a.alertIndex == b.alertIndex;
	}

	/**
	 * Merges the alerts read from the device: new ones (not filtered out) are added, open ones no longer read
	 * are cleared when clearMissing. Added and cleared alerts are put into changed when given.
	 */
	public void updateAlerts(DeviceAlertList read, String agentId, AlertFilterSet filter, boolean clearMissing, List<DeviceAlert> changed, Logger log)
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (DeviceAlert alert : read)
		{
			// Filtered codes and alerts still open in this list are skipped, so repeated reads add
			// no duplicates; a cleared match doesn't block a new alert.
			if (filter != null && filter.isFiltered(alert.alertCode) || find(a -> !a.alertCleared && same(a, alert)) != null)
				continue;
			alert.agentId = agentId;
			// Only a list made for a device sets the alert's parent and deviceId; otherwise they
			// stay as read.
			if (parent instanceof NetworkDevice)
			{
				alert.parent = (NetworkDevice) parent;
				alert.deviceId = alert.parent.deviceId;
			}
			// A date read from the device is kept; only a missing one becomes now.
			if (alert.alertDate == null)
				alert.alertDate = now;
			alert.updateTimestamp();
			add(alert);
			if (changed != null)
				changed.add(alert);
			if (log != null)
				log.fine("New alert " + alert.alertCode + " for device " + alert.deviceId);
		}
		if (!clearMissing)
			return;
		// Runs after the adds, and every added alert is in read, so newly added alerts are never
		// cleared here.
		for (DeviceAlert alert : this)
			if (!alert.alertCleared && !read.stream().anyMatch(r -> same(r, alert)))
			{
				alert.alertCleared = true;
				alert.alertClearedDate = now;
				alert.updateTimestamp();
				if (changed != null)
					changed.add(alert);
			}
	}
}
