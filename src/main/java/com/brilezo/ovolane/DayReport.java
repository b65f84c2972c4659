/*
 * Holds one calendar day's record: the menstruation status, mating flag and cervical mucus index
 * packed into one bio-flags byte, a cycle phase, free-text notes, and the measurement sessions
 * keyed by their first UTC timestamp. A day is persisted as a "dayreports" row of bioflags byte
 * plus notes, and is rebuilt from a "bioflags=…&notes=…" query string. Neighbour lookups go
 * through the shared Calendar instance by timestamp or day index. Changing menstruation saves this
 * day, fills short gaps to nearby menstruation days and recomputes cycles inside one database
 * transaction. The byte array from toByte() is the per-day payload with fields removed when
 * remote-write permissions are missing.
 */
package com.brilezo.ovolane;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.util.ArrayMap;

import com.brilezo.ovolane.logging.Logger;
import com.brilezo.ovolane.types.MenstruationStatus;

import java.util.Map;

public class DayReport{

	/**
	 * Keyed by each session's first UTC timestamp, so adding a session with the same start
	 * replaces the earlier one.
	 */
	private     Map<Integer, Session> mSessions;
	private     int mUTCTimestamp;
    private     BioFlags mBioFlags;
    private     CyclePhase mCyclePhase;
    
	private     String mNotes;
        

	
	private static final String sDayReportParametersFormat = "bioFlags=%d&notes=%s";

	/**
	 * Layout of the bio-flags byte: bits 0–1 are the menstruation status, bit 2 is the mated flag,
	 * and bits 3–5 hold the cervical mucus index (0–7 by width).
	 */
	private static final int MASK_MENSTRUATION_STATUS  = 0x03;
	private static final int MASK_MATED                = 0x04;
	private static final int MASK_CERVICALMUCUS        = 0x38;
	
	

	public boolean hasConfirmedStatus(int aCyclePhaseStatus) {
		return mCyclePhase.hasConfirmedStatus(aCyclePhaseStatus);
	}


	/**
	 * Steps a whole day forward (direction 1) or back (direction -1) from this day's timestamp and
	 * asks the calendar for that day. gapToMenstruatingNeighbor stops walking when this returns
	 * null.
	 */
	public DayReport neighbor(int direction) {
		Calendar calendar = Calendar.getInstance();
		int timestamp = this.utcTimestamp() + direction * MyGregorianCalendar.ONE_DAY;
		
        return calendar.getDayReportForUTCTimestamp(timestamp);
	}


	public boolean isMenstruating() {
		return (mBioFlags.mMenstruationStatus == MenstruationStatus.ACTIVE);
	}
    
	public int menstruationStatus() {
        return mBioFlags.mMenstruationStatus;
    }
	
  
    /**
     * Besides the status, this keeps the cycle phase's predicted flag in step: only a PREDICTED
     * menstruation status makes the phase count as predicted.
     */
    public void setMenstruationStatus(int menstruationStatus) {
        mBioFlags.mMenstruationStatus = menstruationStatus;
        
        mCyclePhase.predicted = (menstruationStatus == MenstruationStatus.PREDICTED);
    }
    

    public Cycle cycle() {
     	return Cycle.cycleForTimeStamp(mUTCTimestamp);
    }
    

    public CyclePhase cyclePhase() {return mCyclePhase;}
    public void setCyclePhase(int aCyclePhaseStatus, boolean aCyclePhasePredicted) {
    	mCyclePhase.predicted = aCyclePhasePredicted;
    	mCyclePhase.status    = aCyclePhaseStatus;
    }
    
    
    public int      cyclePhaseStatus() { return mCyclePhase.status;}
    public boolean  isPredicted() {return mCyclePhase.predicted;}

    

   
    @SuppressWarnings("unused")
	public void showCyclePhaseID() {
        String dateStr = MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(mUTCTimestamp, "yyyy-MM-dd");
    }
    
    
    
    public void logDayreportWith(String aLabel) {
        String dateStr = MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(mUTCTimestamp, "yyyy-MM-dd");
    }
    
  

