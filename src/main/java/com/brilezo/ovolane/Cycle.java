/*
 * Builds the list of menstrual cycles from the calendar's day reports and labels each day with a
 * cycle phase. doComputeCycles resets the shared statistics, finds the first menstruating day and
 * chains cycles, each starting where the previous one's length ends. Each constructor registers
 * its cycle in a three-slot recent window and in the global list, then labels the days. Labelling
 * measures the period length, scans temperatures and derives the ovulation day, all on first use.
 * Negative lengths and offsets mark predicted values. Averages, extremes, the recent window and a
 * temperature buffer are static and shared by all cycles, so results depend on the order in which
 * cycles are built.
 */
package com.brilezo.ovolane;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brilezo.ovolane.logging.Logger;
import com.brilezo.ovolane.types.CyclePhaseID;
import com.brilezo.ovolane.types.MenstruationStatus;

import java.util.ArrayList;

// Cycle is a class describing menstrual cycles. 
public class Cycle {
	
	// =====================================================================================================================================
	// 		Constants
	// =====================================================================================================================================
	final static int MAXIMUM_GAP_SIZE = 5;
	private final static int COMMON_PERIOD_LENGTH = 5;
	public final static int MAXIMUM_PERIOD_LENGTH = 10;
	private final static int COMMON_CYCLE_LENGTH = 28;
	public final static int MINIMUM_CYCLE_LENGTH = 18;
	public final static int MINIMUM_PERIOD_LENGTH = 3;
	private final static int MAX_RECENT_CYCLE_COUNT = 3;
	private final static int COMMON_LUTEINISATION_DURATION = 13;
	/**
	 * Caps how many days one temperature scan can store, and sets the size of the shared buffer.
	 */
	private final static int MAXIMUM_CYCLE_LENGTH = 2*256;
	private final static int sVerboseDebuggingLevel = 0;
	/**
	 * Scratch buffer reused by every cycle's temperature scan; it is filled with objects on the
	 * first cycle creation and overwritten by each later scan.
	 */
	private final static BaseTemperature[] sTemperatureValues = new BaseTemperature[MAXIMUM_CYCLE_LENGTH];
	// Cycle phase codes assigned to the consecutive days of the fertile window
	private final static int[] FERTILITY_PHASE = {
		CyclePhaseID.PROESTRUS_ESTRUS, CyclePhaseID.ESTRUS, CyclePhaseID.ESTRUS,		
		CyclePhaseID.ESTRUS, CyclePhaseID.ESTRUS_OVULATION, CyclePhaseID.OVULATION_METESTRUS,	
		CyclePhaseID.METESTRUS, CyclePhaseID.METESTRUS_LUTEINISATION};	
	
	// =====================================================================================================================================
	// 		Instance variables
	// =====================================================================================================================================
	private int mUtcTimestamp; 			// The timestamp of the first menstruation day of this cycle. 
	/**
	 * Positive once a following menstruation day closes the cycle, negative while predicted (e.g.
	 * -28 for an open cycle with a 28-day average), zero before the temperature scan.
	 */
	private int mLength; 				// The inner length of the cycle in days (as determined from the difference between the days of two consecutive menstruation days). 
	/**
	 * Negative when predicted, either extended with PREDICTED days or defaulted to minus the
	 * average; zero until _periodLength runs.
	 */
	private int mPeriodLength; 			// The length of the menstruation phase in days.
	private int mOvulationOffset; 		// The index of the day of ovulation relative to the first day of the cycle (negative if predicted). To calculate the ovulation day from the current instance, use:
										// `mFirstDayIndex + Math.abs(mOvulationOffset)`.
	private int mFirstDayIndex; 		// The day index of the first day of the cycle, i.e. of the menstruation day.
	/**
	 * Offset from the cycle's first day of the first day with a temperature above 0.1, or -1 if
	 * none was found.
	 */
	private int mFirstDayIndexWithSession;
	/**
	 * Offset from the cycle's first day of the day just past the last one the temperature scan
	 * looked at.
	 */
	private int mLastDayIndexWithSession;
	/**
	 * Day index of today; it bounds the temperature scan and the ovulation prediction.
	 */
	private int mTodaysDayIndex;
	/**
	 * Baseline temperature taken from the sampled cycle; while it stays below 0.1,
	 * ovulationDayOffset tries sampling.
	 */
	private float mBaseLine;
	
