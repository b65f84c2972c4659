/*
 * DeviceSettings holds one sensor's settings record: a type ID, a firmware code, a battery
 * voltage, a session header and a command byte. The record moves between three forms: a fixed
 * 20-byte layout (byte-array constructor and toByteArray), a query-style parameter string
 * (parameterString and initFromParamterString), and an Android Parcel. Most reads and conversions
 * pass through to SessionHeader, with sensorType() supplied as the index into the per-type scaling
 * tables. The debug dump in print only runs when the application debugging level is above 2.
 */
package com.brilezo.ovolane;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brilezo.ovolane.logging.Logger;
import com.brilezo.ovolane.types.BTP100FirmwareCode;
import com.brilezo.ovolane.types.BTP100LoggingDetails;
import com.brilezo.ovolane.types.BTP100PresetFlags;

import java.util.Arrays;
import java.util.Locale;

@SuppressWarnings("EmptyMethod")
public class DeviceSettings implements Parcelable {
    /**
     * The placeholder order must match the argument order in parameterString, and
     * initFromParamterString reads these same keys back. There is no "cmd" key here, so a string
     * written by parameterString always reads back with command 0.
     */
    static String settingsParametersFormat = "time=%d&voltage=%d&firmware=%d&flags=%d&delay=%d&idle=%d&gap=%d&threshold=%d&attempts=%d&min_count=%d&max_count=%d&count=%d&stype=%d";
    /**
     * print indexes this with releaseIndex, so a release index outside 0..2 throws
     * ArrayIndexOutOfBoundsException.
     */
    static String[] releaseIndexName={"UNTOUCHED","REGISTERED","RELEASED"};
    /**
     * These per-type tables are indexed by sensorType(). Each has three entries, so only sensor
     * types 0 to 2 can be looked up.
     */
    static final float[] HIRES_CELSIUS_UNIT    = {0.0f,0.0078125f,0.0026812744f};
    static final float[] LORES_CELSIUS_UNIT    = {0.0f,0.03125f,0.021450195f};
    static final float[] LOWEST_RES_CELSIUS_UNIT = {0.0f,0.25f,0.08580078f};

    /**
     * print subtracts this offset after multiplying a raw threshold by the per-type unit.
     */
    static final float[] LOWEST_TEMPERATURE={0.0f,0.0f,46.85f};

    static final int[] LOWEST_THRESHOLD={0,1024,3841};
    static final int[] HIGHEST_THRESHOLD={0,1278,4094};

    public static final int[] DEFAULT_THRESHOLD = {0,1104,3841};

    /**
     * Only the low nibble is used as the sensor type; see sensorType().
     */
    public int typeID;
    public BTP100FirmwareCode firmware;
    public int voltage;
    public SessionHeader sessionHeader;

    /**
     * Stored in byte 19 of the 20-byte layout.
     */
    public int command;

    /**
     * typeID and command keep Java's default of 0.
     */
    public DeviceSettings() {
        sessionHeader = new SessionHeader(0);
        firmware = new BTP100FirmwareCode((byte) 0);
        voltage = 0;
    }
    /**
     * Layout: byte 0 type, byte 1 firmware, bytes 2-3 voltage low byte first, bytes 4-18 session
     * header, byte 19 command. The array needs at least 20 bytes or indexing throws.
     */
    public DeviceSettings(byte[] bytes) {
        typeID  = bytes[0] & 0xff;
        firmware = new BTP100FirmwareCode(bytes[1]);
        // The & 0xff masks stop sign extension. For example, bytes 0x34 and 0x0C give 0x0C34 =
        // 3124.
        voltage = (bytes[2] & 0xff) | ((bytes[3] & 0xff) << 8);
        command = bytes[19] & 0xff;
        // The end index is exclusive, so the header gets exactly 15 bytes (4..18).
        byte[] slice = Arrays.copyOfRange(bytes, 4, 19);
        sessionHeader = new SessionHeader(slice);
    }
    /**
     * This is the inverse of the byte-array constructor. Voltage is cut to 16 bits, and typeID and
     * command to 8 bits each.
     */
    public byte[] toByteArray() {
        byte[] bytes = new byte[20];
        bytes[0] = (byte)typeID;
        bytes[1] = firmware.firmwareCode;
        bytes[3] = (byte)((voltage>>8) & 0xff);
        bytes[2] = (byte)(voltage & 0xff);
        byte[] data = sessionHeader.toByteArray();
        // The header bytes must fit before index 20. The command is written after this copy, so
        // byte 19 always ends up holding the command.
        System.arraycopy(data, 0, bytes, 4, data.length);
        bytes[19] = (byte)command;
        return bytes;
    }