    /**
     * Scans forward from startIndex, startIndex included, over at most five day indices and below
     * index 3660. It returns the first day that has at least one session. It returns null if none
     * is found in range or if a day with confirmed status 2 is reached first. Example: days 10 and
     * 11 empty, day 12 with a session, startIndex 10 gives day 12.
     */
    static DayReport dayReportWithSampleFollowingIndex(int startIndex) {
    	DayReport                  reportOfNeighbor      = null;
      	int i = startIndex;
    	int durationInDays = 5;
        Calendar calendar = Calendar.getInstance();
        
        // The post-decrement lets the body run at most five times; setting durationInDays to 0
        // below ends the loop at the next check.
        while ((durationInDays-- > 0) && (i < 3660) && (reportOfNeighbor == null))
        {
        	reportOfNeighbor = calendar.getDayReportForDayIndex(i);
            i++;
        	
            // Ovulation or pregnancy => Stop search
            if (!reportOfNeighbor.hasConfirmedStatus(2)) {
                      // Days without sessions are skipped
                      if (reportOfNeighbor.numberOfSessions() == 0) {                	
                	     reportOfNeighbor = null;   
                      }
            } else {
            	// Clearing the result here matters, otherwise the non-null report would be
            	// returned as a match.
            	durationInDays = 0;
            	reportOfNeighbor = null;
            }
        }
        
    	return reportOfNeighbor;
    }
    
    
    /**
     * Mirror of dayReportWithSampleFollowingIndex going backwards, with no upper bound but
     * stopping at index 0. startIndex itself is checked first, so a day with sessions at
     * startIndex is returned unchanged.
     */
    static DayReport dayReportWithSamplePreceedingIndex(int startIndex) {
    	DayReport                  reportOfNeighbor      = null;
    	int durationInDays = 5;
        Calendar calendar = Calendar.getInstance();
        

        while ((durationInDays-- > 0) && (reportOfNeighbor == null)) {
            
        	reportOfNeighbor = calendar.getDayReportForDayIndex(startIndex);
        	
           // Ovulation or pregnancy = > Stop search
           if (!reportOfNeighbor.hasConfirmedStatus(2)) {
              // Days without sessions are skipped until the first day is reached
              if (reportOfNeighbor.numberOfSessions() == 0) {
                	 reportOfNeighbor = null;
                	 // At index 0 the search cannot go further back, so the remaining budget is
                	 // dropped instead of re-reading day 0.
                	 if (startIndex > 0) startIndex--;
                	 else durationInDays = 0;
                      }
            } else {
            	durationInDays = 0;
            	reportOfNeighbor = null;
            }
         }
         	
    	return reportOfNeighbor; 
    }

    
    
  DayReport (int utcTimestamp) {
        mUTCTimestamp = utcTimestamp;
        mBioFlags = new BioFlags((byte)0x0);
    	mCyclePhase = new CyclePhase();
    	mNotes = "";
    	mSessions = new ArrayMap<Integer, Session>();
    }

	
    /**
     * The "?" prefix lets Uri parse the bare string as a query, so getQueryParameter can split and
     * decode its fields. A missing bioflags field yields null, and Integer.parseInt then throws.
     * Only the low eight bits of the number are kept for the flags byte.
     */
    DayReport(int utcTimestamp, String queryString) {
        mUTCTimestamp = utcTimestamp;
 
        Uri queryHelper = Uri.parse("?"+queryString);
    
        byte flags = (byte)( Integer.parseInt(queryHelper.getQueryParameter("bioflags")) & 0xff);
        mBioFlags = new BioFlags(flags);
       
        // Safeguard data corruption :(
        if (mBioFlags.mCervicalMucusIndex > 5) { mBioFlags.mCervicalMucusIndex = 0;}
        
        mCyclePhase = new CyclePhase();        
    	mNotes      = queryHelper.getQueryParameter("notes");
    	mSessions   = new ArrayMap<Integer, Session>();	
    }

    
    /**
     * A day without any session counts as a potential outlier; otherwise the first session
     * decides.
     */
    boolean isPotentialOutlier()
    {
        Session session = firstSession();
    	return (session == null) || session.isPotentialOutlier();
    }

    
    // Count the days from the current day_report until the first menstruating neighbor
    int gapToMenstruatingNeighbor(int aDirection, boolean aConfirmedOnly) {
    	int counter = 0;
        DayReport neighbor = this.neighbor(aDirection);
        
        // With aConfirmedOnly false a PREDICTED day also ends the walk. Example: next day not
        // menstruating, the day after menstruating, direction 1 gives 1.
        while ((neighbor != null) && (neighbor.bioFlags().isMenstruating(aConfirmedOnly) == false)) {
    	    counter++;
            neighbor = neighbor.neighbor(aDirection);
        }
        
        // -1 means the walk ran off the known days without finding a menstruating one; 0 means the
        // immediate neighbour is menstruating.
        return (neighbor == null) ? -1 : counter;        
    }
    
    
    
    public void setUTCTimestamp(int utcTimestamp) { mUTCTimestamp = utcTimestamp; } 
    public int utcTimestamp() { return mUTCTimestamp; }
    public int localTimestamp() { return MyGregorianCalendar.getInstance().localTimeStampForUTCTimeStamp(mUTCTimestamp); }
    