	// The following static variables contain aggregates or averages of the recent cycles. 
	private static int sAverageCycleLength; 			// The average length of a cycle in days.
	private static int sAveragePeriodLength; 			// The average length of a menstruation phase in days.
	/**
	 * Mean of the measured (positive) ovulation offsets in the recent window; -1 until a cycle
	 * with a positive offset is computed.
	 */
	private static int sAverageOvulationDayIndex; 
	private static int sShortestCycleLength; 
	private static int sLongestCycleLength; 
	private static int sRecentCyclesCount; 
	/**
	 * Window of the last three created cycles, oldest first; the newest filled slot holds the most
	 * recently created cycle.
	 */
	private static Cycle[] sRecentCycles; 
	private static float sLowerLimit, sUpperLimit;
	/**
	 * All cycles in creation order, which doComputeCycles makes ascending by first day; page
	 * positions and index lookups follow this order.
	 */
	public static ArrayList<Cycle> _cycles;
	
	// =====================================================================================================================================
	// 		Class initialization
	// =====================================================================================================================================
	static {
		
		_cycles = new ArrayList<Cycle>();
		sAverageCycleLength = COMMON_CYCLE_LENGTH;
		sAveragePeriodLength = COMMON_PERIOD_LENGTH;
		sAverageOvulationDayIndex = -1;
		// Starts at the whole calendar span so that any real cycle length is shorter.
		sShortestCycleLength = MyGregorianCalendar.NUMBER_OF_CALENDAR_DAYS;	
		sLongestCycleLength = 0;
		sRecentCyclesCount = 0;
		sRecentCycles = new Cycle[MAX_RECENT_CYCLE_COUNT];
		// Limits start inverted, lower at 100 and upper at 0, and are returned by
		// lowerTemperatureLimit and upperTemperatureLimit.
		sLowerLimit = 100;
		sUpperLimit = 0;
	}
	
	public static int shortestCycleLength() {

		return sShortestCycleLength;
	}
	
	private int _lastDayIndex () {
		
		// Uses the magnitude so predicted (negative) lengths also give an end, e.g. first day 100
		// with length -28 gives 128; phase labelling stops before this day.
		return mFirstDayIndex+Math.abs(mLength);
	}
	
	/**
	 * Returns a new cycle only for a valid start: a menstruating day whose previous day is not
	 * menstruating (or day 0), or a non-menstruating day when forced or not before today.
	 * Otherwise, and also when the day has no report, it returns null.
	 */
	public static Cycle newCycleWithFirstDay (int aDayIndex, int todaysDayIndex, boolean forceCreation) {
		
		Cycle aCycle = null;
		// Fills the shared buffer with objects once, on the first call.
		if (Cycle.sTemperatureValues[0] == null) for (int k=0; k<Cycle.MAXIMUM_CYCLE_LENGTH; k++) {
			Cycle.sTemperatureValues[k] = new BaseTemperature();
		}
		// After a reset, the window slots are cleared so that cycles from an earlier computation
		// never enter the averages.
		if (sRecentCyclesCount == 0) for (int k=0; k<Cycle.MAX_RECENT_CYCLE_COUNT; ++k) {
			Cycle.sRecentCycles[k] = null;
		}
		
		Calendar defaultCalendar = Calendar.getInstance();
		DayReport aDayReport = defaultCalendar.getDayReportForDayIndex(aDayIndex);
		if (aDayReport != null) {
			if (aDayReport.isMenstruating()) { 
				DayReport previousDayReport = aDayReport.neighbor(-1);
				// Day 0 has no previous day; the short-circuit below keeps a null
				// previousDayReport from being dereferenced there.
				if (previousDayReport != null || aDayIndex == 0) {
					if (aDayIndex == 0 || previousDayReport.isMenstruating() == false) {
						aCycle = new Cycle(aDayIndex, todaysDayIndex, forceCreation);
					}
				}
			} else { // This day report is not menstruating
				// Lets a predicted cycle start on a day not yet marked as menstruating.
				if (forceCreation || aDayIndex >= todaysDayIndex) aCycle = new Cycle(aDayIndex, todaysDayIndex, forceCreation);
			}
		}
		// Logs the rejected day's report for debugging.
		if (aCycle == null) if (aDayReport != null) aDayReport.print(); 
		
		return aCycle;
	}	
	
