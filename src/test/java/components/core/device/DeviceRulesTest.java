/*
 * Builds a three-device list in two groups and checks the group filter by user, field filters,
 * sorting by name and paging by subList. It also feeds a Toner a series of levels and checks the
 * low, empty, order and changed flags after each one.
 */
package components.core.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.backend.login.UserLogin;
import components.core.device.list.DeviceList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The list rules the REST views rest on and the supply level rules of the order and change logic.
 */
class DeviceRulesTest
{
	private static NetworkDevice device(String id, String group, String name, String manufacturer)
	{
		NetworkDevice device = new NetworkDevice();
		device.deviceId = id;
		device.groupId = group;
		device.name = name;
		device.manufacturer = manufacturer;
		// initPrintDevice runs first so that printDevice exists to take the serial number "SN"
		// plus the id.
		device.initPrintDevice();
		device.printDevice.serialNo = "SN" + id;
		return device;
	}

	private static DeviceList devices()
	{
		DeviceList list = new DeviceList();
		list.add(device("1", "A", "beta", "Kyocera"));
		list.add(device("2", "B", "alpha", "HP"));
		list.add(device("3", "A", "gamma", "Kyocera Mita"));
		return list;
	}

	@Test
	void getByUserHidesDevicesOfOtherGroups()
	{
		UserLogin user = new UserLogin();
		user.groupIds = "A";
		DeviceList visible = devices().getByUser(user);
		assertEquals(2, visible.size());
		assertTrue(visible.stream().allMatch(d -> d.groupId.equals("A")));
		// A UserLogin with no groupIds set sees all three devices.
		assertEquals(3, devices().getByUser(new UserLogin()).size());
	}

	@Test
	void filterSortAndPage()
	{
		Map<String, String> filters = new LinkedHashMap<String, String>();
		// The lower-case "kyocera" matches both "Kyocera" and "Kyocera Mita", so the match ignores
		// case and accepts a name that only starts with the value. Together with "SN3", only
		// device 3 remains.
		filters.put("manufacturer", "kyocera");
		filters.put("serialNo", "SN3");
		assertEquals("3", devices().getFiltered(filters).get(0).deviceId);
		filters.remove("serialNo");
		DeviceList found = devices().getFiltered(filters);
		assertEquals(2, found.size());
		// the filter lists' "none": the devices without a contract number
		found.get(0).contractNo = "C-7";
		filters.put("contractNo", "none");
		// Device 1 now has a contract number, so of the two Kyocera devices only device 3 passes
		// the "none" filter.
		assertEquals("3", found.getFiltered(filters).get(0).deviceId);

		DeviceList all = devices();
		Map<String, String> sorts = new LinkedHashMap<String, String>();
		sorts.put("name", "DESC");
		all.sortBy(sorts);
		// Sorted by name DESC the order is gamma, beta, alpha, and subList(1, 3) returns the
		// second and third of these: beta and alpha.
		List<NetworkDevice> page = all.subList(1, 3);
		assertEquals("beta", page.get(0).name);
		assertEquals("alpha", page.get(1).name);
	}

	private static TonerLevel level(int id, int percent)
	{
		TonerLevel level = new TonerLevel();
		level.tonerLevelId = id;
		level.tonerLevel = percent;
		// With a maximum of 100, each level value is also its percentage, so 40 means 40 %.
		level.tonerMaxLevel = 100;
		return level;
	}

	@Test
	void tonerUnderThresholdAsksForOrderAndARiseIsAChange()
	{
		Toner toner = new Toner();
		toner.tonerLevels.addTonerLevel(level(1, 40), null, null);
		assertFalse(toner.isTonerLevelLow);
		// A level equal to defaultOrderThreshold already counts as low and asks for an order; 40
		// was above the threshold.
		toner.tonerLevels.addTonerLevel(level(2, Toner.defaultOrderThreshold), null, null);
		assertTrue(toner.isTonerLevelLow && toner.isTonerOrderEnabled());
		assertFalse(toner.isTonerLevelEmpty);
		assertTrue(toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()));
		// A level of 2 sets the empty flag, which the threshold level alone did not set.
		toner.tonerLevels.addTonerLevel(level(3, 2), null, null);
		assertTrue(toner.isTonerLevelEmpty);
		// A rise from 2 to 100 is taken as a toner change, and it clears the low flag.
		toner.tonerLevels.addTonerLevel(level(4, 100), null, null);
		assertTrue(toner.isTonerChanged);
		assertFalse(toner.isTonerLevelLow);
	}
}
