package components.core.sync;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The remote commands waiting to be run.
 */
public class RemoteCommandList extends ArrayList<RemoteCommand>
{
	private static final long serialVersionUID = 1L;

	/** @return a copy ordered by the priority of the commands, older first within one priority */
	public synchronized RemoteCommandList sortByPrio()
	{
		RemoteCommandList sorted = new RemoteCommandList();
		sorted.addAll(this);
		// Lower prio values come first. Null commands go last, and null timestamps last within a
		// priority. The sort is stable, so full ties keep list order.
		sorted.sort(Comparator.comparingInt((RemoteCommand c) -> c.remoteCmd == null ? Integer.MAX_VALUE : c.remoteCmd.getPrio())
				.thenComparing(c -> c.recordTimestamp, Comparator.nullsLast(Comparator.naturalOrder())));
		return sorted;
	}
}