	/**
	 * The recent window is reset only through its count, and its slots are nulled on the next
	 * newCycleWithFirstDay call; the temperature limits keep their values.
	 */
	private static void discardAllCycles() {
		
		// Purge cycles and reset calculated values
		_cycles.clear();
		sAverageCycleLength = COMMON_CYCLE_LENGTH;
		sAveragePeriodLength = COMMON_PERIOD_LENGTH;
		sAverageOvulationDayIndex = -1;
		sShortestCycleLength = MyGregorianCalendar.NUMBER_OF_CALENDAR_DAYS;	
		sLongestCycleLength = 0;
		sRecentCyclesCount = 0;
		// We also discard all predicted menstruation data.
		Calendar.getInstance().doResetAllPredictions();
	}
	
	/**
	 * Finds this cycle's position with indexOf, which compares by identity because Cycle does not
	 * override equals, and returns the cycle offsetValue places away. Returns null if this cycle
	 * is not listed or the target falls outside the list.
	 */
	public Cycle neighbor (int offsetValue) {
		
		int index = Cycle._cycles.indexOf(this);
		if (index >= 0) {
			if ((offsetValue >= 0 && index+offsetValue < Cycle._cycles.size()) || 
				(offsetValue < 0 && index+offsetValue >= 0)) return Cycle._cycles.get(index+offsetValue);	
		}  
		return null;
	}
	
	/**
	 * Returns -1 for an empty list or a timestamp before the first cycle, and the last index for
	 * one after the last cycle. Otherwise it searches linearly for the first cycle whose inclusive
	 * range holds the timestamp. A cycle's last day equals the next cycle's first day, so a
	 * boundary timestamp maps to the earlier cycle.
	 */
	public static int indexOfCycleForTimestamp (int aTimeStamp) {
		
		boolean continueLoop = true;
		int i = -1;
		int numberOfCycles = Cycle._cycles.size();
		if (numberOfCycles > 0) {
			if (aTimeStamp < Cycle.firstCycle().firstDay()) {
				continueLoop = false;
			} else if (aTimeStamp > Cycle._cycles.get(numberOfCycles-1).lastDay()) {
				// Timestamps after the last cycle map to the last cycle
				continueLoop = false;
				i = numberOfCycles-1;
			}
		}
		while (continueLoop && ++i < numberOfCycles) {
			Cycle aCycle = Cycle._cycles.get(i);
			if (aCycle.containsTimestamp(aTimeStamp)) {
				continueLoop = false;
			}
		}
		return continueLoop ? -1 : i;
	}
	
	/**
	 * Index i counts days from this cycle's first day; that day must have a report.
	 */
	public CyclePhase cyclePhaseAtIndex (int i) {
		
		Calendar defaultCalendar = Calendar.getInstance();
		DayReport dayReport = defaultCalendar.getDayReportForDayIndex(this.mFirstDayIndex+i);
		return dayReport.cyclePhase();
	}
	
	/**
	 * E.g. first day 100 with length 28 or -28 both give 114.
	 */
	public int getMidDayIndex() {
		
		return this.mFirstDayIndex+Math.abs(this.mLength/2);
	}
	
	/*
	 	firstDayIsConfirmed() determines whether the first day of the cycle is confirmed or predicted.
	 */
	public boolean firstDayIsConfirmed () {
		
		Calendar defaultCalendar = Calendar.getInstance();
		DayReport firstDayReport = defaultCalendar.getDayReportForDayIndex(this.mFirstDayIndex);
		// A day without a report counts as confirmed.
		if (firstDayReport == null) return true;
		return firstDayReport.isMenstruating();
	}
	
