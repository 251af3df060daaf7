package components.core.device.list;

import components.core.device.InputTray;

/**
 * The input trays of a printer.
 */
public class InputTrayList extends LockList<InputTray>
{
	private static final long serialVersionUID = 1L;

	public boolean hastEmptyTray()
	{
		// False for a list without trays.
		return find(InputTray::isEmpty) != null;
	}
}
