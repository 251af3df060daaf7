/*
 * Records a request to change a supply, holding the ids of the device, supply, level reading and
 * counter at the time of the request; setSend flags it as sent.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.sql.Timestamp;

/**
 * A request to change an empty supply, sent to the supply recipients.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TonerChangeRequest extends DeviceObject
{
	public int tonerChangeRequestId;
	public String tonerId;
	public String deviceId;
	public String agentId;
	public String notificationId;
	public Timestamp tonerRequestDate;
	public int tonerLevelId;
	public int tonerPercentLevel = -1;
	public int counterId;
	public boolean tonerRequestSend;

	public TonerChangeRequest()
	{
	}

	public TonerChangeRequest(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counter)
	{
		deviceId = device.deviceId;
		agentId = device.agentId;
		tonerId = toner.tonerId;
		tonerRequestDate = new Timestamp(System.currentTimeMillis());
		if (level != null)
		{
			tonerLevelId = level.tonerLevelId;
			// Unlike TonerChange, a negative percent is copied as it is; without a level the -1
			// default remains.
			tonerPercentLevel = level.tonerPercentLevel;
		}
		if (counter != null)
			counterId = counter.counterId;
		updateTimestamp();
	}

	public void setSend()
	{
		tonerRequestSend = true;
		updateTimestamp();
	}
}