	/**
	 * Computes and caches the offset on first use: positive when derived from sampled
	 * temperatures, negative when estimated, and 0 when prediction stops, in which case it is
	 * recomputed on the next call. The estimate counts back 13 luteal days from the cycle length
	 * (length 28 gives -15), or takes half of a cycle of 18 days or fewer (16 gives -8).
	 */
	int ovulationDayOffset () {
		
		if (this.mOvulationOffset == 0) {
			// Seeded so that, if no samples adjust it, it still equals mFirstDayIndexWithSession
			// below and an estimate is used instead.
			this.mOvulationOffset = this.mFirstDayIndexWithSession;
			if (mBaseLine < 0.1f) {
				CycleSamples cyclesam = _newOvolaneCycleSamples();
				if (cyclesam != null) { 
					// Adds the samples' offset to the offset of the first sampled day.
					this.mOvulationOffset = this.mFirstDayIndexWithSession+cyclesam.ovulationDayOffset();
					this.mBaseLine = cyclesam.baseLineTemperature();
				}
			}
			if (this.mOvulationOffset == this.mFirstDayIndexWithSession) {
				int length = Math.abs(this.mLength);
				if (length > MINIMUM_CYCLE_LENGTH) this.mOvulationOffset = -(length - COMMON_LUTEINISATION_DURATION);
				else this.mOvulationOffset = -length/2;
			}
			if (this.mOvulationOffset <= 0) {
				// A closed cycle without a measured ovulation keeps no prediction.
				if (this.mLength > 0) {
					this.mOvulationOffset = 0; // Do not continue predicting the ovulation day.
				} else if (this.mFirstDayIndex+Math.abs(mOvulationOffset) > this.mTodaysDayIndex) {
					// Avoid predicting the ovulation day of 'today' only because no temperature value or session has been documented yet.
					// Only predict the ovulation day for a day already in the past.
				} else { // Use today's temperature to decide whether to keep predicting the ovulation day.
					// If today has a temperature, the predicted ovulation moves to two days after
					// today and the predicted length is stretched 13 days further. E.g. first day
					// 100 and today 120 give offset -22 and length -35.
					Calendar defaultCalendar = Calendar.getInstance();
					DayReport aDayReport = defaultCalendar.getDayReportForDayIndex(this.mTodaysDayIndex);
					if (aDayReport != null) {
						float aBaseTemperature = aDayReport.baseTemperature(0.05f);
						if (aBaseTemperature > 0.1f) { 
							this.mOvulationOffset = -(this.mTodaysDayIndex + 2 - this.mFirstDayIndex);
							this.mLength = this.mOvulationOffset - COMMON_LUTEINISATION_DURATION;
						} else this.mOvulationOffset = 0; // Stop prediction of the ovulation day
					}
				}
			} else {
				// Averages this cycle's offset with the positive offsets of older window slots;
				// the loop stops before the newest filled slot, which holds this cycle. E.g.
				// offsets 14 and 16 give 15.
				int ovulationDaySum = mOvulationOffset;
				int ovulationDayCount = 1;
				int aCycleIndex = 0;
				while (aCycleIndex<sRecentCyclesCount-1) {
					int recentCycleOvulationOffset = sRecentCycles[aCycleIndex].mOvulationOffset;
					if (recentCycleOvulationOffset > 0) {
						ovulationDaySum += recentCycleOvulationOffset;
						++ovulationDayCount;
					}
					++aCycleIndex;
				}
				sAverageOvulationDayIndex = ovulationDaySum/ovulationDayCount;
			}
		}
		return this.mOvulationOffset;
	}
	