    int intervalUnits() {return sessionHeader.intervalUnits(); }
    void setIntervalUnits(int value) { sessionHeader.setIntervalUnits(value); }
    int logIntervalUnits() { return sessionHeader.logIntervalUnits(); }
    void setLogIntervalUnits(int value) { sessionHeader.setLogIntervalUnits(value); }

    int battery() { return voltage;}
    BTP100FirmwareCode firmwareCode() { return firmware;}


    /**
     * countSamples decides whether utcStartTime is shown as a local date-time or as power-up
     * seconds. It also decides whether sample data or the live temperature and command are logged.
     */
    public void print(boolean countSamples) {
        if(OvolaneApplication.getDebuggingLevel()<=2) return;

        Logger.h2("Settings", "OvolaneDeviceSettings ");
        Logger.d("Settings", String.format("sensor type-ID        = [0x%x]\n", typeID));
        Logger.d("Settings", String.format("firmware-version      = %d\n", firmware.unsigned()));
        if(countSamples) {
            Logger.d("Settings", String.format("local start time      = %s\n", MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(sessionHeader.utcStartTime, "yyyy-MM-dd HH:mm:ss")));
        } else {
            Logger.d("Settings", String.format("power-up time         = %d seconds\n", sessionHeader.utcStartTime));
        }

        Logger.d("Settings", String.format("battery-level         = %d \n", voltage));
        Logger.d("Settings", String.format("release-index         = %X -> '%s'\n", sessionHeader.flags.releaseIndex, releaseIndexName[sessionHeader.flags.releaseIndex]));
        Logger.d("Settings", String.format("is-debugging          = %s \n", sessionHeader.flags.isDebugging? "YES":"NO"));
        Logger.d("Settings", String.format("LEDs controlled by    = %s \n", sessionHeader.flags.useLEDs? "SENSOR":"CLIENT"));
        Logger.d("Settings", String.format("red-LED               = %s \n", sessionHeader.flags.redLEDOff? "OFF":"ON"));
        Logger.d("Settings", String.format("blue-LED              = %s \n", sessionHeader.flags.blueLEDOff? "OFF":"ON"));
        Logger.d("Settings", String.format("delivery is pending   = %s \n", sessionHeader.loggingDetails.pendingDelivery? "YES":"NO"));
        Logger.d("Settings", String.format("is-logging            = %s \n", sessionHeader.loggingDetails.isLogging? "YES":"NO"));
        Logger.d("Settings", String.format("logging-delay (start) = %d samples\n", sessionHeader.loggingDetails.start +1));
        Logger.d("Settings", String.format("logging-delay (stop)  = %d samples\n", sessionHeader.loggingDetails.stop +1));
        // Bit 7 set means the low 7 bits count minutes, otherwise the value counts seconds. For
        // example, 0x85 means 5 minutes and 0x05 means 5 seconds.
        if ((sessionHeader.sampleInterval & 0x80) > 0) {
            Logger.d("Settings", String.format("sample-interval       = %d minutes\n", sessionHeader.sampleInterval & 0x7f));
        } else {
            Logger.d("Settings", String.format("sample-interval       = %d seconds\n", sessionHeader.sampleInterval));
        }
        if ((sessionHeader.logInterval & 0x80) > 0) {
            Logger.d("Settings", String.format("log-interval          = %d minutes\n", sessionHeader.logInterval & 0x7f));
        } else {
            Logger.d("Settings", String.format("log-interval          = %d seconds\n", sessionHeader.logInterval));
        }
        // The raw threshold is multiplied by the low-resolution unit, then the offset is
        // subtracted. For type 1 with the default 1104: 1104 × 0.03125 − 0 = 34.5 °C.
        Logger.d("Settings", String.format("lower-threshold       = %.3f °C [0x%x]\n", sessionHeader.lowerThreshold * LORES_CELSIUS_UNIT[sensorType()] - LOWEST_TEMPERATURE[sensorType()], sessionHeader.lowerThreshold));
        Logger.d("Settings", String.format("minimum sample count  = %d\n", sessionHeader.minimumSampleCount));
        Logger.d("Settings", String.format("maximum sample count  = %d\n", sessionHeader.maximumSampleCount));
        Logger.d("Settings", String.format("max delivery attempts = %d\n", sessionHeader.deliveryAttempts));
        // The logged bit depth is the resolution index plus 11, so index 1 is shown as 12-bit.
        Logger.d("Settings", String.format("resolution-index      = %d -> %d-bit -> %.5f °C\n", sessionHeader.flags.resolution, 11+sessionHeader.flags.resolution, sessionHeader.degreesValueForCurrentResolution(sensorType())));
        float temp = sessionHeader.degreesValueForCurrentTemperature(countSamples,sensorType());
        if(countSamples || sessionHeader.loggingDetails.isLogging) {
            Logger.d("Settings", String.format("samples-count         = %d\n", sessionHeader.sampleCount));
            // The raw value printed is the scale origin plus the stored samples field.
            Logger.d("Settings", String.format("current sample        = %.3f °C [0x%x]\n", temp, sessionHeader.scaleOrigin() + sessionHeader.samples));
        } else {
            Logger.d("Settings", String.format("temperature           = %.2f °C\n", temp));
            Logger.d("Settings", String.format("command               = 0x%02X\n", command));
        }

    }
    void printOffsets() {
    }

