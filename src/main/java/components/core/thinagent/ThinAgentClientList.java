package components.core.thinagent;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.log.LogManager;
import components.core.manager.AgentManager;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The thin agents paired with this master agent, which of them serves which device, and the sync times per device.
 * Saved as XML in the agent's configuration folder.
 */
@XmlRootElement(name = "thinAgentClients")
@XmlAccessorType(XmlAccessType.FIELD)
public class ThinAgentClientList
{
	public ArrayList<ThinAgentClient> clients = new ArrayList<>();
	/** device id to the id of the thin agent that serves the device */
	public HashMap<String, String> deviceAgents = new HashMap<>();
	/**
	 * Not part of this object's XML. The times live in deviceSyncTimes.xml, which load reads.
	 */
	@XmlTransient
	private DeviceSyncTimes deviceSyncTimes = new DeviceSyncTimes();

	/** Last up, down and server sync time of each device served by a thin agent */
	@XmlRootElement(name = "deviceSyncTimes")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class DeviceSyncTimes
	{
		/**
		 * Times are epoch milliseconds per device id; a missing entry reads as null.
		 */
		public HashMap<String, Long> upSync = new HashMap<>();
		public HashMap<String, Long> downSync = new HashMap<>();
		public HashMap<String, Long> serverSync = new HashMap<>();

		private static Timestamp get(Map<String, Long> map, String deviceId)
		{
			Long time = map.get(deviceId);
			return time == null ? null : new Timestamp(time);
		}

		private static void set(Map<String, Long> map, String deviceId, Timestamp time)
		{
			// Setting null removes the entry, so cleared devices vanish from the saved file.
			if (time == null)
				map.remove(deviceId);
			else
				map.put(deviceId, time.getTime());
		}

		public synchronized Timestamp getUpSyncTime(String deviceId) { return get(upSync, deviceId); }
		public synchronized Timestamp getDownSyncTime(String deviceId) { return get(downSync, deviceId); }
		public synchronized Timestamp getServerSyncTime(String deviceId) { return get(serverSync, deviceId); }
		public synchronized void setUpSyncTime(String deviceId, Timestamp time) { set(upSync, deviceId, time); }
		public synchronized void setDownSyncTime(String deviceId, Timestamp time) { set(downSync, deviceId, time); }
		public synchronized void setServerSyncTime(String deviceId, Timestamp time) { set(serverSync, deviceId, time); }

		/**
		 * Writes to <name>.xml; load reads only the file named deviceSyncTimes.
		 */
		public synchronized void save(String name, String agentId) throws Exception
		{
			JAXB.marshal(this, file(name, agentId));
		}
	}

