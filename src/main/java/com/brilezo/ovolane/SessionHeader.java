/*
 * Holds the 15-byte session header a device reports, either decoded from the device's bytes or
 * filled with defaults for a threshold bin, and encodes it back with toByteArray. Multi-byte
 * fields are little-endian in both directions. In sampleInterval and logInterval, bit 0x80 marks
 * the low seven bits as minutes instead of seconds; readingInterval, durationInSeconds and
 * sleepDurationInMinutes all build on that rule. Temperature helpers turn raw values into degrees
 * through the per-bin DeviceSettings tables, adding scaleOrigin to 8-bit samples. The header also
 * travels between Android components as a Parcelable, whose write and read orders must stay in
 * step.
 */
package com.brilezo.ovolane;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brilezo.ovolane.logging.Logger;
import com.brilezo.ovolane.types.BTP100LoggingDetails;
import com.brilezo.ovolane.types.BTP100PresetFlags;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SessionHeader implements Parcelable {

    /**
     * Four-byte little-endian value at bytes 0-3; print formats it as a UTC timestamp.
     */
    public int utcStartTime;
    /**
     * Bit 0x80 set means the low seven bits count minutes, clear means seconds: 0x85 is 5 minutes,
     * 0x05 is 5 seconds.
     */
    public int sampleInterval;
    /**
     * Returns the mask value 0x80 or 0, not a shifted 1/0 flag.
     */
    int intervalUnits() { return sampleInterval & 0x80; }
    /**
     * Only exactly -128, the signed byte form of 0x80, sets the minute bit; any other value clears
     * bit 7 and keeps the low seven bits.
     */
    void setIntervalUnits(int value) {
        sampleInterval = (value == -128)? sampleInterval | 0x80 : sampleInterval & 0x7f;
    }
    public int logInterval;
    int logIntervalUnits() { return logInterval & 0x80; }
    void setLogIntervalUnits(int value) {
        logInterval = (value == -128)? logInterval | 0x80 : logInterval & 0x7f;
    }
    /**
     * 16-bit value in bytes 8-9; its bits 8-11 serve as the scale origin for 8-bit sample bytes.
     */
    public int lowerThreshold;
    public int deliveryAttempts;
    public int minimumSampleCount;
    public int maximumSampleCount;
    public int sampleCount;
    public int samples;
    public int temperature;
    public BTP100PresetFlags flags;
    public BTP100LoggingDetails loggingDetails;
    /**
     * Holds a reference to the caller's array, not a copy; it is not written to the parcel, so it
     * is null after unparcelling.
     */
    private byte[] bytesFromDevice;

    /**
     * bin must be a valid index into DeviceSettings.DEFAULT_THRESHOLD; both intervals start with
     * the minute bit clear, so 2 and 3 seconds.
     */
    public SessionHeader(int bin) {
        flags = new BTP100PresetFlags(0);
        loggingDetails = new BTP100LoggingDetails(0);
        utcStartTime = 0x00000000;
        sampleInterval = 2;
        logInterval = 3;
        lowerThreshold = DeviceSettings.DEFAULT_THRESHOLD[bin];
        minimumSampleCount = 1;
        maximumSampleCount = 255;
        deliveryAttempts = 1;
        sampleCount = 0;
        samples = 0;
        temperature = 0;
    }

    /**
     * The array needs at least 15 bytes or indexing throws; bytes 13 and 14 are read both as
     * single counts and, combined little-endian, as temperature.
     */
    public SessionHeader(byte[] sessionHeaderBytes){
        Log.d("SesseionHeader", "Header ======================================");
        Util.writeBytesAsHexadecimal(sessionHeaderBytes);
        Log.d("SesseionHeader", "Header ======================================");
        bytesFromDevice = sessionHeaderBytes;

        // Each byte is masked with 0xFF so a negative signed byte cannot smear ones into higher
        // bits; bytes {0x10,0,0,0x80} give 0x80000010, a negative int.
        utcStartTime = (sessionHeaderBytes[3] & 0xFF) << 24 |
                        (sessionHeaderBytes[2] & 0xFF) << 16 |
                        (sessionHeaderBytes[1] & 0xFF) << 8 |
                        (sessionHeaderBytes[0] & 0xFF);
        flags = new BTP100PresetFlags(sessionHeaderBytes[4] & 0xFF);
        loggingDetails = new BTP100LoggingDetails(sessionHeaderBytes[5] & 0xFF);
        sampleInterval = sessionHeaderBytes[6] & 0xFF;
        logInterval = sessionHeaderBytes[7] & 0xFF;
        // Bytes 8=0x34 and 9=0x12 give 0x1234.
        lowerThreshold = (sessionHeaderBytes[9] & 0xFF) << 8 | sessionHeaderBytes[8] & 0xFF;
        deliveryAttempts = sessionHeaderBytes[10] & 0xFF;
        minimumSampleCount = sessionHeaderBytes[11] & 0xFF;
        maximumSampleCount = sessionHeaderBytes[12] & 0xFF;
        sampleCount = sessionHeaderBytes[13] & 0xFF;
        samples = sessionHeaderBytes[14] & 0xFF;
        temperature = sessionHeaderBytes[13] & 0xFF | (sessionHeaderBytes[14] & 0xFF) << 8;

    }

    /**
     * Writes the same layout the byte-array constructor reads; ints are cut to their low byte
     * (threshold to its low 16 bits), and bytes 13-14 are written as zero.
     */
    public byte[] toByteArray() {
        byte[] bytes = new byte[15];
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian, as the byte-array constructor decodes it.
        buffer.putInt(utcStartTime);
        // Copies the four encoded bytes out of the buffer's backing array into positions 0-3.
        System.arraycopy(buffer.array(), 0, bytes, 0, 4);
        bytes[4] = flags.toByte();
        bytes[5] = loggingDetails.toByte();
        bytes[6] = (byte)sampleInterval;
        bytes[7] = (byte)logInterval;
        int threshold = lowerThreshold;
        bytes[8] = (byte)(threshold & 0xFF);
        bytes[9] = (byte)((threshold >> 8) & 0xFF);
        bytes[10] = (byte)(deliveryAttempts & 0xFF);
        bytes[11] = (byte)(minimumSampleCount & 0xFF);
        bytes[12] = (byte)(maximumSampleCount & 0xFF);
        bytes[13] = 0;
        bytes[14] = 0;
        return bytes;
    }

    /**
     * Adds a start delay of (loggingDetails.start + 1) sample intervals, scaled by ONE_MINUTE when
     * sampleInterval's minute bit is set, to the logged duration, then integer division truncates
     * to whole minutes; start 2 with sampleInterval 0x05 adds 3 * 5 = 15 seconds.
     */
    public int sleepDurationInMinutes() {
        int sleepDurationInSeconds = durationInSeconds();
        int startLoggingDelay = (loggingDetails.start + 1) * (sampleInterval & 0x7f) * ((sampleInterval & 0x80) != 0 ? MyGregorianCalendar.ONE_MINUTE : 1);
        return (sleepDurationInSeconds + startLoggingDelay)/MyGregorianCalendar.ONE_MINUTE ;
    }

    /**
     * The h1 banner depends on debugging level 2 or above, but the Logger.d calls are made at any
     * level; isSampling picks between the latest sample byte and the stored temperature.
     */
    public void print(boolean isSampling) {
        if (OvolaneApplication.getDebuggingLevel() >= 2) Logger.h1("SessionHeader", "SessionHeader ");

        { // print header of session
            int startTime = this.utcStartTime;
            Logger.d("SessionHeader", String.format("local start time      = %s \n",
                    MyGregorianCalendar
                            .getInstance()
                            .formattedLocalTimeStringWithUTCTimestamp(
                                    startTime,
                                    "yyyy-MM-dd HH:mm:ss")));
            Logger.d("SessionHeader", String.format("power-up time         = %d seconds \n", startTime));
            // releaseIndex must index DeviceSettings.releaseIndexName or this line throws.
            Logger.d("SessionHeader", String.format("release-index         = %X -> '%s'\n", flags.releaseIndex, DeviceSettings.releaseIndexName[flags.releaseIndex]));
            Logger.d("SessionHeader", String.format("is-debugging          = %s \n", flags.isDebugging ? "YES" : "NO"));
            Logger.d("SessionHeader", String.format("LEDs controlled by    = %s \n", flags.useLEDs ? "SENSOR" : "CLIENT"));
            Logger.d("SessionHeader", String.format("red-LED               = %s \n", flags.redLEDOff ? "OFF" : "ON"));
            Logger.d("SessionHeader", String.format("blue-LED              = %s \n", flags.blueLEDOff ? "OFF" : "ON"));
            Logger.d("SessionHeader", String.format("delivery is pending   = %s \n", loggingDetails.pendingDelivery ? "YES" : "NO"));
            Logger.d("SessionHeader", String.format("is-logging            = %s \n", loggingDetails.isLogging ? "YES" : "NO"));
            Logger.d("SessionHeader", String.format("logging-delay (start) = %d samples\n", loggingDetails.start + 1));
            Logger.d("SessionHeader", String.format("logging-delay (stop)  = %d samples\n", loggingDetails.stop + 1));
            // The masked test is true only when the minute bit is set; in the seconds branch that
            // bit is clear, so the whole value is the count.
            if ((sampleInterval & 0x80) > 0)
                Logger.d("SessionHeader", String.format("sample-interval       = %d minutes\n", sampleInterval & 0x7f));
            else
                Logger.d("SessionHeader", String.format("sample-interval       = %d seconds\n", sampleInterval));
            if ((logInterval & 0x80) > 0)
                Logger.d("SessionHeader", String.format("log-interval          = %d minutes\n", logInterval & 0x7f));
            else
                Logger.d("SessionHeader", String.format("log-interval          = %d seconds\n", logInterval));
            Logger.d("SessionHeader", String.format("minimum sample count  = %d\n", minimumSampleCount));
            Logger.d("SessionHeader", String.format("maximum sample count  = %d\n", maximumSampleCount));
            Logger.d("SessionHeader", String.format("max delivery attempts = %d\n", deliveryAttempts));
            // Index 0 means 11 bits, and each step halves the degree size from
            // degreesValueForCurrentResolution.
            Logger.d("SessionHeader", String.format("resolution-index      = %d -> %d-bit -> %.5f °C\n", flags.resolution, flags.resolution + 11, degreesValueForCurrentResolution(0)));
            // Converts using the bin-1 entries of the DeviceSettings tables.
            float value = degreesValueForCurrentTemperature(isSampling,1);
            if (isSampling || loggingDetails.isLogging) {
                Logger.d("SessionHeader", String.format("samples-count         = %d\n", sampleCount));
                // The hex figure is scaleOrigin() + samples, the same sum degreesValueWithLowByte
                // turns into degrees.
                Logger.d("SessionHeader", String.format("current sample        = %d %.3f °C [0x%x]\n", this.temperature, value, scaleOrigin() + samples));
            } else {
                Logger.d("SessionHeader", String.format("temperature           = %.2f °C\n", value));
            }
            Logger.h1("SessionHeader", "");
        }
    }

    /**
     * Keeps bits 8-11 of the threshold: 0x0A37 gives 0x0A00 (2560), which offsets an 8-bit sample
     * onto the threshold's scale.
     */
    int scaleOrigin() { return (lowerThreshold & 0x00000f00); }

    int readingInterval() {
        // With the minutes bit set the count is turned into seconds; a seconds interval is taken
        // as it is.
        int units = ((logInterval & 0x80) > 0) ? (logInterval & 0x7f) : logInterval;
        return ((logInterval & 0x80) > 0) ? units * MyGregorianCalendar.ONE_MINUTE : units;
    }
    /**
     * Reading interval in seconds times sampleCount; logInterval 0x82 with 10 samples gives 20 *
     * ONE_MINUTE.
     */
    int durationInSeconds() {
        return (readingInterval() * sampleCount);
    }
    void printOffset(){}

    /**
     * Linear map: (lowByte + scaleOrigin()) * LORES_CELSIUS_UNIT[bin] - LOWEST_TEMPERATURE[bin].
     */
    float degreesValueWithLowByte(float lowByte, int bin) {
        return (((lowByte + scaleOrigin()) * DeviceSettings.LORES_CELSIUS_UNIT[bin]) - DeviceSettings.LOWEST_TEMPERATURE[bin]);
    }

    /**
     * Same linear map applied to the full 16-bit threshold, with no origin added.
     */
    float degreesValueForLowerThreshold(int bin){
        return (lowerThreshold * DeviceSettings.LORES_CELSIUS_UNIT[bin]) - DeviceSettings.LOWEST_TEMPERATURE[bin];
    }

    /**
     * Base step LOWEST_RES_CELSIUS_UNIT[unit] divided by 2^resolution, so resolution 2 gives a
     * quarter of the base step.
     */
    float degreesValueForCurrentResolution(int unit) {
        return (float)(DeviceSettings.LOWEST_RES_CELSIUS_UNIT[unit] / Math.pow(2.0, flags.resolution));
    }

    /**
     * While sampling or logging, the latest sample byte is converted; otherwise the stored
     * temperature is used, and a zero or negative value returns 0.0 instead of going through the
     * formula.
     */
    float degreesValueForCurrentTemperature(boolean isSampling,int bin) {
        float c = 0.0f;
        if (isSampling || loggingDetails.isLogging) {
            c = degreesValueWithLowByte(samples, bin);
        } else {
            int t = this.temperature;
            if (t > 0) c = (t * DeviceSettings.LORES_CELSIUS_UNIT[bin]) - DeviceSettings.LOWEST_TEMPERATURE[bin];
            else c = 0.0f;
        }
        return c;
    }

    /**
     * Only the two LED flags change; every other field keeps its value.
     */
    void clear() {
        flags.redLEDOff = true;
        flags.blueLEDOff = true;
    }

    boolean initFromParameterString(String paramString) {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor exactly; flags and loggingDetails go through
     * writeValue, so their types must be ones Parcel can write that way.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(utcStartTime);
        out.writeValue(flags);
        out.writeValue(loggingDetails);
        out.writeInt(sampleInterval);
        out.writeInt(logInterval);
        out.writeInt(lowerThreshold);
        out.writeInt(deliveryAttempts);
        out.writeInt(minimumSampleCount);
        out.writeInt(maximumSampleCount);
        out.writeInt(sampleCount);
        out.writeInt(samples);
        out.writeInt(temperature);
    }

    public static final Parcelable.Creator<SessionHeader> CREATOR
            = new Parcelable.Creator<SessionHeader>() {

        public SessionHeader createFromParcel(Parcel in) {
            return new SessionHeader(in);
        }

        public SessionHeader[] newArray(int size) {
            return new SessionHeader[size];
        }
    };

    /**
     * Reads each field in the order writeToParcel wrote it; any mismatch shifts every later value.
     */
    public SessionHeader(Parcel in) {
        utcStartTime = in.readInt();
        flags = (BTP100PresetFlags)in.readValue(null);
        loggingDetails = (BTP100LoggingDetails)in.readValue(null);
        sampleInterval = in.readInt();
        logInterval = in.readInt();
        lowerThreshold = in.readInt();
        deliveryAttempts = in.readInt();
        minimumSampleCount = in.readInt();
        maximumSampleCount = in.readInt();
        sampleCount = in.readInt();
        samples = in.readInt();
        temperature = in.readInt();
    }
}
