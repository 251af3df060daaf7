package components.common.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.management.ManagementFactory;

/**
 * State of the running service as reported to the backend: memory, processors and uptime of the JVM.
 */
public class SystemState
{
	@JsonProperty
	public long freeMemory()
	{
		// Memory values are in bytes.
		return Runtime.getRuntime().freeMemory();
	}

	@JsonProperty
	public long totalMemory()
	{
		return Runtime.getRuntime().totalMemory();
	}

	@JsonProperty
	public long maxMemory()
	{
		return Runtime.getRuntime().maxMemory();
	}

	@JsonProperty
	public int availableProcessors()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	/** @return milliseconds since the JVM started */
	@JsonProperty
	public long uptime()
	{
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}
}