	/**
	 * Gives <name>.xml in the configuration folder of the given agent.
	 */
	static File file(String name, String agentId)
	{
		return new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath(), name + ".xml");
	}

	/** @return the list saved under the name, with the saved device sync times; an empty list when none is saved */
	public static ThinAgentClientList load(String name, String agentId) throws Exception
	{
		File f = file(name, agentId);
		// A missing file gives an empty list; missing sync times keep the empty default.
		ThinAgentClientList list = f.exists() ? JAXB.unmarshal(f, ThinAgentClientList.class) : new ThinAgentClientList();
		File times = file("deviceSyncTimes", agentId);
		if (times.exists())
			list.deviceSyncTimes = JAXB.unmarshal(times, DeviceSyncTimes.class);
		return list;
	}

	/**
	 * Saves clients and the device mapping only; sync times need DeviceSyncTimes.save.
	 */
	public synchronized void save(String name, String agentId) throws Exception
	{
		JAXB.marshal(this, file(name, agentId));
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	public synchronized ArrayList<ThinAgentClient> getClients()
	{
		return this.clients;
	}

	/**
	 * Not synchronized, because DeviceSyncTimes locks itself. JsonIgnore keeps the times out of
	 * JSON output.
	 */
	@JsonIgnore
	public DeviceSyncTimes getDeviceSyncTimes()
	{
		return this.deviceSyncTimes;
	}

	/**
	 * Clients with a null id never match.
	 */
	public synchronized ThinAgentClient getThinAgentClient(String agentId)
	{
		for (ThinAgentClient c : this.clients)
			if (c.agentId != null && c.agentId.equals(agentId))
				return c;
		return null;
	}

	/** Adds the client or replaces the known one of the same agent id, keeping the time it was first added */
	public synchronized void addUpdateThinClient(ThinAgentClient client)
	{
		// A replaced client moves to the end and keeps the first added time unless it brings its
		// own. A new client gets the current time.
		ThinAgentClient known = getThinAgentClient(client.agentId);
		if (known != null)
		{
			if (client.agentAddedTimestamp == null)
				client.agentAddedTimestamp = known.agentAddedTimestamp;
			this.clients.remove(known);
		}
		if (client.agentAddedTimestamp == null)
			client.agentAddedTimestamp = new Timestamp(System.currentTimeMillis());
		this.clients.add(client);
	}

	/** Removes the pairing with the agent and the devices it served */
	public synchronized void removeThinClient(String agentId, String userLogin)
	{
		ThinAgentClient known = getThinAgentClient(agentId);
		if (known != null)
		{
			this.clients.remove(known);
			// Devices served by that agent lose their mapping. An unknown id changes nothing and
			// logs nothing.
			this.deviceAgents.values().removeIf(agentId::equals);
			LogManager.logger.getLog().info("ThinAgent " + agentId + " removed by user: " + userLogin);
		}
	}

	public synchronized void addThinDevice(String deviceId, String agentId)
	{
		this.deviceAgents.put(deviceId, agentId);
	}

	public synchronized void removeThinDevice(String deviceId)
	{
		// Also drops all three sync times of the device.
		this.deviceAgents.remove(deviceId);
		this.deviceSyncTimes.setUpSyncTime(deviceId, null);
		this.deviceSyncTimes.setDownSyncTime(deviceId, null);
		this.deviceSyncTimes.setServerSyncTime(deviceId, null);
	}

	/** @return the id of the thin agent serving the device, null when none does */
	public synchronized String getDeviceAgentId(String deviceId)
	{
		return this.deviceAgents.get(deviceId);
	}

	/** @return the clients sorted by the given public fields, each "ASC" or "DESC", in the order of the map */
	public synchronized List<ThinAgentClient> sortBy(Map<String, String> sorts) throws Exception
	{
		// Starts with everything equal; each map entry then breaks the remaining ties in map
		// iteration order, so a LinkedHashMap fixes the priority. E.g. {agentName: ASC,
		// agentAddedTimestamp: DESC} sorts by name, then newest first.
		Comparator<ThinAgentClient> order = (a, b) -> 0;
		for (Map.Entry<String, String> sort : sorts.entrySet())
		{
			// Keys must name public fields of ThinAgentClient, else NoSuchFieldException is
			// thrown. Any value other than DESC sorts ascending.
			java.lang.reflect.Field field = ThinAgentClient.class.getField(sort.getKey());
			int direction = "DESC".equalsIgnoreCase(sort.getValue()) ? -1 : 1;
			order = order.thenComparing((a, b) -> direction * compare(field, a, b));
		}
		// Sorts a copy; the stored order stays.
		List<ThinAgentClient> sorted = new ArrayList<>(this.clients);
		sorted.sort(order);
		return sorted;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(java.lang.reflect.Field field, ThinAgentClient a, ThinAgentClient b)
	{
		try
		{
			Object x = field.get(a), y = field.get(b);
			// Null sorts before any value when ascending, and two nulls are equal. Non-Comparable
			// values compare by toString.
			if (x == null || y == null)
				return x == y ? 0 : (x == null ? -1 : 1);
			return x instanceof Comparable ? ((Comparable) x).compareTo(y) : x.toString().compareTo(y.toString());
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