	/**
	 * Scans from the day after the period until the next menstruation day, the day after today,
	 * the buffer size or the calendar end, storing temperatures in the shared buffer. Returns
	 * samples for the slice starting at the first valid temperature, or null if none was found or
	 * the scan already ran. It then refreshes the length statistics for a closed cycle, or widens
	 * an open one to the average.
	 */
	CycleSamples _newOvolaneCycleSamples () {
		
		CycleSamples aCycleSamples = null;
		if (this.mLength==0) { // Abort if we have already been here.
			// Marks the scan as done and gives the cycle a predicted length in case no next
			// menstruation day is reached.
			this.mLength = -sAverageCycleLength;
			int firstDay = this.mFirstDayIndex;
			int periodLength = Math.abs(_periodLength());
			// Offsets count from the cycle's first day, so scanning starts just after the period,
			// e.g. at day 105 for first day 100 and period 5.
			this.mLastDayIndexWithSession = periodLength;
			int lastDay = firstDay+this.mLastDayIndexWithSession;
			this.mFirstDayIndexWithSession = -1;
			boolean menstruationDayEncountered = false;
			int valueCount = 0;
			while (!menstruationDayEncountered && lastDay <= this.mTodaysDayIndex+1 && valueCount < MAXIMUM_CYCLE_LENGTH && lastDay<MyGregorianCalendar.NUMBER_OF_CALENDAR_DAYS) {
				Calendar defaultCalendar = Calendar.getInstance();
				DayReport dayReport = defaultCalendar.getDayReportForDayIndex(lastDay);
				if (dayReport == null) {
					menstruationDayEncountered = false;
				} else {
					menstruationDayEncountered = dayReport.isMenstruating();
				}
				if (menstruationDayEncountered == false) {
					if (dayReport == null) {
						// Once sampling has started, a missing day keeps its slot as a zero,
						// outlier-flagged value, so slot positions stay aligned with days.
						sTemperatureValues[valueCount].temperature = 0.0f;
						sTemperatureValues[valueCount].potentialOutlier = true;
					} else {
						sTemperatureValues[valueCount].temperature = dayReport.baseTemperature(0.05f);
						sTemperatureValues[valueCount].potentialOutlier = dayReport.isPotentialOutlier();
					}
					// Slots for days before the first temperature above 0.1 are overwritten, so
					// slot 0 holds the first valid value. E.g. a first valid value on day 107 of a
					// cycle starting at 100 makes mFirstDayIndexWithSession 7.
					if (sTemperatureValues[valueCount].temperature > 0.1f || this.mFirstDayIndexWithSession >= 0) {
						++valueCount; // Count values from the first valid temperature on
						if (this.mFirstDayIndexWithSession < 0) this.mFirstDayIndexWithSession = this.mLastDayIndexWithSession;
					}
					++this.mLastDayIndexWithSession;
					++lastDay;
				}
			}
			if (menstruationDayEncountered) {
				// Reaching a menstruation day closes the cycle, e.g. day 128 with first day 100
				// gives length 28.
				this.mLength = lastDay-this.mFirstDayIndex;
			}
			if (valueCount > 0) {
				aCycleSamples = new CycleSamples(sTemperatureValues, this.mLength, new SampleSlice(this.mFirstDayIndexWithSession, valueCount));
			}
		} 
		if (this.mLength > 0) {
			// Update the cycle length statistics from the recent cycles
			int averageCycleLength = 0;
			int recentCyclesNum = 0;
			int aCycleIndex = 0;
			// Includes this cycle, which sits in the newest filled slot; only closed (positive)
			// lengths count, and the average falls back to 28 when none do.
			while (aCycleIndex<sRecentCyclesCount) {
				int cycleLength = sRecentCycles[aCycleIndex].length();
				if (cycleLength > 0) {
					if (cycleLength < sShortestCycleLength) sShortestCycleLength = cycleLength;
					if (cycleLength > sLongestCycleLength) sLongestCycleLength = cycleLength;
					averageCycleLength += cycleLength;
					++recentCyclesNum;
				}
				++aCycleIndex;
			}
			sAverageCycleLength = recentCyclesNum !=0 ? averageCycleLength/recentCyclesNum : COMMON_CYCLE_LENGTH;
		} else {
			// Extend the predicted cycle to at least sAverageCycleLength days
			while (Math.abs(this.mLength) < sAverageCycleLength) --this.mLength;
		}
		return aCycleSamples;
	}
	
