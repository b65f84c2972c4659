package com.brilezo.ovolane.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains flags which describe the logging state of the peripheral.
 */
public class BTP100LoggingDetails implements Parcelable {
    /**
     * A boolean defining if logging is enable or disable for the BTP100.
     */
    public boolean isLogging;

    /**
     * A boolean defining if the pending data needs to be delivered or not.
     */
    public boolean pendingDelivery;

    /**
     * A integer which takes in the stop index and values.
     */
    public int stop;

    /**
     * A integer which takes in the start index and values.
     */
    public int start;

    /**
     * The parcelable creator class
     */
    public static final Creator<BTP100LoggingDetails> CREATOR = new Creator<BTP100LoggingDetails>() {
        public BTP100LoggingDetails createFromParcel(Parcel in) {
            return new BTP100LoggingDetails(in);
        }

        public BTP100LoggingDetails[] newArray(int size) {
            return new BTP100LoggingDetails[size];
        }
    };

    /**
     * Constructor which takes in a value and does a bitwise AND on it for each of the flags.
     *
     * @param value the initial value
     */
    public BTP100LoggingDetails(int value) {
        // Bit 0 is logging and bit 1 is pending delivery, stop is bits 4-2 and start is bits 7-5.
        // For example 0xA5 gives logging on, no pending delivery, stop 1 and start 5.
        this.isLogging = (value & 0x01) == 0x01;
        this.pendingDelivery = (value & 0x02) == 0x02;
        int maskedValue = value & 0x1c;
        maskedValue = maskedValue >> 2;
        this.stop = maskedValue;
        maskedValue = value & 0xe0;
        maskedValue = maskedValue >> 5;
        this.start = maskedValue;
    }

    /**
     * Returns a new formatted byte.
     *
     * @return value as a byte.
     */
    public byte toByte() {
        byte value = 0;

        if (isLogging) {
            value |= 0x01;
        }

        if (pendingDelivery) {
            value |= 0x02;
        }

        // Stop and start are not masked, so stop above 7 spills into the start bits and start
        // above 7 is lost off the top of the byte.
        value |= (((byte) stop) << 2);
        value |= (((byte) start) << 5);

        return value;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are boxed via writeValue and read back with readValue; the order must match the
     * Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(isLogging);
        out.writeValue(pendingDelivery);
        out.writeInt(stop);
        out.writeInt(start);
    }

    public BTP100LoggingDetails(Parcel in) {
        // Unboxing the result of readValue needs the Boolean written by writeToParcel at this same
        // position.
        this.isLogging = (boolean) in.readValue(null);
        this.pendingDelivery = (boolean) in.readValue(null);
        this.stop = in.readInt();
        this.start = in.readInt();
    }
}
