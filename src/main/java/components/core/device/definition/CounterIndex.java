package components.core.device.definition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The counter table indexes found per model (MANUFACTURER/MODEL to index), kept while the agent runs.
 */
public class CounterIndex
{
	/**
	 * Static, so one table serves all agents; the concurrent map lets threads read and store
	 * without further locking.
	 */
	private static final Map<String, Integer> indexes = new ConcurrentHashMap<String, Integer>();

	public static Integer getCounterIndex(String manufacturer, String model)
	{
		// Same upper-cased key as setCounterIndex, so case is ignored; null until an index is
		// stored for the model.
		return indexes.get((manufacturer + "/" + model).toUpperCase());
	}

	public static void setCounterIndex(String manufacturer, String model, int index)
	{
		indexes.put((manufacturer + "/" + model).toUpperCase(), index);
	}

	/** Forgets all indexes, so that they are searched again. */
	public static void cleanCounterIndexes()
	{
		indexes.clear();
	}
}