	/**
	 * Counts consecutive menstruating days from the first day and caches the count. While the
	 * count is below the average and gapToMenstruatingNeighbor(1, true) is negative, a
	 * non-menstruating day is marked PREDICTED in its report and counted, and the result is then
	 * negated. With no menstruating day the result is minus the average. Only positive counts
	 * update the average.
	 */
	private int _periodLength () {
		
		if (mPeriodLength == 0) {
			boolean continueEnumeration = true;
			int dayIndex = this.mFirstDayIndex;
			boolean predictedPeriodLength = false;
			while (continueEnumeration && dayIndex<MyGregorianCalendar.NUMBER_OF_CALENDAR_DAYS) {
				Calendar defaultCalendar = Calendar.getInstance();
				DayReport aDayReport = defaultCalendar.getDayReportForDayIndex(dayIndex++);
				if (aDayReport == null) {
					continueEnumeration = false;
				} else {
					continueEnumeration = aDayReport.isMenstruating();
					if (!continueEnumeration && this.mPeriodLength < sAveragePeriodLength) {
						if (aDayReport.gapToMenstruatingNeighbor(1, true) < 0) {
							aDayReport.setMenstruationStatus(MenstruationStatus.PREDICTED);
							continueEnumeration = true;
							predictedPeriodLength = true;
						}		
					}
				}
				if (continueEnumeration) this.mPeriodLength++;		
			}
			if (this.mPeriodLength == 0) this.mPeriodLength = -sAveragePeriodLength;
			if (predictedPeriodLength) this.mPeriodLength = -this.mPeriodLength;
			
			// Update the average period length from the recent cycles
			if (this.mPeriodLength > 0) {
				int periodLengthSum = this.mPeriodLength;
				int periodLengthCount = 1;
				
				int aCycleIndex = 0;
				// Skips the newest filled slot, which holds this cycle, so its count is not added
				// twice; e.g. 5 with an older 4 gives 4 by integer division.
				while (aCycleIndex<sRecentCyclesCount-1) {
					// Predicted (negative) lengths of older slots are left out of the average.
					int recentCyclePeriodLength = sRecentCycles[aCycleIndex].mPeriodLength;
					if (recentCyclePeriodLength > 0) {
						periodLengthSum += recentCyclePeriodLength;
						++periodLengthCount;
					}
					++aCycleIndex;
				}
				sAveragePeriodLength = periodLengthSum/periodLengthCount;
			}
		}
		return this.mPeriodLength;
	}
	
	/**
	 * Labels each day from the first day up to the cycle end as: first day, menstruation, last
	 * menstruation day, proestrus, an eight-day fertile window starting five days before the
	 * ovulation day, then luteinisation. E.g. first day 100 with offset 14 gives ovulation day 114
	 * and a window from 109 to 116, and day 114 gets OVULATION_METESTRUS.
	 */
	private void _identifyCyclePhases (boolean confirmAllPredictions) {
		
		int lastMenstruationDay, lastOvulationDay, midOvulationDay;
		
		int ovulationDayIndexOffset = this.ovulationDayOffset(); 
		midOvulationDay = this.mFirstDayIndex+Math.abs(ovulationDayIndexOffset);
		lastOvulationDay = midOvulationDay - 5;
		// Predicted (negative) period lengths use the average instead, e.g. first day 100 with
		// period 5 gives 104.
		lastMenstruationDay = this.mFirstDayIndex+(this.mPeriodLength>0?this.mPeriodLength:sAveragePeriodLength)-1;
		int fertilePeriod = 0;
		for (int dayIndex=this.mFirstDayIndex; dayIndex<this._lastDayIndex(); dayIndex++) {
			
			Calendar defaultCalendar = Calendar.getInstance();
			DayReport dayReport = defaultCalendar.getDayReportForDayIndex(dayIndex);
			if (dayReport != null) {
				// The flag passed to setCyclePhase is true for days already marked PREDICTED and
				// otherwise follows confirmAllPredictions; phases after menstruation follow it
				// only when the ovulation was measured.
				boolean menstruationStatusConfirmed = dayReport.menstruationStatus()==MenstruationStatus.PREDICTED ? true : confirmAllPredictions;
				boolean ovulationStateConfirmed = ovulationDayIndexOffset>0 ? confirmAllPredictions : true;
				
				if (dayIndex == this.mFirstDayIndex) {
					dayReport.setCyclePhase(CyclePhaseID.LUTEINISATION_MENSTRUATION, menstruationStatusConfirmed);
				} else if (dayIndex < lastMenstruationDay) {
					dayReport.setCyclePhase(CyclePhaseID.MENSTRUATION, menstruationStatusConfirmed);
				} else if (dayIndex == lastMenstruationDay) {
					dayReport.setCyclePhase(CyclePhaseID.MENSTRUATION_PROESTRUS, menstruationStatusConfirmed);
				} else if (dayIndex < lastOvulationDay) {
					dayReport.setCyclePhase(CyclePhaseID.PROESTRUS, ovulationStateConfirmed);
				} else if (dayIndex < lastOvulationDay+8) {
					if (ovulationDayIndexOffset<0 && mLength>0) {
						dayReport.setCyclePhase(CyclePhaseID.PROESTRUS, ovulationStateConfirmed);
					} else {
						dayReport.setCyclePhase(Cycle.FERTILITY_PHASE[fertilePeriod++], ovulationStateConfirmed);
					}
				} else {
					dayReport.setCyclePhase(CyclePhaseID.LUTEINISATION, ovulationStateConfirmed);
				}
				
				if (OvolaneApplication.getDebuggingLevel() > 2) dayReport.print();	
			}
		}
	}
	
