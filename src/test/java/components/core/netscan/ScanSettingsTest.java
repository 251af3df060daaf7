package components.core.netscan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import components.core.device.IpRange;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ScanSettingsTest
{
	/** A range expands to every address from its start to its end, across octet borders */
	@Test
	void rangeExpandsToItsAddresses()
	{
		assertEquals(Arrays.asList("10.0.0.254", "10.0.0.255", "10.0.1.0", "10.0.1.1"), ScanSettings.expand("10.0.0.254", "10.0.1.1"));
		// An empty end gives just the start address, and an octet over 255 is rejected even when
		// the end is null.
		assertEquals(Arrays.asList("127.0.0.5"), ScanSettings.expand("127.0.0.5", ""));
		assertThrows(IllegalArgumentException.class, () -> ScanSettings.expand("127.0.0.256", null));
	}

	/** The addresses of a scan are those of all its ranges, in order, each once */
	@Test
	void scanCoversAllRangesOnce()
	{
		ScanSettings settings = new ScanSettings();
		settings.ipRanges.add(new IpRange("127.0.0.1", "127.0.0.3"));
		// The ranges overlap on .2 and .3, which appear only once and in the order first seen.
		settings.ipRanges.add(new IpRange("127.0.0.2", "127.0.0.4"));
		assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.4"), settings.getAddresses());
	}
}
