package components.core.thinagent;

import components.core.device.Toner;
import components.core.device.TonerLevel;

import java.util.ArrayList;

/**
 * Toner data that the synced device copy does not carry: the last inconsistent level changes of each toner.
 */
public class ThinAgentTonerList extends ArrayList<ThinAgentTonerList.TonerExtraData>
{
	private static final long serialVersionUID = 1L;

	/** The extra data of one toner */
	public static class TonerExtraData
	{
		public String tonerId;
		public TonerLevel lastIncLevelDecrease;
		public TonerLevel lastIncLevelIncrease;
	}

	/**
	 * Only copies the toner's fields; the caller adds the result to the list.
	 */
	public TonerExtraData createTonerExtraData(Toner toner)
	{
		TonerExtraData data = new TonerExtraData();
		data.tonerId = toner.tonerId;
		data.lastIncLevelDecrease = toner.lastIncLevelDecrease;
		data.lastIncLevelIncrease = toner.lastIncLevelIncrease;
		return data;
	}

	/** Puts the received extra data of the toner (matched by toner id) back on the toner */
	public void useTonerExtraData(Toner toner, ThinAgentSyncData syncData)
	{
		// The first entry with the toner's id wins. With no match, or a null id, the toner is left
		// unchanged.
		for (TonerExtraData data : this)
		{
			if (data.tonerId != null && data.tonerId.equals(toner.tonerId))
			{
				toner.lastIncLevelDecrease = data.lastIncLevelDecrease;
				toner.lastIncLevelIncrease = data.lastIncLevelIncrease;
				return;
			}
		}
	}
}