    String dayLabel() { return MyGregorianCalendar.getInstance().dayLabelForUTCTimestamp(mUTCTimestamp); }
    public int dayNumber() { return MyGregorianCalendar.getInstance().dayNumberForUTCTimestamp(mUTCTimestamp); }


    boolean chanceOfPregnency () { return (mCyclePhase.status > 0); }
    boolean chanceOfSon() { return (mCyclePhase.status > 9); }
    public boolean isOvulating() { return (mCyclePhase.isOvulating()); }


    /* Computed values */
    public int cervicalMucusIndex() { return mBioFlags.mCervicalMucusIndex; }


    public int sessionLength() { return (mSessions != null && mSessions.size() > 0) ? this.firstSession().numberOfReadings() : 0; }


    public boolean mated() { return mBioFlags.mMated; }
    
    public String notes() { return mNotes; }
    public void setNotes(String notes) { mNotes = notes; }
    public void setHadIntercourse(boolean yesNo) {  mBioFlags.mMated = yesNo; }
    public void setCervicalMucusIndex(int aCervicalMucusIndex, boolean aFeedBackToProd) {  mBioFlags.mCervicalMucusIndex = aCervicalMucusIndex; }

    public float baseTemperature(float correction) {	return (mSessions != null && mSessions.size() > 0) ? firstSession().baseTemperature(correction) : 0.0f;  }

    
    public static void printDayReportsWithSessions() {
    	Calendar calendar    = Calendar.getInstance();
        
    	for (int i = 0; i < MyGregorianCalendar.NUMBER_OF_CALENDAR_WEEKS; i++) {
    		for (int j = 0; j < 7; j++) {
    			DayReport dayReport = calendar.getDayReport(i, j);
    		    dayReport.print();
                }
            }    	
    }


public void setBioFlags(byte flags) { mBioFlags = new BioFlags(flags);};
public BioFlags bioFlags() { return mBioFlags; }



public Session sessionWithUTCTimeStamp(int utcTimeStamp) {
    return mSessions.get(utcTimeStamp);
}



/**
 * ArrayMap keeps entries ordered by key hash, and an Integer's hash is its value, so index 0 is
 * the session with the smallest first timestamp and the last index the largest.
 */
public Session firstSession() {
	return (mSessions.size() > 0) ? (Session)mSessions.values().toArray()[0] : null;
}

public Session latestSession() {
    return (mSessions.size() > 0) ? (Session)mSessions.values().toArray()[mSessions.size() -1] : null;
}

	
public void print() {
		if (mUTCTimestamp < 536533681) {
		Logger.d("DayReport", "============= DAYREPORT ===========");
		Logger.d("DayReport", "Timestamp: "+mUTCTimestamp);
		Logger.d("DayReport",MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(mUTCTimestamp, "EEE yyyy-MM-dd HH:mm"));
		MyGregorianCalendar.getInstance().printUTCTimestampAsLocalTimeString(mUTCTimestamp);
		mBioFlags.print();
		}
}

