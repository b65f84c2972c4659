/*
 * Wraps one firmware byte and decodes it into version, revision and patch level. Values can be
 * compared as unsigned bytes, printed as text, and passed through a Parcel. init is the only place
 * that splits the byte, and both the byte constructor and copy go through it.
 */
package com.brilezo.ovolane.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes a firmware code typically used for defining the version of the peripheral.
 */
public class BTP100FirmwareCode implements Parcelable {
    /**
     * The parcelable creator class
     */
    public static final Creator<BTP100FirmwareCode> CREATOR = new Creator<BTP100FirmwareCode>() {
        public BTP100FirmwareCode createFromParcel(Parcel in) {
            return new BTP100FirmwareCode(in);
        }

        public BTP100FirmwareCode[] newArray(int size) {
            return new BTP100FirmwareCode[size];
        }
    };
    int version;
    int revision;
    int patchLevel;

    /**
     * The code of the firmware.
     */
    public byte firmwareCode;

    /**
     * Constructor which takes in an firmware code value.
     *
     * @param value The firmware code value.
     */
    public BTP100FirmwareCode(byte value) {
        init(value);
    }

    void init(byte value) {
        // The bit fields are version in bits 7-6, revision in bits 5-3 and patch in bits 2-0. For
        // example, 0x5A gives (0x40>>6)=1, (0x18>>3)=3 and 0x5A&7=2, which prints as "1.3.2".
        // Masking first removes the sign extension of a negative byte.
        version = (value & 0xc0) >> 6;
        int revisionPatchLevel = value & 0x38;
        revisionPatchLevel = revisionPatchLevel >> 3;

        revision = revisionPatchLevel;
        patchLevel = value & 0x07;
        firmwareCode = value;
    }

    boolean isEqual(BTP100FirmwareCode other) {
        return this.firmwareCode == other.firmwareCode;
    }

    boolean isNotEqual(BTP100FirmwareCode other) {
        return this.firmwareCode != other.firmwareCode;
    }

    void copy(BTP100FirmwareCode other) {
        init(other.firmwareCode);
    }

    /**
     * Masking with 0xff compares the bytes as unsigned numbers, so 0x80 counts as greater than
     * 0x7F. Because the fields are packed from high bits to low, this order matches comparing
     * version, then revision, then patch.
     */
    boolean greaterThen(BTP100FirmwareCode other) {
        return (this.firmwareCode & 0xff) > (other.firmwareCode & 0xff);
    }

    boolean lessThen(BTP100FirmwareCode other) {
        return (this.firmwareCode & 0xff) < (other.firmwareCode & 0xff);
    }

    boolean lessOrEqual(BTP100FirmwareCode other) {
        return (this.firmwareCode & 0xff) <= (other.firmwareCode & 0xff);
    }

    /**
     * The text is built from the decoded fields, not from firmwareCode, so after clear() it reads
     * "0.0.0".
     */
    public String toString() {
        String text = "";

        text += version;
        text += ".";
        text += revision;
        text += ".";
        text += patchLevel;

        return text;
    }

    boolean toBoolean() {
        return (this.firmwareCode != 0);
    }

    /**
     * Returns the unsigned integer form of the firmware code.
     * See, {@link #firmwareCode}
     */
    public int unsigned() {
        int unsigned = this.firmwareCode;
        unsigned &= 0xff;

        if (unsigned < 0) {
            unsigned = 0xff;
        }
        return unsigned;
    }

    void clear() {
        this.version = 0;
        this.revision = 0;
        this.patchLevel = 0;
        this.firmwareCode = 0;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The decoded fields are written next to the raw byte, and the Parcel constructor must read
     * them back in this exact order.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(version);
        out.writeInt(revision);
        out.writeInt(patchLevel);
        out.writeByte(firmwareCode);
    }

    public BTP100FirmwareCode(Parcel in) {
        version = in.readInt();
        revision = in.readInt();
        patchLevel = in.readInt();
        firmwareCode = in.readByte();
    }
}
