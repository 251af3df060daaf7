/*
 * A plain record holding a date, an hour value, a tonerColor and name, and nine numbered percent
 * level slots; it carries no logic.
 */
package components.agent.history;

import components.common.enums.TonerColors;
import components.common.mapper.StoreMapper;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class TonerGraphicalHistory {

	public int dataId=0;
	public double hour=-1.0;
	public Date levelDate;
	public int tonerColor = TonerColors.unset.getValue();
	public String tonerName = "";
	/**
	 * -1 is the default for every level slot that is not filled in, as -1.0 is for hour.
	 */
	public int tonerPercentLevel1 = -1;
	public int tonerPercentLevel2 = -1;
	public int tonerPercentLevel3 = -1;
	public int tonerPercentLevel4 = -1;
	public int tonerPercentLevel5 = -1;
	public int tonerPercentLevel6 = -1;
	public int tonerPercentLevel7 = -1;
	public int tonerPercentLevel8 = -1;
	public int tonerPercentLevel99 = -1;

}
