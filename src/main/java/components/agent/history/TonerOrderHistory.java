/*
 * A plain record of one toner order across its states. It holds agent and customer data, device
 * identity and contract fields, and counter and level snapshots. It also holds the estimated days
 * and date, plus the order, cancel, dispatch, delivery and change states with their timestamps.
 * Timestamps go through TimestampAdapter for XML, and the only computed value is the colour name
 * looked up from tonerColor.
 */
package components.agent.history;

import components.base.mapper.TimestampAdapter;
import components.common.enums.TonerColors;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class TonerOrderHistory {

	public String agentId;
	public String customerNo;
	public String customerName;

	public String tonerId;
	public String tonerOrderId;
	public String orderRunId;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp orderRunDate;

	public String deviceId;
	public String name;
	public String hostName;
	public String ipAddress;
	public String manufacturer;
	public String model;
	public String location;
	public String group;
	public String servicePartner;
	public String serialNo;
	public String serviceId;
	public String inventoryNo;
	public String contractNo;
	public int contractType;
	public String contractTypeName;
	public String costCentre;

	public int tonerColor = TonerColors.unset.getValue();
	@XmlElement(name = "tonerColorName")
	public String getTonerColorName(){ return TonerColors.get(this.tonerColor).getDisplayValue(); }

	public String tonerDescription;
	public String supplyPartNo;
	public String supplyPartDescription;
	public int supplyPagesReach;

	/**
	 * -99999 is the default for every counter and level until a value is filled in.
	 */
	public long deviceLifecount = -99999;

	public long total = -99999;
	public long totalMono = -99999;
	public long totalColor = -99999;

	public long changeLifecount = -99999;
	public long changeTotal = -99999;
	public long changeMono = -99999;
	public long changeColor = -99999;

	public int tonerLevel = -99999;
	public int insertTonerLevel = -99999;
	public int changeTonerLevel = -99999;
	public int pageCoverage = -99999;

	/**
	 * Defaults to -99998, one above the -99999 used by the other numbers, so an unset estimate can
	 * be told apart from unset counters; estimatedDate starts null.
	 */
	public int estimatedDays = -99998;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp estimatedDate = null;

	public boolean manualOrder;
	public boolean packOrder;
	public boolean orderCanceled = false;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp orderCanceledDate;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerOrderDate;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerOrderSendDate;

	public boolean packageSend;
	public boolean erpHandled;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp packageSendDate;
	public String packageNo;
	public String trackingLink;
	public String transportProvider;

	public String deliveryState;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp deliveryDate;
	public String deliveryPerson;

	public boolean tonerChanged;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerChangedDate;

	public int tonerChangeId;
	public String tonerChangeSerialNo;
	public String tonerOrderSerialNo;
	public String externalOrderId;
	public String orderRemark;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

}
