package components.core.device.list;

import components.common.objects.StringValue;
import components.core.device.PrintCounter;
import components.core.device.TCounter;
import components.core.device.TCounterRow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Extended counters: the names known to the agent, each with its column (tc1..tc50) in the counter rows.
 */
public class TCounterList extends LockList<TCounter>
{
	private static final long serialVersionUID = 1L;
	/** Number of value columns of a counter row. */
	public static final int COLUMNS = 50;

	public String agentId;

	public TCounterList()
	{
	}

	public TCounterList(String agentId)
	{
		this.agentId = agentId;
	}

	public TCounter getById(int counterId)
	{
		return find(c -> c.counterId == counterId);
	}

	public void sortByName()
	{
		sort(Comparator.comparing((TCounter c) -> c.counterName == null ? "" : c.counterName, String.CASE_INSENSITIVE_ORDER));
	}

	/** Gives the names without a column the next free column (names beyond the last column keep none). */
	public void updateTCounterNames()
	{
		// Collects every column already taken first, so a new assignment never reuses a column
		// held by another counter.
		List<String> used = new ArrayList<String>();
		for (TCounter counter : this)
			if (counter.counterField != null)
				used.add(counter.counterField);
		int next = 1;
		for (TCounter counter : this)
			if (counter.counterField == null)
			{
				// next only grows, so with tc1 and tc3 taken, two counters without a column get
				// tc2 and tc4.
				while (next <= COLUMNS && used.contains("tc" + next))
					next++;
				// Once all 50 columns are taken, the remaining counters keep a null column.
				if (next > COLUMNS)
					return;
				counter.counterField = "tc" + next++;
				counter.updateTimestamp();
			}
	}

	/** The named values of a counter row (name and value per known counter with a value). */
	public List<StringValue> getVerticalValues(PrintCounter counter, TCounterRow row)
	{
		List<StringValue> result = new ArrayList<StringValue>();
		for (TCounter name : this)
		{
			long value = name.getRowValue(row);
			// -99999 marks a counter without a value in the row; those counters are left out.
			if (value != -99999)
				result.add(new StringValue(name.counterName, String.valueOf(value)));
		}
		return result;
	}
}
