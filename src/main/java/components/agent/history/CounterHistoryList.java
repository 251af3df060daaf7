/*
 * A HistoryList of CounterHistory entries with two flags, both false by default.
 */
package components.agent.history;

import components.core.history.HistoryList;

public class CounterHistoryList extends HistoryList<CounterHistory> {

	public boolean incColorLevels = false;
	public boolean incTCounters = false;

}