    int scaleOrigin() {return sessionHeader.scaleOrigin(); }

    int readingInterval() {
        return sessionHeader.readingInterval();
    }
    /**
     * For example, 360 samples at a 10-second reading interval give 3600 seconds.
     */
    int durationInSeconds() { return (readingInterval()*sessionHeader.sampleCount); }

    /**
     * The time of sample idx is the start plus idx whole intervals. For example, start 1000,
     * interval 60 and idx 3 give 1180.
     */
    int utcTimeAt(int idx) { return sessionHeader.utcStartTime +(idx*readingInterval()); }

    float degreesValueWithLowByte(float degrees) { return sessionHeader.degreesValueWithLowByte(degrees,sensorType()); }
    float degreesValueForLowerThreshold() { return sessionHeader.degreesValueForLowerThreshold(sensorType()); }
    float degreesValueForCurrentTemperature(boolean offline) { return sessionHeader.degreesValueForCurrentTemperature(offline,sensorType()); }
    float degreesValueForCurrentResolution() { return sessionHeader.degreesValueForCurrentResolution(sensorType()); }

    int releaseIndex() { return sessionHeader.flags.releaseIndex; }

    /**
     * For example, typeID 0x21 gives type 1. Types above 2 fall outside the three-entry tables.
     */
    public int sensorType() {return typeID & 0x0f; }

