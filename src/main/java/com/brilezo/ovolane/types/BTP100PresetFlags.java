package com.brilezo.ovolane.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains flags which determine the presets of the peripheral.
 */
public class BTP100PresetFlags implements Parcelable {
    /**
     * A value between 0 and 3 which defines the resolution of the peripheral.
     */
    public int resolution;

    /**
     * A boolean defining if the blue LED is turned off.
     */
    public boolean blueLEDOff;

    /**
     * A boolean defining if the red LED is turned off.
     */
    public boolean redLEDOff;

    /**
     * A boolean defining if LED's will be use on the peripheral.
     */
    public boolean useLEDs;

    /**
     * A integer which takes in the release index values
     * <code>(0, 1, 2, 3)</code>.
     */
    public int releaseIndex;

    /**
     * A boolean defining if the peripheral is in debugging mode or not.
     */
    public boolean isDebugging;

    /**
     * The parcelable creator class
     */
    public static final Creator<BTP100PresetFlags> CREATOR = new Creator<BTP100PresetFlags>() {
        public BTP100PresetFlags createFromParcel(Parcel in) {
            return new BTP100PresetFlags(in);
        }

        public BTP100PresetFlags[] newArray(int size) {
            return new BTP100PresetFlags[size];
        }
    };

    /**
     * Constructor which takes in a value and does a bitwise AND on it for each of the flags.
     *
     * @param value the initial value
     */
    public BTP100PresetFlags(int value) {
        // Bits 1-0 are resolution, bit 2 is blue LED off, bit 3 is red LED off, bit 4 is use LEDs,
        // bits 6-5 are release index and bit 7 is debugging. For example 0xB6 gives resolution 2,
        // blue off, use LEDs, release 1 and debugging on.
        this.resolution = value & 0x03;
        this.blueLEDOff = (value & 0x04) == 0x04;
        this.redLEDOff = (value & 0x08) == 0x08;
        this.useLEDs = (value & 0x10) == 0x10;

        int maskedValue = value & 0x60;
        maskedValue = maskedValue >> 5;

        this.releaseIndex = maskedValue;

        this.isDebugging = (value & 0x80) == 0x80;
    }

    /**
     * Returns a new formatted byte.
     *
     * @return value as a byte.
     */
    public byte toByte() {
        byte value = 0;

        // Resolution is ORed in unmasked, so a value above 3 sets the LED flag bits as well.
        value |= resolution;

        if (blueLEDOff) {
            value |= 0x04;
        }

        if (redLEDOff) {
            value |= 0x08;
        }

        if (useLEDs) {
            value |= 0x10;
        }

        // A release index above 3 reaches bit 7, turning on the debugging bit.
        value |= (((byte) releaseIndex) << 5);

        if (isDebugging) {
            value |= 0x80;
        }

        return value;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor read order.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(resolution);
        out.writeValue(blueLEDOff);
        out.writeValue(redLEDOff);
        out.writeValue(useLEDs);
        out.writeInt(releaseIndex);
        out.writeValue(isDebugging);
    }

    public BTP100PresetFlags(Parcel in) {
        this.resolution = in.readInt();
        this.blueLEDOff = (boolean) in.readValue(null);
        this.redLEDOff = (boolean) in.readValue(null);
        this.useLEDs = (boolean) in.readValue(null);
        this.releaseIndex = in.readInt();
        this.isDebugging = (boolean) in.readValue(null);
    }
}
