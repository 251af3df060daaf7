package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.enums.FillingTypes;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.snmp.DeviceUnitTest;
import java.util.logging.Logger;

public class DeviceHandler implements IDeviceHandler
{
	protected String                     agentId;

	private int lastClickFaktor = 60;
	private int partClickFaktor = 60;
	private int maxDiffClickFaktor = 25;
	private boolean useMaxDiffFaktor = false;
	private int minStepsDown = 20;
	private boolean useMonoCounters = false;
	private boolean useColorCounters = true;

	private void buildTonerChange(NetworkDevice device, Toner toner, boolean manualChange, DeviceDefinition deviceDef, Logger logCtx) throws Exception
	{
		Logger logger = LogHandler.getHandler(LogManager.logger).logSnmp;

		if (logCtx != null)
			logger = logCtx;

		if (StringUtils.isNullOrEmpty0(device.deviceId))
			return;

		// aktueller counterwert
		PrintCounter currentPrintCounter = device.printDevice.counters.getMaxCounter();

		TonerChange changeCounter = toner.tonerChanges.getMaxChanged();

		TonerChange nochangeCounter = toner.tonerChanges.getMaxUnChanged();

		TonerLevel lastLevel = toner.lastLevel;

		TonerLevel maxTonerLevel = toner.tonerLevels.getMaxLevel();

		boolean lowLevelCheck = false;

		if (toner.isChangeSupressed && toner.supressedLevel != null)
			lastLevel = toner.supressedLevel;

		if (deviceDef == null)
			deviceDef = new DeviceDefinition();

		if (nochangeCounter != null && currentPrintCounter != null && AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isCheckChangePlausi() &&
				!manualChange && ! toner.checkSerialChanged() && !deviceDef.isNoChangePlausi() &&
				currentPrintCounter.lifeCount != -99999 && currentPrintCounter.lifeCount > 0)
		{
			// Suche Tonerpart

			SupplyPart tonerPart = toner.getPart();

			boolean partSearched = false;
			int insertLevel = 100;
			int changeLevel = 0;
			long partCount = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getLevelMinus3MinPages();

			if (toner.tonerFillingType == FillingTypes.getsFilled.getValue())
			{
				// Bei getting filled Faktor verdoppeln
				partCount = partCount * 2;
				// Beim getting filled Faktor Level umdrehen
				insertLevel = 0;
				changeLevel = 100;
			}

			ClickCalculation clickCalcPart = null;

			ClickCalculation clickCalcLast = null;

			if (tonerPart != null)
			{
				if (tonerPart.supplyPagesReach > 0)
				{
					long lastCount = 0;

					if (changeCounter == null)
						lastCount = nochangeCounter.insertLifecount % tonerPart.supplyPagesReach;

					clickCalcPart = new ClickCalculation(tonerPart.supplyPagesReach - lastCount, insertLevel, changeLevel, nochangeCounter.insertLevel, lastLevel.tonerPercentLevel, toner.tonerFillingType, partClickFaktor);
					partCount = clickCalcPart.calculate();

					partSearched = true;
				}
				else
				{
					if (tonerPart.supplyPagesReach != -1)
					{
						// Toner max Level immer berücksichtigen
						TonerUnitTypes unitType = TonerUnitTypes.get(toner.tonerUnitType);

						if (maxTonerLevel.tonerMaxLevel > 100)
						{
							if (unitType == TonerUnitTypes.sheets || unitType == TonerUnitTypes.impressions)
							{
								long lastCount = 0;

								if (changeCounter == null)
									lastCount = nochangeCounter.insertLifecount % maxTonerLevel.tonerMaxLevel;

								clickCalcPart = new ClickCalculation(maxTonerLevel.tonerMaxLevel - lastCount, insertLevel, changeLevel, nochangeCounter.insertLevel, lastLevel.tonerPercentLevel, toner.tonerFillingType, partClickFaktor);
								partCount = clickCalcPart.calculate();

								partSearched = true;
							}
						}
					}
				}

				if (!partSearched)
				{
					long lastCount = 0;

					if (changeCounter == null)
						lastCount = nochangeCounter.insertLifecount % partCount;

					clickCalcPart = new ClickCalculation(partCount - lastCount, insertLevel, changeLevel, nochangeCounter.insertLevel, lastLevel.tonerPercentLevel, toner.tonerFillingType, partClickFaktor);
					partCount = clickCalcPart.calculate();
				}
			}

			boolean mono = false;
			boolean color = false;

			long lastCount = 0;

			if (changeCounter != null)
			{
				if (toner.isMono() && currentPrintCounter.totalMono != -99999 && changeCounter.changeMonoCount != -99999 && changeCounter.insertMonoCount != -99999 && changeCounter.changeMonoCount > 0 && useMonoCounters)
				{
					clickCalcLast = new ClickCalculation(changeCounter.changeMonoCount - changeCounter.insertMonoCount, changeCounter.insertLevel, changeCounter.changeLevel, nochangeCounter.insertLevel, lastLevel.tonerPercentLevel, toner.tonerFillingType, lastClickFaktor);
					lastCount = clickCalcLast.calculate();

					mono = true;
				}
				else if (toner.isColor() && currentPrintCounter.totalColor != -99999 && changeCounter.changeColorCount != -99999 && changeCounter.insertColorCount != -99999 && changeCounter.changeColorCount > 0 && useColorCounters)
				{
					clickCalcLast = new ClickCalculation(changeCounter.changeColorCount - changeCounter.insertColorCount, changeCounter.insertLevel, changeCounter.changeLevel, nochangeCounter.insertLevel, lastLevel.tonerPercentLevel, toner.tonerFillingType, lastClickFaktor);
					lastCount = clickCalcLast.calculate();

					color = true;
				}
				else
				{
					// Handle Lifecount only
					if (changeCounter.insertLifecount == -99999)
						changeCounter.insertLifecount = 0;

					if (changeCounter.changeLifecount != -99999 && changeCounter.insertLifecount != -99999 && changeCounter.changeLifecount > 0)
					{
						clickCalcLast = new ClickCalculation(changeCounter.changeLifecount - changeCounter.insertLifecount, changeCounter.insertLevel, changeCounter.changeLevel, nochangeCounter.insertLevel, lastLevel.tonerPercentLevel, toner.tonerFillingType, lastClickFaktor);
						lastCount = clickCalcLast.calculate();
					}
				}
			}

			long usedClicks = 0;

			if (changeCounter != null)
			{
				if (mono)
					usedClicks = currentPrintCounter.totalMono - changeCounter.changeMonoCount;
				else if (color)
					usedClicks = currentPrintCounter.totalColor - changeCounter.changeColorCount;
				else
				{
					if (changeCounter.changeLifecount == -99999)
						changeCounter.changeLifecount = 0;

					usedClicks = currentPrintCounter.lifeCount - changeCounter.changeLifecount;
				}
			}
			else
			{
				if (mono)
					usedClicks = currentPrintCounter.totalMono - nochangeCounter.insertMonoCount;
				else if (color)
					usedClicks = currentPrintCounter.totalColor - nochangeCounter.insertColorCount;
				else
				{
					if (nochangeCounter.insertLifecount == -99999)
						nochangeCounter.insertLifecount = 0;

					usedClicks = currentPrintCounter.lifeCount - nochangeCounter.insertLifecount;
				}
			}

			try
			{
				logger.info("Change Clickcalculation for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription + "-> clicks: " + usedClicks + ", partClicks: " + partCount + ", lastClicks:" + lastCount + ", Level drop steps: " + toner.tonerThreshold);

				if (clickCalcLast != null)
					logger.info("Change Clickcalculation result: " + clickCalcLast.toString());

				if (clickCalcPart != null)
				{
					if (!partSearched && (lastCount > 0))
						logger.info("Change Partcalculation result (not used): " + clickCalcPart.toString());
					else
						logger.info("Change Partcalculation result: " + clickCalcPart.toString());
				}
			}
			catch (Exception e3)
			{
			}

			if (toner.isChangeSupressed && toner.supressedLevel != null && toner.tonerFillingType == FillingTypes.getsUsed.getValue() && maxTonerLevel.tonerPercentLevel < toner.lastLevel.tonerPercentLevel)
			{
			}

			// block the change when no order was placed for the supply
			boolean forceOrder = false;

			if ((toner.isColoredSupply() || toner.isWasteSupply() || !AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isChangeWithoutOrderOther()) && 
				device.isDoSuppliesOrdering() && tonerPart != null && tonerPart.orderSupply && toner.isTonerOrderEnabled() && !toner.isTonerOrdered)
				forceOrder = true;

			// without a part reach the clicks of the last change take precedence
			if (!partSearched && (lastCount > 0))
				partCount = lastCount;
     
			// without clicks of a last change fall back to the part clicks
			if (lastCount == 0)
				lastCount = partCount;

			if (useMaxDiffFaktor)
			{
				boolean inRange = lastCount  < (long) (partCount / 100.0F * (100 -maxDiffClickFaktor)) ? false : true;
				
				// if the last change differs too much from the part clicks, use the part clicks
				if(! inRange)
					lastCount = partCount;
			}
			
			// suppress the change while too few clicks were used or no order exists
			if ((usedClicks < partCount && usedClicks < lastCount && !lowLevelCheck && toner.tonerThreshold < getMinStepsDown(device, maxTonerLevel)) || forceOrder)
			{
				boolean setSupress = false;

				if (device != null)
				{
					if (forceOrder)
					{
						logger.warning("!!! Supply change suppressed because no previous order found for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription + ". Current Clicks: " + usedClicks + " Needed Clicks: " + partCount + "/" + lastCount);
					}
					else
					{
						logger.warning("!!! Supply change suppressed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription + ". Current Clicks: " + usedClicks + " Needed Clicks: " + partCount + "/" + lastCount);
					}

					device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.TonerChangeSupressed.getValue();

					device.updateTimestamp();
				}

				if (!toner.isChangeSupressed)
				{
					setSupress = true;

					toner.supressedCounter = currentPrintCounter;
					toner.supressedLevel = lastLevel;
				}

				toner.isChangeSupressed = true;
				toner.isOrderSupressed = false;
				toner.updateTimestamp();

				if (maxTonerLevel.interpolated)
				{
					maxTonerLevel.setFullLevel(toner);

					// Level für Suppress wieder auf altes Level zurück
					try
					{
						toner.setActualLevel(maxTonerLevel.tonerLevel, true, maxTonerLevel, true);
					}
					catch (Exception e2)
					{
						AgentErrorHandler.handleException(e2, device);
					}
				}

				maxTonerLevel.changeSuppressed = true;
				maxTonerLevel.orderSuppressed = false;
				maxTonerLevel.updateTimestamp();

				if (toner.lastLevel != null && toner.lastLevel.orderSuppressed)
				{
					// Wenn nur Orders supressed oder InProgress Orders
					// supressed waren, werden diese der Toner resetted
					toner.isTonerOrdered = false;
					toner.isPackOrder = false;
					toner.isTonerChanged = false;
					toner.isTonerChangeRequested = false;
					toner.isChangeSupressed = false;
					toner.isOrderSupressed = false;
					toner.tonerThreshold = 0;
					toner.supressedCounter = null;
					toner.supressedLevel = null;
				}

				AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevel(device, toner, maxTonerLevel);

				if (setSupress)
				{
					try
					{
						AgentManager.getInstance().getEventHandler(agentId).addChangeSuppressed(device, toner, maxTonerLevel, currentPrintCounter, partCount, lastCount, usedClicks, forceOrder);
					}
					catch (Exception e)
					{
						AgentErrorHandler.handleException(e, device);
					}
				}

				return;
			}
		}

		// Delete Change if no changealarm needed
		if (changeCounter != null)
		{
			if (!device.isDoSuppliesChangeNotification() || changeCounter.tonerChangeSend)
				toner.tonerChanges.remove(changeCounter);
		}

		if (nochangeCounter != null)
		{
			if (lastLevel == null)
				lastLevel = toner.tonerLevels.getMaxLevel();

			// No Change -> Add actual Counter as ChangePrintCounter
			nochangeCounter.setChanged(device, toner, lastLevel, currentPrintCounter, agentId);
			nochangeCounter.manualChange = manualChange;

			if (RuntimeUtils.getInstance().enableSNMPDataInjecting && DeviceUnitTest.orderRunDate != null)
				nochangeCounter.tonerchangeDate = DeviceUnitTest.orderRunDate;

			AgentManager.getInstance().getStoreHandler(agentId).persistTonerChange(device, nochangeCounter);

			// Toner Change dem TonerOrder zuordnen
			TonerOrder tonerOrder = toner.tonerOrders.getMaxId();

			if (tonerOrder != null)
			{
				tonerOrder.tonerChanged = true;
				tonerOrder.tonerChangedDate = nochangeCounter.tonerchangeDate;
				tonerOrder.tonerChangeId = nochangeCounter.tonerChangeId;
				tonerOrder.tonerChangeSerialNo = toner.tonerSerialNo;
				tonerOrder.updateTimestamp();

				AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(device, tonerOrder);
			}
		}
		
		TonerChange currentChangeCounter = new TonerChange(device, toner, maxTonerLevel, currentPrintCounter);

		if (RuntimeUtils.getInstance().enableSNMPDataInjecting && DeviceUnitTest.orderRunDate != null)
			currentChangeCounter.tonerInsertDate = DeviceUnitTest.orderRunDate;

		toner.tonerChanges.addTonerChange(currentChangeCounter);
		toner.tonerChangesCalcBase.addTonerChangeCalcBase(currentChangeCounter, AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getCalcNLastChanges());

		AgentManager.getInstance().getStoreHandler(agentId).persistTonerChange(device, currentChangeCounter);

		toner.isTonerOrdered = false;
		toner.isOrderCanceled = false;
		toner.isPackOrder = false;
		toner.isTonerChanged = false;
		toner.isTonerChangeRequested = false;
		toner.isChangeSupressed = false;
		toner.isOrderSupressed = false;
		toner.tonerThreshold = 0;
		toner.supressedCounter = null;
		toner.supressedLevel = null;
		toner.estimatedDays = -99998;
		toner.updateTimestamp();

		if (maxTonerLevel != null)
		{

			if (maxTonerLevel.changeSuppressed || maxTonerLevel.orderInitiated)
			{
				// a suppressed or order-initiated level is replaced by a fresh
				// copy so the new supply starts without these states
				
				TonerLevel newTonerLevel = new TonerLevel(agentId);
				maxTonerLevel.copyTo(newTonerLevel);

				newTonerLevel.levelLifecount = currentPrintCounter.lifeCount;
				newTonerLevel.levelMonocount = currentPrintCounter.totalMono;
				newTonerLevel.levelColorcount = currentPrintCounter.totalColor;

				// Check date setzen
				newTonerLevel.updateCheckDate();
				newTonerLevel.updateLevelDate();

				newTonerLevel.tonerLevelId = 0;
				newTonerLevel.changeSuppressed = false;
				newTonerLevel.orderSuppressed = false;
				newTonerLevel.orderInitiated = false;

				newTonerLevel.tonerSerialNo = toner.tonerSerialNo;

				toner.tonerLevels.clear();
				toner.tonerLevels.add(newTonerLevel);

				toner.lastLevel = maxTonerLevel;
				maxTonerLevel = newTonerLevel;
			}
			
			try
			{
				toner.calculateEstimatedReach(maxTonerLevel);
			}
			catch (Exception e1)
			{
				AgentErrorHandler.handleException(e1, device);
			}

			// Mark the level as the start of the new supply
			maxTonerLevel.changeInitiated = true;
			maxTonerLevel.manual = manualChange;
			maxTonerLevel.updateTimestamp();

			AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevel(device, toner, maxTonerLevel);
		}

		// Warnings / Tracking -->
		if (device != null)
		{
			if (!lowLevelCheck)
				logger.info("Supply changed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
			else
				logger.info("Supply changed because number of level drops: " + toner.tonerThreshold + " for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);

			device.trackingWarningFlags = device.trackingWarningFlags & ~TrackingWarningFlags.TonerChangeSupressed.getValue();
			device.trackingWarningFlags = device.trackingWarningFlags & ~TrackingWarningFlags.TonerOrderSupressed.getValue();
			device.updateTimestamp();
		}
		// <-- Warnings / Tracking
	}

	private int getMinStepsDown (NetworkDevice device, TonerLevel level)
	{
		int percentToMinus = minStepsDown;
		
		if( (device.isManufacturer("RICOH") || device.isManufacturer("NRG")) && level != null && level.tonerPercentLevel <= 60)
		{
		percentToMinus = (100 - level.tonerPercentLevel) / 10;
		}
		
		return percentToMinus;
	}
	
	
	private class ClickCalculation
	{
		long lastClicks = 0;
		int lastInsertLevel = 0;
		int changeLevel = 0;
		int insertLevel = 0;
		int curLevel = 0;
		int fillingType = 0;
		int reduceFaktor = 0;

		int lastInsertLevelFactor = 0;
		int insertLevelFactor = 0;

		int baseLastInsertLevel = 0;
		int baseChangeLevel = 0;
		int baseInsertLevel = 0;
		int baseCurLevel = 0;

		int lastDrop = 0;
		int stepsDown = -1;
		long fullSupplyClicks = 0;
		long calculatedClicks = 0;
		long neededClicks = 0;

		public ClickCalculation(long lastClicks, int lastInsertLevel, int changeLevel, int insertLevel, int curLevel, int fillingType, int reduceInPercent)
		{
			this.lastClicks = lastClicks;

			if (lastInsertLevel != -99999)
			{
				this.lastInsertLevel = lastInsertLevel;			
				this.baseLastInsertLevel = lastInsertLevel;

			}

			if (curLevel != -99999)
			{
				this.curLevel = curLevel;
				this.baseCurLevel = curLevel;
			}

			if (changeLevel != -99999)
			{
				this.changeLevel = changeLevel;
				this.baseChangeLevel = changeLevel;
			}

			if (insertLevel != -99999)
			{
				this.insertLevel = insertLevel;
				this.baseInsertLevel = insertLevel;
			}

			this.fillingType = fillingType;
			this.reduceFaktor = reduceInPercent;
		}

		public ClickCalculation(long lastClicks, int lastInsertLevel, int changeLevel, int insertLevel, int curLevel, int fillingType, int reduceInPercent, int stepsDown)
		{
			this.lastClicks = lastClicks;

			if (lastInsertLevel != -99999)
			{
				this.lastInsertLevel = lastInsertLevel;
				this.baseLastInsertLevel = lastInsertLevel;
			}

			if (curLevel != -99999)
			{
				this.curLevel = curLevel;
				this.baseCurLevel = curLevel;
			}

			if (changeLevel != -99999)
			{
				this.changeLevel = changeLevel;
				this.baseChangeLevel = changeLevel;
			}

			if (insertLevel != -99999)
			{
				this.insertLevel = insertLevel;
				this.baseInsertLevel = insertLevel;
			}

			this.fillingType = fillingType;
			this.reduceFaktor = reduceInPercent;

			this.stepsDown = stepsDown;
		}

		public long calculate()
		{
			if (fillingType == FillingTypes.getsFilled.getValue())
			{
				// Bei getting filled Faktor Level umdrehen
				baseLastInsertLevel = Math.abs(100 - lastInsertLevel);
				baseCurLevel = Math.abs(100 - curLevel);
				baseChangeLevel = Math.abs(100 - changeLevel);
				baseInsertLevel = Math.abs(100 - insertLevel);
			}

			if (baseChangeLevel >= 10 && stepsDown > 0 && stepsDown < 10)
			{
				baseChangeLevel = baseChangeLevel - 10;
			}

			lastDrop = Math.abs(baseLastInsertLevel - baseChangeLevel);

			if (lastDrop == 0)
			{
				lastDrop = 1; // Nur ein Seitenwert
				
				if (fillingType == FillingTypes.getsFilled.getValue()) 
				{
					lastDrop = 99; // nearly a full level when nothing was filled
				}
			}

			lastInsertLevelFactor = getLastInsertlevelFactor(baseLastInsertLevel);
			insertLevelFactor = getInsertlevelFactor(baseInsertLevel);

			fullSupplyClicks = (long) (((float) lastClicks / (float) lastDrop) * (float) lastInsertLevelFactor);

			// Ausgangswert aktueller Drop zu 100-Drop
			fullSupplyClicks = (long) ((float) fullSupplyClicks / 100 * insertLevelFactor);

			// Full SupplyClicks auf aktuelles Level anpassen
			calculatedClicks = (long) ((float) fullSupplyClicks / 100 * Math.abs(baseInsertLevel - baseCurLevel));

			neededClicks = (long) ((float) calculatedClicks / 100 * reduceFaktor);

			return neededClicks;
		}

		private int getLastInsertlevelFactor(int lastInsertLevel)
		{
			int factor = 100;
			if (lastInsertLevel <= 5)
			{
				factor = 5;
			}
			else if (lastInsertLevel <= 10)
			{
				factor = 10;
			}
			else if (lastInsertLevel <= 15)
			{
				factor = 15;
			}
			else if (lastInsertLevel <= 20)
			{
				factor = 50;
			}
			else if (lastInsertLevel <= 30)
			{
				factor = 60;
			}
			else if (lastInsertLevel <= 40)
			{
				factor = 70;
			}
			else if (lastInsertLevel <= 50)
			{
				factor = 80;
			}
			else if (lastInsertLevel <= 60)
			{
				factor = 90;
			}

			return factor;
		}

		private int getInsertlevelFactor(int insertLevel)
		{
			int factor = 100;
			if (insertLevel <= 10)
			{
				factor = 50;
			}
			else if (insertLevel <= 30)
			{
				factor = 60;
			}
			else if (insertLevel <= 50)
			{
				factor = 70;
			}
			else if (insertLevel <= 70)
			{
				factor = 80;
			}
			else if (insertLevel <= 90)
			{
				factor = 90;
			}

			return factor;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("ClickCalculation [lastClicks=");
			builder.append(lastClicks);
			builder.append(", lastInsertLevel=");
			builder.append(lastInsertLevel);
			builder.append(", changeLevel=");
			builder.append(changeLevel);
			builder.append(", insertLevel=");
			builder.append(insertLevel);
			builder.append(", curLevel=");
			builder.append(curLevel);
			builder.append(", fillingType=");
			builder.append(fillingType);
			builder.append(", reduceFaktor=");
			builder.append(reduceFaktor);
			builder.append(", lastInsertLevelFactor=");
			builder.append(lastInsertLevelFactor);
			builder.append(", insertLevelFactor=");
			builder.append(insertLevelFactor);
			builder.append(", baseLastInsertLevel=");
			builder.append(baseLastInsertLevel);
			builder.append(", baseChangeLevel=");
			builder.append(baseChangeLevel);
			builder.append(", baseInsertLevel=");
			builder.append(baseInsertLevel);
			builder.append(", baseCurLevel=");
			builder.append(baseCurLevel);
			builder.append(", lastDrop=");
			builder.append(lastDrop);
			builder.append(", fullSupplyClicks=");
			builder.append(fullSupplyClicks);
			builder.append(", calculatedClicks=");
			builder.append(calculatedClicks);
			builder.append(", neededClicks=");
			builder.append(neededClicks);
			builder.append("]");
			return builder.toString();
		}
	}

	@Override
	public TonerOrder buildTonerOrder(NetworkDevice deviceCtx, Toner currentToner, boolean orderChange, boolean orderPack, DeviceDefinition deviceDef) throws Exception
	{
		Logger logger = LogHandler.getHandler(LogManager.logger).logSnmp;

		if (deviceCtx.deviceType == DeviceTypes.SCLocalAgent.getValue())
			logger = LogHandler.getHandler(LogManager.logger).logLocalAgent;
		else if (deviceCtx.extServiceTypes == 5)
			logger = LogHandler.getHandler(LogManager.logger).logThinAgent;

		return buildTonerOrder(deviceCtx, currentToner, orderChange, orderPack, deviceDef, logger);
	}
}