    /**
     * The flags and logging details are packed into bytes under "flags" and "delay", and the two
     * intervals go out raw under "idle" and "gap".
     */
    String parameterString() {
        return String.format(
                Locale.getDefault(),
                settingsParametersFormat,
                sessionHeader.utcStartTime, voltage, firmware.unsigned(), sessionHeader.flags.toByte(),
                sessionHeader.loggingDetails.toByte(), sessionHeader.sampleInterval, sessionHeader.logInterval, sessionHeader.lowerThreshold, sessionHeader.deliveryAttempts, sessionHeader.minimumSampleCount, sessionHeader.maximumSampleCount, sessionHeader.sampleCount, sensorType()
        );
    }

    /**
     * The "?" prefix makes Uri parse the whole string as a query. Only cmd and stype may be
     * missing (they default to 0). Any other missing key hands null to parseInt, which throws
     * NumberFormatException. The header is updated in place, so it must already exist. If no
     * exception is thrown, the method returns true.
     */
    public boolean initFromParamterString(String paramString) {
        Uri uri=Uri.parse("?"+paramString);
        String value = "0";
        command=0;
        typeID=0;

        value=uri.getQueryParameter("cmd"); if(value==null || value.length()<=0) value="0"; command=Integer.parseInt(value);

        /* SET SENSOR TYPE ID */
        value=uri.getQueryParameter("stype"); if(value==null || value.length()<=0) value="0"; typeID=Integer.parseInt(value);

        voltage=Integer.parseInt(uri.getQueryParameter("voltage"));
        // The cast keeps only the low 8 bits of the parsed value.
        firmware=new BTP100FirmwareCode((byte)Integer.parseInt(uri.getQueryParameter("firmware")));

        sessionHeader.utcStartTime=Integer.parseInt(uri.getQueryParameter("time"));
        sessionHeader.flags=new BTP100PresetFlags((Integer.parseInt(uri.getQueryParameter("flags"))));
        sessionHeader.loggingDetails=new BTP100LoggingDetails((Integer.parseInt(uri.getQueryParameter("delay"))));
        sessionHeader.sampleInterval=Integer.parseInt(uri.getQueryParameter("idle"));
        sessionHeader.logInterval=Integer.parseInt(uri.getQueryParameter("gap"));
        sessionHeader.lowerThreshold=Integer.parseInt(uri.getQueryParameter("threshold"));

        sessionHeader.deliveryAttempts =Integer.parseInt(uri.getQueryParameter("attempts"));
        sessionHeader.minimumSampleCount=Integer.parseInt(uri.getQueryParameter("min_count"));
        sessionHeader.maximumSampleCount=Integer.parseInt(uri.getQueryParameter("max_count"));
        sessionHeader.sampleCount=Integer.parseInt(uri.getQueryParameter("count"));

        return true;
    }

    public static String urlParameterFormat() {return settingsParametersFormat;}


    /**
     * The firmware code is left as it is.
     */
    void clear() {
        sessionHeader.clear();
        voltage =0;
        typeID=0;
        command=0;
    }

    public int describeContents() {return 0;}

    /**
     * Save the state of the settings to the Parcel
     */
    public void writeToParcel(Parcel p,int flags) {
        // The write order must match the read order in the Parcel constructor. writeValue needs
        // firmware and sessionHeader to be of types Parcel can write.
        p.writeInt(typeID);
        p.writeValue(firmware);
        p.writeInt(voltage);
        p.writeValue(sessionHeader);
        p.writeInt(command);
    }

    /**
     * Android requires this static field to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<DeviceSettings> CREATOR = new Parcelable.Creator<DeviceSettings>() {
        public DeviceSettings createFromParcel(Parcel p) {
            return new DeviceSettings(p);
        }
        public DeviceSettings[] newArray(int i) {
            return new DeviceSettings[i];
        }
    };
    /**
     * Fields are read back in the order writeToParcel wrote them. readValue(null) uses the default
     * class loader.
     */
    public DeviceSettings(Parcel p) {
        typeID=p.readInt();
        firmware=(BTP100FirmwareCode) p.readValue(null);
        voltage=p.readInt();
        sessionHeader=(SessionHeader)p.readValue(null);
        command=p.readInt();
    }
}
