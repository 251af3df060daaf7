package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.sql.Timestamp;

/**
 * An order of a supply, collected into order runs and sent to the supply recipients.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TonerOrder extends DeviceObject
{
	public String tonerOrderId;
	public String tonerId;
	public String deviceId;
	public String agentId;
	public String orderRunId;
	public Timestamp orderRunDate;
	public Timestamp tonerOrderDate;
	public int tonerLevelId;
	public int counterId;
	public int contractType;
	public String supplyPartNo;
	public String supplyPartDescription;
	public String tonerOrderSerialNo;
	public boolean manualOrder;
	public boolean packOrder;
	public boolean tonerOrderSend;
	public boolean tonerOrderNotified;
	public boolean orderHandled;
	public boolean orderCanceled;
	public boolean erpHandled;
	public boolean tonerChanged;
	public Timestamp tonerChangedDate;
	public int tonerChangeId;
	public String tonerChangeSerialNo;

	/** Fills the order from device, supply, last level and counter; false when there is no level to order on. */
	public boolean prepareTonerOrder(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counter)
	{
		// Returns before any field is set, so a refused order stays empty. device and toner must
		// not be null.
		if (level == null)
			return false;
		deviceId = device.deviceId;
		agentId = device.agentId;
		contractType = device.contractType;
		tonerId = toner.tonerId;
		tonerOrderSerialNo = toner.tonerSerialNo;
		tonerLevelId = level.tonerLevelId;
		// An order without counter carries counterId 0.
		counterId = counter == null ? 0 : counter.counterId;
		tonerOrderDate = new Timestamp(System.currentTimeMillis());
		SupplyPart part = toner.getPart();
		if (part != null)
		{
			supplyPartNo = part.supplyPartNo;
			supplyPartDescription = part.supplyPartDescription;
		}
		updateTimestamp();
		return true;
	}

	/** Whether this order of the run is sent (orders of other runs count as sent). */
	public boolean checkOrderSend(String runId)
	{
		// A null run id counts as sent; an order of run "A" checked for run "B" also counts as
		// sent.
		return tonerOrderSend || runId == null || !runId.equals(orderRunId);
	}

	public void setSend()
	{
		tonerOrderSend = true;
		updateTimestamp();
	}

	public void setNotified()
	{
		tonerOrderNotified = true;
		updateTimestamp();
	}
}