	public int length() {
		
		return this.mLength;
	}
	
	public void print() {
		
		// Logs only above debugging level 2; reading the ovulation day may compute and cache the
		// ovulation offset.
		if (OvolaneApplication.getDebuggingLevel() <= 2) return;
		String firstDayString = MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(this.firstDay(), "dd MMM yyyy");
		String lastDayString = MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(this.lastDay(), "dd MMM yyyy");
		String ovulationDayString = MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(this.ovulationDay(), "yyyy MM dd");
		Logger.d("|", "----------------------------------");
		Logger.d("|",String.format("Cycle-Length\t\t\t= %d", this.length()));
		Logger.d("|",String.format("firstDay\t\t\t\t= %s", firstDayString));
		Logger.d("|",String.format("lastDay\t\t\t\t= %s", lastDayString));
		Logger.d("|",String.format("PeriodLength\t\t\t= %d", this._periodLength()));
		if (this.mOvulationOffset>0) Logger.d("|", String.format("ovulationDay\t\t\t= %s", ovulationDayString));
		else Logger.d("|", String.format("predictedOvulationDay\t= %s", ovulationDayString));
		Logger.d("|", "----------------------------------\n\n");
	}
	
	public float baseLineTemperature() {
		
		return mBaseLine;
	}
	
	public int firstDay() {
		
		return this.mUtcTimestamp;
	}
	
	public int lastDay() {
	
		// The magnitude is used, so a predicted cycle ends at its first day plus its predicted
		// length; this end equals the next cycle's first day.
		return this.mUtcTimestamp + Math.abs(this.length())*MyGregorianCalendar.ONE_DAY;
	}
	
	public Session firstSession() {
		
		Session session = null;
		int position = 0;
		// The loop runs until a session is found or the grid ends, so it returns null if no later
		// day report holds a session.
		while (session == null && this.mFirstDayIndex+position < MyGregorianCalendar.NUMBER_OF_CALENDAR_DAYS) {
			Calendar defaultCalendar = Calendar.getInstance();
			DayReport aDayReport = defaultCalendar.getDayReportForDayIndex(this.mFirstDayIndex+position);
			// Each scanned day must have a report.
			session = aDayReport.firstSession();
			++position;
		};
		return session;
	}
	
	public int ovulationDay () {
		
		// A predicted (negative) offset maps to the same date as its magnitude.
		return this.mUtcTimestamp+Math.abs(this.ovulationDayOffset())*MyGregorianCalendar.ONE_DAY;
	}
	
	public boolean containsTimestamp(int aUtcTimestamp) {
		
		// Both ends of the range are inclusive.
		if (aUtcTimestamp >= this.firstDay() && aUtcTimestamp <= this.lastDay()) {
			return true;
		} 
		return false;
	}
	
	public DayReport dayReportAt(int anIndex) {
		
		Calendar defaultCalendar = Calendar.getInstance();
		return defaultCalendar.getDayReportForDayIndex(this.mFirstDayIndex+anIndex);
	}
	
	public float temperatureAt(int anIndex, float maxAtomicDeviation) {

		// anIndex counts days from the cycle's first day; that day must have a report.
		return this.dayReportAt(anIndex).baseTemperature(maxAtomicDeviation);
	}
	
	/**
	 * Registration in the window, where the oldest of three slots is dropped when all are taken,
	 * and in the list must come before labelling, because labelling's averages read this cycle
	 * from the newest window slot.
	 */
	private Cycle(int aDayIndex, int todaysDayIndex, boolean force) {
		
		// Day index 0 corresponds to the UTC timestamp 504403200
		this.mUtcTimestamp = MyGregorianCalendar.ONE_DAY*aDayIndex + MyGregorianCalendar.UTC_CALENDAR_START_TIMESTAMP;
		this.mFirstDayIndex = aDayIndex;
		this.mTodaysDayIndex = todaysDayIndex;
		this.mLength = 0; // This value will be set in _newOvolaneCycleSamples() and ovulationDayOffset()
		this.mPeriodLength = 0; // This value will be set only in _periodLength()
		this.mOvulationOffset = 0; // This value will be set only in ovulationDayOffset()
		this.mFirstDayIndexWithSession = -1;
		this.mLastDayIndexWithSession = 0;
		this.mBaseLine = 0f; // This value will be set only in ovulationDayOffset()
		if (sRecentCyclesCount == MAX_RECENT_CYCLE_COUNT) {
			System.arraycopy(Cycle.sRecentCycles, 1, Cycle.sRecentCycles, 0, MAX_RECENT_CYCLE_COUNT-1);
			Cycle.sRecentCycles[MAX_RECENT_CYCLE_COUNT-1] = this;
		} else {
			Cycle.sRecentCycles[sRecentCyclesCount++] = this;
		}
		_cycles.add(this);
		this._identifyCyclePhases(force);
	}
	
