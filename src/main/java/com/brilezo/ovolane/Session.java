/*
 * Represents one temperature recording session and moves it between three forms: raw sensor bytes,
 * rows in the sessions and unsubmitted_sessions SQLite tables, and query strings that getAsString
 * builds and the string constructor parses back. Sensor data arrives through
 * doAddManySessionsFromRawSensorData, which splits the buffer per session, saves each session to
 * both tables, files it under its DayReport and broadcasts the last one. Server data arrives
 * through doAddManySessionsFromURLEncodedData, which saves to the sessions table only and then
 * recomputes cycles once. A process-wide auto-calibration offset is loaded from shared
 * preferences, or derived and stored there, during the first statistics pass. temperatureAt and
 * baseTemperature add that offset on request.
 */
package com.brilezo.ovolane;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brilezo.ovolane.logging.Logger;
import com.brilezo.ovolane.types.BTP100FirmwareCode;
import com.brilezo.ovolane.types.BTP100Types;
import com.brilezo.ovolane.types.DeliveryManifest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class Session implements Parcelable
{
    /**
     * These are templates for the query string parts. urlParamaterFormat joins them around the
     * device-settings template.
     */
    private static final String uuidAndSNFormat
            = "uuid=%32s&delivered=%d&rssi=%d";
    private static final String dataFormat
            = "data=%s";

    /**
     * Target base temperature in degrees Celsius. The first derived auto-calibration offset shifts
     * a session's base onto this value (see _computeStatistics).
     */
    private static final float COMMON_LOW_LINE_TEMPERATURE = 36.3f;

    /**
     * Shared by all sessions for the life of the process. It starts unset and is filled lazily by
     * _computeStatistics.
     */
    private static int  sAutoCalibrationOffset = BTP100Types.AUTOCALIBRATION_NOT_SET;
    private static float sLowerlimit = 100f;
    private static float sUpperLimit = 0;
    private static float sFavourite;

    /**
     * Null when the session was built without sample bytes. The base, minimum and maximum
     * temperatures then stay 0.
     */
    private SessionSamples mSamples = null;

    private float   mBaseTemperature = 0;
    private float   mMinimumTemperature = 0;
    private float   mMaximumTemperature= 0;
    private int     mPowerupTime;
    private DeviceSettings mHeader;
    private int     mDelivered;
    private String  mUuidString;
    private int     mGmtOffset;
    private int     mRssi;

    /*
     * Constructors
     */

    public Session( int powerupOffset,
                    int gmtOffset,
                    DeliveryManifest manifest,
                    SessionHeader header,
                    byte[] bytes,
                    int rssi )
    {
        /*
         * Create a new session during background transfer from
         * the sensor.
         */

        mGmtOffset = gmtOffset;

        // Starts at 0 here and is replaced by the current time whenever save runs.
        mDelivered = 0;
        mRssi = rssi;

        mPowerupTime = manifest.deliveryTime;

    	mHeader = new DeviceSettings();

    	mHeader.typeID = manifest.typeID;
        mHeader.sessionHeader = header;
        // Shifts the start time by the caller's offset and changes the passed header object
        // itself. doAddManySessionsFromRawSensorData computes that offset as current UTC time
        // minus manifest.deliveryTime. For example, an offset of 1000000 and a start of 1800 gives
        // 1001800.
        mHeader.sessionHeader.utcStartTime += powerupOffset;
    	mHeader.firmware = manifest.firmware;
    	mHeader.voltage = manifest.voltage;

		// Every construction reports this voltage to the application as the current battery
		// condition.
		OvolaneApplication.getInstance().setBatteryCondition(mHeader.voltage);

        // A random UUID with its four dashes removed, leaving 32 hex characters.
        this.initialzeUUIDString( false );
        // Samples and statistics are built only from non-empty bytes. Otherwise mSamples stays
        // null.
        if( bytes != null && bytes.length > 0 )
        {
        	mSamples = new SessionSamples( bytes, bytes.length );
        	_computeStatistics();
        }
    }

    /*******************************************************************************
    *******************************************************************************/
    public Session( Parcel parcel )
    {
        // Fields are read in exactly the order writeToParcel writes them. Changing one side alone
        // shifts every later field.
        mPowerupTime = parcel.readInt();
        mHeader = (DeviceSettings) parcel.readValue( null );
        mSamples = (SessionSamples) parcel.readValue( null );
        mDelivered = parcel.readInt();
        mGmtOffset = parcel.readInt();
        mUuidString = parcel.readString();
        mRssi = parcel.readInt();
        mBaseTemperature = parcel.readFloat();
        mMaximumTemperature = parcel.readFloat();
        mMinimumTemperature = parcel.readFloat();

        // Recomputing here overwrites the three temperatures just read with values derived from
        // the samples. It may also load or derive the shared calibration offset.
        if ( mSamples != null )
        {
            _computeStatistics();
        }
    }

    public static final Parcelable.Creator<Session> CREATOR =
            new Creator<Session>()
            {
                @Override
                public Session createFromParcel(Parcel source)
                {
                    return new Session( source );
                }

                @Override
                public Session[] newArray(int size)
                {
                    return new Session[ size ];
                }
            };

    /**
     * Recreates a session from a query string holding all session parameters,
     * as stored in the database or received from the server.
     *
     * @param query with all session parameters
     */
    Session(String query)
    {
        // Parsing a session writes preferences as a side effect: it can advance LATEST_READ_TIME
        // and store FIRMWARE_VERSION.
        SharedPreferences sp = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();

        mSamples = null;

        mHeader = new DeviceSettings();

        //Session string comes in decoded
        Uri sessionQueryUri = Uri.parse( "?" + query );

        mUuidString = sessionQueryUri.getQueryParameter( "uuid" );
        // The query must contain numeric zone, delivered and rssi values. If one is absent,
        // getQueryParameter returns null and parseInt throws NumberFormatException.
        mGmtOffset = Integer.parseInt( sessionQueryUri.getQueryParameter( "zone" ) );
        mDelivered = Integer.parseInt( sessionQueryUri.getQueryParameter( "delivered" ) );
        mRssi = Integer.parseInt( sessionQueryUri.getQueryParameter( "rssi" ) );

        // LATEST_READ_TIME only moves forward. An older delivered time never lowers it, so it ends
        // as the largest value seen.
        if ( sp.getInt( "LATEST_READ_TIME", 0 ) < mDelivered)
        {
            editor.putInt( "LATEST_READ_TIME", mDelivered );
            editor.apply();
        }

        /*
         * base64Decode expects a '+' instead of a ' '.
         * Uri.getQueryParameter changes all '+' with ' ' in the base64 encoded string,
         * so this change needs to be reverted manually
         */
        byte[] data = Util.base64Decode( sessionQueryUri.getQueryParameter( "data" ).replace( ' ', '+' ) );

        //Get time parameter
        String settings = query.replaceAll("^.*(time=.*)$", "$1");

        // The greedy pattern keeps everything from the last "time=" to the end. When there is no
        // "time=", replaceAll leaves the query whole, so this check only rejects an empty query.
        if ( settings.length() > 0 )
        {
            // The firmware version is stored only after a successful parse. A parsed type ID of 0
            // is then replaced by the SENSOR_TYPE preference, which is itself 0 when unset.
            if (mHeader.initFromParamterString(settings))
            {
                editor.putInt( "FIRMWARE_VERSION", mHeader.firmware.unsigned());
                editor.apply();

                if ( mHeader.typeID == 0 ) {
                    mHeader.typeID = sp.getInt( "SENSOR_TYPE", 0 );
                }
            }
        }

        // Empty or undecodable data leaves mSamples null and the statistics at 0.
        if ( data != null && data.length > 0 )
        {
            mSamples = new SessionSamples( data, data.length );
            _computeStatistics();
        }

        OvolaneApplication.getInstance().setBatteryCondition(mHeader.voltage);
    }

    /*******************************************************************************
    *******************************************************************************/
    public static void doAddManySessionsFromRawSensorData(
            DeliveryManifest manifest,
            @NonNull
            byte[] buffer,
            int rssi )
    {
        /*
         	Add data from the BTP100 to the sessions database.
             The application will be notified via an intent which will
             contain the last session added. 
          */

        byte[] data;
        byte[] samples;
        int dataStart;
        int dataEnd;
        int powerupTime;
        int powerupOffset;
        int gmtOffset;
        // One arrival time is used for the whole batch, so every session gets the same power-up
        // offset and the same GMT offset.
        int touchDown = MyGregorianCalendar.getInstance().currentTimeStamp( MyGregorianCalendar.UNIVERSAL_TIME );
        SessionHeader header;
        Session session = null;
        Intent intent;

        Log.d("FOO", "doAddManySessionsFromRawSensorData");

        powerupTime = manifest.deliveryTime;
        // The Session constructor adds this offset to each session's start time. It is touchDown
        // minus the manifest's delivery time.
        powerupOffset = touchDown - powerupTime;
        data = buffer;
        dataStart = 0;

        for ( int index = 0; index < manifest.sessionCount; index++ )
        {
            // Each pass cuts the buffer from dataStart. dataStart is therefore relative to the
            // previous slice, and the new slice begins at the next session's header.
            data = Arrays.copyOfRange( data, dataStart, data.length );
            header = new SessionHeader( data );

            // The samples follow the 14 byte header and end at the next zero byte
            for ( dataEnd = 14; dataEnd < data.length && data[dataEnd] != 0; dataEnd++ )
            {
            }

            // Example: header bytes sit at 0 to 13, samples 5, 6 and 7 at 14 to 16, and a zero at
            // 17. That gives dataEnd 17, three samples, and dataStart 18 for the next slice.
            samples = Arrays.copyOfRange( data, 14, dataEnd );
            // The stored count is the number of sample bytes actually found, replacing any count
            // read into the header.
            header.sampleCount = samples.length;

            header.print( true );
            Logger.h1( "SESSION", String.format( Locale.getDefault(), "= Session %02d of %02d ", index+1, manifest.sessionCount ) );

            gmtOffset = MyGregorianCalendar.getInstance().localUTCOffsetForTimeStamp( touchDown );
            session = new Session( powerupOffset, gmtOffset, manifest, header, samples, rssi );
            session.print();

            // Sensor sessions go into both tables, so each is also queued in unsubmitted_sessions.
            addNewSessionFromSensor( session );

            dataStart = dataEnd + 1;
        }

        // Wir senden nun NUR NOCH DAS LETZTE SENSOR-OBJEKT!!!!

        intent = new Intent( "EVENT_RECEIVED_SESSIONS_FROM_DEVICE" );
        // With a sessionCount of 0 the loop never runs and this extra is null.
        intent.putExtra("session", session);
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
    }

    /*******************************************************************************
     * doAddManySessions adds the sessions contained in a string of the form
     * count[session,session,...] and recomputes the cycles afterwards.
     *******************************************************************************/
    public static void doAddManySessionsFromURLEncodedData( @NonNull  String latest )
    {
        /*
        * Add data received from the server to the sessions database.
        */

        //Cycles are computed once after all sessions have been added instead of
        //calling computeCycle() after every addSession().
        int quantity = Integer.parseInt(
                                latest.replaceAll( "(\\d+)\\[.*\\]", "$1" )
                                );

        // The number before "[" only decides whether to parse. The sessions added are the
        // comma-separated parts, so a session string must not contain a comma.
        if (quantity > 0)
        {
            String[] splittedSessions = latest.replaceAll( "\\d+\\[(.*)\\]", "$1" ).split(",");

            for ( String sessionString: splittedSessions )
            {
                // Quotes around each element are stripped before parsing.
                sessionString = sessionString.replace( "\"", "" );

                // With backup false, server sessions are written to the sessions table only.
                addSession(new Session(sessionString), false);
            }
        }

        // Cycles are recomputed even when the quantity is 0.
        Cycle.doComputeCycles();
    }

    boolean isPotentialOutlier()
    {
        // A sleep of under 240 minutes (four hours) counts as a potential outlier. Exactly 240
        // does not.
        return (this.sleepDurationInMinutes() < 240);
    }

    int sleepDurationInMinutes()
    {
        return mHeader.sessionHeader.sleepDurationInMinutes();
    }

    public int numberOfReadings()
    {
        return mHeader.sessionHeader.sampleCount;
    }

    /*
     * Return reading interval for current recording resolution in seconds
     */
    public int readingInterval()
    {
        return mHeader.readingInterval();
    }

    int resolutionIndex()
    {
        return mHeader.sessionHeader.flags.resolution;
    }

    int startDelay()
    {
        return mHeader.sessionHeader.loggingDetails.start;
    }

    int stopDelay()
    {
        return mHeader.sessionHeader.loggingDetails.stop;
    }

    int voltage()
    {
        return mHeader.voltage;
    }

    int size()
    {
        //TODO Implement size() and firmwareCode() for hex output
        Logger.e("ERROR", "size() KANN SO NICHT IMPLEMENTIERT WERDEN");

        return 0;
    }

    BTP100FirmwareCode firmwareCode()
    {
        //TODO Implement size() and firmwareCode() for hex output
    	return mHeader.firmwareCode();
    }

    public int gmtOffset()
    {
        return mGmtOffset;
    }

    /*
     * Returns the auto calibrated base temperature of the session rounded to the given resolution.
     */
    public float baseTemperature( float resolution )
    {
        float   tcoBase;
        int     factor;

        // Adds the shared calibration offset, counted in this sensor type's high-resolution units,
        // to the stored base.
        tcoBase = mBaseTemperature +
        		  sAutoCalibrationOffset * DeviceSettings.HIRES_CELSIUS_UNIT[ mHeader.sensorType() ];

        // Rounds to the nearest multiple of resolution, with halves going up. For example, base
        // 36.47 and resolution 0.1 give floor(364.7 + 0.5) = 365, so 36.5 within float precision.
        // A resolution of 0 or less returns the unrounded value.
        if ( resolution > 0 )
        {
            factor = (int) Math.floor( ( tcoBase * ( 1.0f / resolution ) ) + 0.5f );
            tcoBase = ( factor / ( 1.0f / resolution ) );
        }

    	// Logs only at debugging level 3 or higher.
    	if( OvolaneApplication.getDebuggingLevel() > 2 )
    	{
            Logger.d("Session", String.format("baseTemperature(%.2f) = %.2f\n",
                    resolution, tcoBase));
    	}

    	return tcoBase;
    }

    /*
     * Returns the measurement session duration in seconds.
     */
    private int durationInSeconds()
    {
    	return mHeader.durationInSeconds();
    }

    public int consideredReadingsCount( boolean removeSkips )
    {
        // Skips are removed only when there are fewer skips than samples. 100 samples with 10
        // skips give 90, while 10 samples with 10 skips give all 10. Without samples the skip
        // count is 0.
        int skips = mSamples != null ? mSamples.totalSkips() : 0;

        removeSkips = ( removeSkips ) ? ( mHeader.sessionHeader.sampleCount > skips ) : false;

    	return ( removeSkips ) ? mHeader.sessionHeader.sampleCount - skips : mHeader.sessionHeader.sampleCount;
    }

    public int firstConsideredReadingIndex( boolean removeSkips )
    {
        // Only leading skips count here, with the same guard. 3 leading skips give index 3, but
        // skips covering all samples give 0.
        int skips = mSamples != null ? mSamples.leadingSkips() : 0;

        removeSkips = ( removeSkips ) ? ( mHeader.sessionHeader.sampleCount > skips ) : false;

    	return ( removeSkips ) ? skips : 0;
    }

    public int firstConsideredUTCTimestamp( boolean removeSkips )
    {
        int skips = mSamples != null ? mSamples.leadingSkips() : 0;

        removeSkips = ( removeSkips ) ? ( mHeader.sessionHeader.sampleCount > skips ) : false;

    	// Moves the start past the leading skips. For example, 3 skips at a 60-second interval
    	// start 180 seconds later.
    	return ( removeSkips ) ? mHeader.sessionHeader.utcStartTime + ( skips * this.readingInterval() ) : mHeader.sessionHeader.utcStartTime;
    }

    public int firstUTCTimestamp()
    {
    	return mHeader.sessionHeader.utcStartTime;
    }

    public int firstTimestampOfLongestSequence( int useLocalTime )
    {
    	// Returns the midnight that starts the day holding the session's midpoint. A local start
    	// of 22:00 with 8 hours of duration has its midpoint at 02:00, so the next midnight is
    	// returned. A 2-hour session returns the midnight before its start.
    	int tcoTimestamp  = mHeader.sessionHeader.utcStartTime;
    	int midnight;

    	// For local time the timestamp is first shifted by the local UTC offset, so the day
    	// boundaries and the result are in local seconds.
    	if ( useLocalTime == MyGregorianCalendar.LOCAL_TIME )
    	{
    		tcoTimestamp += MyGregorianCalendar.getInstance().localUTCOffsetForTimeStamp( tcoTimestamp );
    	}

    	midnight = tcoTimestamp - ( tcoTimestamp % MyGregorianCalendar.ONE_DAY );
    	midnight += MyGregorianCalendar.ONE_DAY;

    	// A midpoint exactly at the next midnight stays with the earlier day.
    	if ( tcoTimestamp + durationInSeconds() / 2 <= midnight )
    	{
    		midnight -= MyGregorianCalendar.ONE_DAY;
    	}

    	return midnight;
    }

    /**
     *
     * @param sampleIndex of sample in sessions sample array to retrieve the temperature from
     * @param isCalibrated bool, temperatures with calibration active will return auto calibrated values
     * @return the temperature reading at the index, or 0.0f if the index is out of range.
     */
    public float temperatureAt( int sampleIndex, boolean isCalibrated )
    {
        float   sampleValue;

        // Indices at or past sampleCount read as 0. The low byte is masked to 0..255 before
        // conversion to degrees.
        sampleValue = ( sampleIndex < mHeader.sessionHeader.sampleCount ) ? mHeader.degreesValueWithLowByte( ( mSamples.sampleAtIndex( sampleIndex ) & 0xFF ) ) : 0;
        // Calibration is added only to positive values, so out-of-range or zero readings stay 0.
        sampleValue = ( isCalibrated && sampleValue > 0 ) ? sampleValue + sAutoCalibrationOffset * DeviceSettings.HIRES_CELSIUS_UNIT[ mHeader.sensorType() ] : sampleValue;

        return sampleValue;
    }

    /**
     * With no samples the slice is (0, 0), whose last() is -1.
     */
    public SampleSlice significantSlice()
    {
        /*
            Compute a slice which spans through the longest series
            of significant samples (i.e. samples which are either
            valid or invalid but not skips or zeros).
         */

        return mSamples == null ? new SampleSlice( 0, 0 ) : mSamples.significantSlice();
    }

    String newTimeAt( int timeIndex )
    {
        return this.newFormattedTimeAt(timeIndex, "MMM-dd   \ud83d\udd54   HH:mm:ss");
    }

    String newFormattedTimeAt( int timeIndex, String formatString)
    {
        // The header maps the index to a UTC time, which is then formatted in local time.
        return MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(
                        mHeader.utcTimeAt( timeIndex ),
                        formatString );
    }

    String urlParamaterFormat()
    {
        return String.format("%s&%s&%s",
                             uuidAndSNFormat,
                             DeviceSettings.urlParameterFormat(),
                             dataFormat);
    }

    /**
     * Both limits are static and shared by every session.
     */
    float lowerTemperatureLimit()
    {
        return sLowerlimit;
    }

    float upperTemperatureLimit()
    {
        return sUpperLimit;
    }

    public DeviceSettings settings()
    {
        return mHeader;
    }

    public static int latestDeliveredTimestamp()
    {
        // Holds the largest delivered time recorded by the query-string constructor, or 0 if none.
        return OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences().getInt( "LATEST_READ_TIME", 0 );
    }

    private void initialzeUUIDString( boolean prettified )
    {
        // The prettified form keeps the 36-character dashed UUID. Otherwise the dashes are
        // dropped.
        mUuidString = UUID.randomUUID().toString();

        if ( !prettified )
        {
            mUuidString = mUuidString.replaceAll( "-", "" );
        }
    }

    /********************************************************************************
     * This function returns the DayReport of the calendar for this Session depending
     * on the first timestamp of the longest sequence in local time.
     *
     * @return A DayReport Object.
    ********************************************************************************/
    public DayReport getDayReport()
    {
        int     midnight;
        Calendar calendar = Calendar.getInstance();

        // The day is picked from the local midnight that begins the day of the session's midpoint.
        // Callers check the result for null.
        midnight = this.firstTimestampOfLongestSequence( MyGregorianCalendar.LOCAL_TIME );

        return calendar.getDayReportForUTCTimestamp( midnight );
    }


    /*******************************************************************************
     * This function adds a new Session to all datastructures.
     *
     * @param session from cache or a new one from sensor.
    *******************************************************************************/
    private static void addSession( Session session, boolean backup )
    {
        // A null session is ignored. The sessions row is written first, and backup adds a second
        // row in unsubmitted_sessions. Each save resets the delivered time to now.
        if ( session != null )
        {
            session.save( false );
            if ( backup )
            {
                session.save( true );
            }

            // The session is attached only when a DayReport exists for its day.
            DayReport dayReport = session.getDayReport();

            if ( dayReport != null )
            {
                dayReport.addSession(session);
            }
        }
    }

    private static void addNewSessionFromSensor( Session session )
    {
        // Sessions from the sensor are always backed up.
        addSession( session, true );
    }

    /*******************************************************************************
     * computeStatistics recalculates the base, maximum and minimum temperatures
     * from the stored samples and, if none is known yet, the auto calibration
     * offset.
     *******************************************************************************/
    
    private void _computeStatistics()
    {
        // Preferences keep the offset across restarts. The static copy is loaded once and then
        // reused by every session.
        SharedPreferences sp = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();

        if ( sAutoCalibrationOffset == BTP100Types.AUTOCALIBRATION_NOT_SET )
        {
            sAutoCalibrationOffset = sp.getInt( "AUTO_CALIBRATION_OFFSET", BTP100Types.AUTOCALIBRATION_NOT_SET );
        }

        // The base is 0 when there are no samples. The minimum and maximum are converted from the
        // raw values the samples report.
        mBaseTemperature = mSamples.sampleCount() > 0 ? mHeader.degreesValueWithLowByte( mSamples.rawBase() ) : 0f;

		mMaximumTemperature = mHeader.degreesValueWithLowByte( mSamples.rawMaximum() );
		mMinimumTemperature = mHeader.degreesValueWithLowByte( mSamples.rawMinimum() );

        // Only a pass with no stored offset derives one: (36.3 - base) divided by the sensor's
        // unit, truncated toward zero. Example: base 35.8 with a unit of 0.05 gives about 10,
        // placing the calibrated base near 36.3. A quotient of 9.99 would truncate to 9. The
        // offset is stored at once, so later sessions and restarts reuse it.
        if ( sAutoCalibrationOffset == BTP100Types.AUTOCALIBRATION_NOT_SET)
        {
            sAutoCalibrationOffset = ( int ) ( ( COMMON_LOW_LINE_TEMPERATURE -     mBaseTemperature ) / DeviceSettings.HIRES_CELSIUS_UNIT[ mHeader.sensorType() ] );

            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("AUTO_CALIBRATION_OFFSET", sAutoCalibrationOffset);
            editor.apply();
        }

    }



    /*******************************************************************************
     * print is used to display session details on the screen for debugging
     *******************************************************************************/
    public void print()
    {
        String timeString;
        float temperature;

        // Produces output only at debugging level 3 or higher.
        if( OvolaneApplication.getDebuggingLevel() > 2 ) {
            mHeader.print(true);

            Logger.d("Session", "UUID                  = " + mUuidString);

            Logger.h2("Session", "Samples ");

            Logger.d("Session", "RSSI, when mDelivered  = " + mRssi);
            Logger.d("Session", "GTM-Offset            = " + mGmtOffset);
            // Lists every reading, uncalibrated, with its local time.
            for (int i = 0; i < this.numberOfReadings(); i++) {
                temperature = this.temperatureAt(i, false);
                timeString = this.newTimeAt(i);

                Logger.d("Session", String.format("(%d) %s - %6f \n", i, timeString, temperature));
            }

            Logger.h1("Session", "");
        }
    }


    /*****************************************************************************
     * Saving of a sessionData object fpr later usage.
     *****************************************************************************/
    public void save( boolean isNew )
    {
        SQLiteDatabase db = OvolaneApplication.getInstance().getWritableDatabase();
        // A session built without sample bytes has no samples and is saved with empty data.
        byte[] samples = mSamples != null ? mSamples.samples() : new byte[0];

        //Encoding of the samples to be put in SQLite
        String encData = Util.urlencode(Util.base64Encode(samples));

        // The Base64 text is URL-encoded so it can sit as the data value in the query string
        // getAsString builds. The string constructor decodes it and restores "+".
        ContentValues cv = new ContentValues();

        // Overwrites any delivered value parsed earlier with the save time. Saving twice, as
        // addSession does for backups, can give the two rows different times.
        mDelivered = MyGregorianCalendar.getInstance().currentTimeStamp( MyGregorianCalendar.UNIVERSAL_TIME );

        // These column names match the keys getAsString reads back, so renaming one breaks the
        // round trip.
        cv.put( "uuid", mUuidString );
        cv.put( "zone", mGmtOffset );
        cv.put( "delivered", mDelivered );
        cv.put( "rssi", mRssi );
        cv.put( "powered", mPowerupTime );
        cv.put( "time", mHeader.sessionHeader.utcStartTime );
        cv.put( "voltage", mHeader.voltage );
        cv.put( "firmware", mHeader.firmware.unsigned() );
        cv.put( "flags", mHeader.sessionHeader.flags.toByte() );
        cv.put( "delay", mHeader.sessionHeader.loggingDetails.toByte() );
        cv.put( "idle", mHeader.sessionHeader.sampleInterval );
        cv.put( "gap", mHeader.sessionHeader.logInterval );
        cv.put( "threshold", mHeader.sessionHeader.lowerThreshold );
        cv.put( "attempts", mHeader.sessionHeader.deliveryAttempts );
        cv.put( "min_count", mHeader.sessionHeader.minimumSampleCount );
        cv.put( "max_count", mHeader.sessionHeader.maximumSampleCount );
        cv.put( "count", mHeader.sessionHeader.sampleCount );
        cv.put( "data", encData );

        // isNew selects unsubmitted_sessions. Otherwise the row goes to sessions.
        db.insert( isNew ? "unsubmitted_sessions" : "sessions", null, cv );
    }

    public static void cacheSessions()
    {
        //Get all submitted sessions from DB
        String[] submittedSessionStrings = getSubmittedAsString();

        // Rebuilds sessions from the sessions table only and files them under their DayReports
        // without saving again. Parsing each string also updates LATEST_READ_TIME.
        for ( String sessionString : submittedSessionStrings )
        {
            Session session = new Session( sessionString );

            DayReport dayReport = session.getDayReport();

            if ( dayReport != null )
            {
                dayReport.addSession(session);
            }
        }
    }


    public static String[] getUnsubmittedAsString()
    {
        return getAsString( "unsubmitted_sessions" );
    }

    public static String[] getSubmittedAsString()
    {
        return getAsString( "sessions" );
    }

    public static String[] getAsString( String table )
    {
        // Turns each row into the query-string form that the string constructor parses.
        SQLiteDatabase db = OvolaneApplication.getInstance().getReadableDatabase();
        ArrayList<String> out = new ArrayList<String>();
        Cursor cursor = db.rawQuery( "SELECT * FROM " + table, null );
        String session;

        SharedPreferences sp = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();

        while(cursor.moveToNext())
        {
            session = "uuid=" + cursor.getString( cursor.getColumnIndex( "uuid" ) );
            session += "&zone=" + cursor.getInt( cursor.getColumnIndex( "zone" ) );
            session += "&delivered=" + cursor.getInt( cursor.getColumnIndex( "delivered" ) );
            session += "&rssi=" + cursor.getInt( cursor.getColumnIndex( "rssi" ) );
            session += "&powered=" + cursor.getInt( cursor.getColumnIndex( "powered" ) );
            session += "&time=" + cursor.getInt( cursor.getColumnIndex( "time" ) );
            session += "&voltage=" + cursor.getInt( cursor.getColumnIndex( "voltage" ) );
            session += "&firmware=" + cursor.getInt( cursor.getColumnIndex( "firmware" ) );
            session += "&flags=" + cursor.getInt( cursor.getColumnIndex( "flags" ) );
            session += "&delay=" + cursor.getInt( cursor.getColumnIndex( "delay" ) );
            session += "&idle=" + cursor.getInt( cursor.getColumnIndex( "idle" ) );
            session += "&gap=" + cursor.getInt( cursor.getColumnIndex( "gap" ) );
            session += "&threshold=" + cursor.getInt( cursor.getColumnIndex( "threshold" ) );
            session += "&attempts=" + cursor.getInt( cursor.getColumnIndex( "attempts" ) );
            session += "&min_count=" + cursor.getInt( cursor.getColumnIndex( "min_count" ) );
            session += "&max_count=" + cursor.getInt( cursor.getColumnIndex( "max_count" ) );
            session += "&count=" + cursor.getInt( cursor.getColumnIndex( "count" ) );
            // stype is not a column. Every row gets the current SENSOR_TYPE preference, or 0 if
            // unset.
            session += "&stype=" + sp.getInt( "SENSOR_TYPE", 0 );
            // The data column is stored already URL-encoded, so it is appended as is.
            session += "&data=" + cursor.getString( cursor.getColumnIndex( "data" ) );

            out.add(session);
        }

        cursor.close();

        return out.toArray(new String[out.size()]);
    }

    public static void delete( String uuid )
    {
        SQLiteDatabase db = OvolaneApplication.getInstance().getWritableDatabase();
        // Removes rows only from unsubmitted_sessions. The copy in sessions stays.
        db.delete("unsubmitted_sessions", "uuid = ?", new String[]{uuid});
    }

    public static void printDB()
    {
        SQLiteDatabase db = OvolaneApplication.getInstance().getReadableDatabase();

        // DB Rows of unsubmitted sessions
        Cursor cursor = db.rawQuery( "SELECT * FROM unsubmitted_sessions", null );
        // Logs the start time of each row in both tables, then the two row counts.
        int unsubmitted = cursor.getCount();

        cursor.moveToFirst();
        if(unsubmitted > 0) {
            do {
                Log.d("DB_UNS", cursor.getString( cursor.getColumnIndex( "time" ) ) );
            } while ( cursor.moveToNext() );
        }

        cursor.close();

        // DB Rows of submitted sessions
        cursor = db.rawQuery( "SELECT * FROM sessions", null );
        cursor.moveToFirst();

        int submitted = cursor.getCount();

        if( submitted > 0 ) {
            do {
                Log.d("DB_SUB", cursor.getString( cursor.getColumnIndex( "time" ) ) );
            } while ( cursor.moveToNext() );
        }
        cursor.close();

        Log.d("DB_COMP",
                String.format("Unsubmitted: %d Submitted: %d",
                        unsubmitted,
                        submitted)
        );
    }

    // Parcelable definition portion of class
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel out, int flags )
    {
        // The write order must match the Parcel constructor's read order.
        out.writeInt( mPowerupTime );
        out.writeValue( mHeader );
        out.writeValue( mSamples );
        out.writeInt( mDelivered );
        out.writeInt( mGmtOffset );
        out.writeString( mUuidString );
        out.writeInt( mRssi );
        out.writeFloat( mBaseTemperature );
        out.writeFloat( mMaximumTemperature );
        out.writeFloat( mMinimumTemperature );
    }
}