	/**
	 * Writes one empty report per cell of the weeks-by-seven calendar grid inside a single
	 * transaction, so the inserts are committed together.
	 */
	static public void createEmptyDayReports(){
		SQLiteDatabase db = OvolaneApplication.getInstance().getWritableDatabase();
		db.beginTransaction();
		
		for (int i = 0; i < MyGregorianCalendar.NUMBER_OF_CALENDAR_WEEKS; i++) {
			for (int j = 0; j < 7; j++) {
				DayReport dayReport = new DayReport(MyGregorianCalendar.getInstance().utcTimestampOfWeekIndex(i, j));
				dayReport.save(false);
			}
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void save(boolean update){
        SQLiteDatabase db = OvolaneApplication.getInstance().getWritableDatabase();
        save(update, db);
	}

    /**
     * Only the flags byte and the notes are written; an insert adds a new row, while an update
     * targets the row whose day_index equals dayIndex().
     */
    private void save(boolean update, SQLiteDatabase writableDatabase){
		ContentValues values = new ContentValues();
		values.put("bioflags",mBioFlags.toByte());
		values.put("notes",mNotes);

		if(!update)
        {
        	writableDatabase.insert("dayreports",null,values);
        }
		else {
        	int dayIndex = dayIndex();

        	writableDatabase.update("dayreports", values, "day_index=?",
        			new String[] {Integer.toString(dayIndex)});
        }
	}

	
	/**
	 * Unpacked view of the bio-flags byte; toByte() packs the three fields back with the same
	 * masks.
	 */
	public class BioFlags {
		    int mMenstruationStatus = MenstruationStatus.UNKNOWN;
		    boolean mMated          = false;
		    int mCervicalMucusIndex = 0;
		    
		    BioFlags(byte bioFlags) {
		        
		        // Example: byte 0x1D (binary 0001 1101) gives status 1, mated true from bit 2, and
		        // mucus index (0x18 >>> 3) = 3.
		        mMenstruationStatus = bioFlags & MASK_MENSTRUATION_STATUS;
		        mMated              = ((bioFlags & MASK_MATED) == MASK_MATED); 
		        mCervicalMucusIndex = (bioFlags & MASK_CERVICALMUCUS) >>> 3;		    
		    }
		    
		    public boolean isMenstruating(boolean aConfirmedOnly) { 
		    	// && binds tighter than ||, so ACTIVE always counts, while PREDICTED counts only
		    	// when aConfirmedOnly is false.
		    	return (mMenstruationStatus == MenstruationStatus.ACTIVE) || (mMenstruationStatus == MenstruationStatus.PREDICTED) && (aConfirmedOnly == false); 
		    }

		    
		    /**
		     * The mucus index is shifted back into bits 3–5 and OR-ed with the status and mated
		     * bits, inverting the constructor's unpacking.
		     */
		    byte toByte() {		
		        byte oFlags = 0;                	
		        byte aMucus = (byte)(mCervicalMucusIndex << 3);
		        
		        oFlags |= mMenstruationStatus;
		        if (mMated) oFlags |= MASK_MATED;
		        oFlags |= aMucus;        
		        
		        return oFlags;
		    }		   
		    	
		    public void print() {
                if (OvolaneApplication.getDebuggingLevel() > 2) {
		    	  Logger.d("|", "============= BIOFLAGS ===========");
		          Logger.d("|","isMenstruating:"+((mMenstruationStatus == MenstruationStatus.ACTIVE)? "true" : "false"));
		          Logger.d("|","mMated:"+((mMated== false)? "false" : "true"));
		          Logger.d("|","mCervicalMucusIndex:"+mCervicalMucusIndex);
                }
		    }
		}
	
		
		/**
		 * Payload layout: byte 0 is the permission-filtered flags byte, then the notes in the
		 * platform default charset, then a trailing zero. Example: notes "ab" gives four bytes
		 * [flags, 'a', 'b', 0].
		 */
		byte[] toByte()
		{    	
            AppPermissions appPermissions = OvolaneApplication.getInstance().getPermissions();
            // Work on a copy so the permission filtering does not alter this day report
	        BioFlags oBioFlags = new BioFlags(bioFlags().toByte());

            if(!appPermissions.writeRemoteMating()){
				oBioFlags.mMated = false;
			}

            if(!appPermissions.writeRemoteMenstruation()){
				oBioFlags.mMenstruationStatus = MenstruationStatus.UNKNOWN;
			}

			if(!appPermissions.writeRemoteCervicalMucus()){
				oBioFlags.mCervicalMucusIndex = 0;
			}

	    		    	        
	    	String aComment = notes();
	    	byte[] oData;
	    	
	    	byte[] aTextData = aComment.getBytes();
	    	oData = new byte[aTextData.length + 2];
	    	oData[0] = oBioFlags.toByte();
	    	System.arraycopy(aTextData,0,oData,1,aTextData.length);
	    	oData[oData.length-1] = 0;
	    	
	    	return oData;
	    }
		
		static void doSubmitAllDayReportsToServer(Activity parent){
            AppPermissions appPermissions = OvolaneApplication.getInstance().getPermissions();
            SharedPreferences preferences = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();

            // Sending needs both the day-report write permission and a stored OVOLANE_SN
            // preference; with either missing nothing happens.
            if(appPermissions.writeRemoteDayReports() && preferences.getString("OVOLANE_SN",null)!=null){
				String allDayReports = Calendar.getInstance().
						getAllDayReportsAsUrlString();

				// An empty export string means there are no day reports to send, so no network
				// request is made.
				if(allDayReports.equals(""))
					return;

				OvolaneApplication.getNetworkHelper().sendDayReports(allDayReports);
			}
		}
		
		
		


    /* Functionality */
    void changeMenstruation(int menstruationStatus) {
        SQLiteDatabase db = OvolaneApplication.getInstance().getWritableDatabase();
        
        Calendar calendar       = Calendar.getInstance();
        
        MyGregorianCalendar gregorianCalendar = MyGregorianCalendar.getInstance();
    	 
        int dayIndex           = gregorianCalendar.dayIndexOfTimestamp(mUTCTimestamp, MyGregorianCalendar.UNIVERSAL_TIME);
    
        // Both neighbouring menstruation day indices are read before this day's status changes, so
        // this day's new status cannot affect them.
        int secondMenstruation = calendar.getDayIndexOfNextMenstruationDayOf(mUTCTimestamp);
        int firstMenstruation  = calendar.getDayIndexOfPreviousMenstruationDayOf(mUTCTimestamp);
        
    	setMenstruationStatus(menstruationStatus);
        
    	db.beginTransaction();
        // The outer transaction wraps this save, the gap filling and the cycle recomputation, and
        // commits only after all three have run.
        this.save(true);
                    
        // Handle near menstruations
        if (firstMenstruation >= 0) {
        	int gap = dayIndex - firstMenstruation;
        	
        	// Only gaps of 2 to 9 days are filled; adjacent days (gap 1) need nothing, and larger
        	// gaps are treated as separate periods. Example: dayIndex 20 and previous menstruation
        	// 15 give gap 5, so days 15–19 are filled.
        	if ((gap > 1) & (gap < 10)) { 
                // Fill the gap to the previous menstruation day
                setMenstruationPeriod(firstMenstruation, dayIndex);
            }
        }            	
        
        if (secondMenstruation >= 0) {
        	int gap = secondMenstruation - dayIndex;
        	
        	if ((gap > 1) & (gap < 10)) { 
                // Fill the gap to the next menstruation day
                setMenstruationPeriod(dayIndex, secondMenstruation);
            }
        }
        
        // Cycles are recomputed after the menstruation days are final, because the cycle
        // computation reads them.
        Cycle.doComputeCycles();
              
        db.setTransactionSuccessful();
        db.endTransaction();
    }
	
	private static void setMenstruationPeriod(int startDay, int endDay) {		 
		int dayIndex;
       
       SQLiteDatabase db = OvolaneApplication.getInstance().getWritableDatabase();
       db.beginTransaction();
		
       Calendar calendar       = Calendar.getInstance();

       DayReport dayReport;
            
        // The range is half-open: endDay itself is never touched, and startDay > endDay - 1 writes
        // nothing.
        for (dayIndex = startDay; dayIndex < endDay; dayIndex++)
        {
            dayReport = calendar.getDayReportForDayIndex(dayIndex);
                      
            // Days already ACTIVE are left alone, so only changed days are written back.
            if (dayReport != null && !dayReport.isMenstruating())
            {            
                dayReport.setMenstruationStatus(MenstruationStatus.ACTIVE);
                dayReport.save(true);
            }
        }
        
        db.setTransactionSuccessful();
        db.endTransaction();
	}
    
    
    public int dayIndex() {
    	// One-based day number since the calendar start, using integer division. Example: a
    	// timestamp exactly six days after the start gives 6 + 1 = 7.
    	return (mUTCTimestamp - MyGregorianCalendar.UTC_CALENDAR_START_TIMESTAMP)/MyGregorianCalendar.ONE_DAY + 1;
    }    
    
    public int weekIndex() {
    	// Derived from the same one-based day number, so day index 7 falls in week 1 at weekday
    	// index 0, and days 1–6 are in week 0.
    	return ((mUTCTimestamp - MyGregorianCalendar.UTC_CALENDAR_START_TIMESTAMP)/MyGregorianCalendar.ONE_DAY + 1)/7;
    }
    
    public int weekDayIndex() {
    	return ((mUTCTimestamp - MyGregorianCalendar.UTC_CALENDAR_START_TIMESTAMP)/MyGregorianCalendar.ONE_DAY + 1)%7;
    }


public void resetCycleStatus()
{
	mCyclePhase.predicted = true;
    mCyclePhase.status = 0;
}




public void addSession(Session aSession)
{    
    int firstUTCTimestamp = aSession.firstUTCTimestamp();
	
    if (mSessions != null) {
	    // An existing entry for this start time is removed first, so the new session takes its
	    // place.
	    if (mSessions.containsKey(firstUTCTimestamp)) {
            mSessions.remove(firstUTCTimestamp);
        }

	    mSessions.put(firstUTCTimestamp, aSession);	    
	}
}

public int numberOfSessions() {return mSessions.size();}

public void showSessions()
{
	for (Map.Entry<Integer, Session> entry : mSessions.entrySet()) {
	    Session session = entry.getValue();
	    session.print();
	}
}


/**
 * Uses the uncorrected first-session temperature; a day without sessions reads 0.0 and so never
 * has a fever.
 */
boolean hasFever() {return baseTemperature(0.0f) > 37.3f;}

}