	public static int cycleCount() {

		return Cycle._cycles.size();
	}
	
	public static Cycle firstCycle() {
		
		return Cycle._cycles.isEmpty() ? null : Cycle._cycles.get(0);
		
	}
	
	public static Cycle lastCycle() {
		
		return Cycle._cycles.isEmpty() ? null : Cycle._cycles.get(Cycle._cycles.size()-1);
	}
	
	public static Cycle cycleForTimeStamp (int aTimeStamp) {
		
		// An unmatched timestamp gives -1 and therefore null, while one past the last cycle gives
		// the last cycle.
		return Cycle.cycleWithIndex(Cycle.indexOfCycleForTimestamp(aTimeStamp));
	}
	
	public static Cycle cycleWithIndex (int anIndex) {
	
		if (Cycle._cycles.size()>anIndex && anIndex >= 0) return Cycle._cycles.get(anIndex);
		return null;
	}
	
	public static int averageCycleLength() {
		
		return sAverageCycleLength;
	}
	
	public static int averagePeriodLength() {
		
		return sAveragePeriodLength;
	}
	
	public static int averageOvulationDayIndex() {
		
		return sAverageOvulationDayIndex;
	}
	
	public static float lowerTemperatureLimit () {
		
		return sLowerLimit;
	}
	
	public static float upperTemperatureLimit() {
		
		return sUpperLimit;
	}

	/**
	 * Rebuilds all cycles from scratch, then sends EVENT_SUBMITTED_DAYREPORTS as a local
	 * broadcast. The broadcast is sent even when no menstruating day exists and the list stays
	 * empty.
	 */
	public static void doComputeCycles() {

		int todaysDayIndex = MyGregorianCalendar.getInstance().todaysDayIndex(MyGregorianCalendar.UNIVERSAL_TIME);
		Cycle.discardAllCycles();
		boolean menstruationDayEncountered = false;
		int aDayIndex = 0;
		// Finds the first menstruating day, which starts the first cycle.
		while (!menstruationDayEncountered && aDayIndex<MyGregorianCalendar.NUMBER_OF_CALENDAR_DAYS) {
			Calendar defaultCalendar = Calendar.getInstance();
			DayReport aDayReport = defaultCalendar.getDayReportForDayIndex(aDayIndex);
			if (aDayReport != null) {
					menstruationDayEncountered = aDayReport.isMenstruating();
			} else {
				menstruationDayEncountered = false;
			}
			if (!menstruationDayEncountered) {
				aDayIndex++;
			}
		}
		
		if (menstruationDayEncountered) {
			boolean forceCreation = false;	
			while (aDayIndex<MyGregorianCalendar.NUMBER_OF_CALENDAR_DAYS) {
				// Each next start is the previous start plus the magnitude of its length, e.g. 40
				// and 28 give 68. After a predicted (negative) length the next cycle is forced,
				// since that day may not be menstruating yet. Chaining ends when a day yields no
				// cycle or the calendar ends.
				Cycle aCycle = Cycle.newCycleWithFirstDay(aDayIndex, todaysDayIndex, forceCreation);
				if (aCycle != null) {
					int cycleLength = aCycle.length();
					forceCreation = cycleLength < 0;
					aDayIndex += Math.abs(cycleLength);
					aCycle.print();
				} else {
					aDayIndex = MyGregorianCalendar.NUMBER_OF_CALENDAR_DAYS;
				}
			}
		}
	    Intent intent;
	    intent = new Intent("EVENT_SUBMITTED_DAYREPORTS");
	    LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
	}
}
