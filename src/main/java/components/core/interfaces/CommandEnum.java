package components.core.interfaces;

/**
 * The commands that the command handler runs; the priority orders queued remote commands (lowest first).
 */
public enum CommandEnum
{
	/**
	 * Device and supply commands share the lowest priority, 1. A service restart, 6, comes last.
	 */
	DoDeviceWalk(1),
	UpdateDevice(1),
	UpdateDeviceFull(1),
	AcceptIncLevels(1),
	ChangeSupply(1),
	OrderSupply(1),
	ResetSupplyOrder(1),
	CancelSupplyOrder(1),
	ResetSupplyChange(1),
	ReasignParts(2),
	SendLogFiles(3),
	SyncNow(3),
	Syncfull(3),
	ModelUpdate(4),
	KeyUpdate(4),
	AgentUpdate(5),
	RestartService(6);

	private final int prio;

	CommandEnum(int prio)
	{
		this.prio = prio;
	}

	public int getPrio()
	{
		return prio;
	}
}
