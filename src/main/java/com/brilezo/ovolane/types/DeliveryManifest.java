package com.brilezo.ovolane.types;

import com.brilezo.ovolane.logging.Logger;

/**
 * Contains details about the delivered sessions.
 */
public class DeliveryManifest {
    /**
     * Fields of an 11-byte, little-endian delivery header, filled by the byte constructor.
     */
    public int voltage = 0;
    public int deliveryTime = 0; // seconds
    private int deliverySize = 0; // bytes
    public int sessionCount = 0;
    public BTP100FirmwareCode firmware;
    public int typeID;

    /**
     * A byte array which sets the first part of the ovolane delivery manifest.
     */
    public byte[] debugBytes;

    /**
     * The stored size minus the 11 header bytes, kept to 15 bits. For example a stored 0x0100
     * gives 245, and a stored value below 11 wraps to a large number instead of going negative.
     */
    public int payloadSize() {
        return (deliverySize - size()) & 0x7FFF;
    }

    /**
     * Constructor which takes in several bytes which describe the ovolane delivery details.
     *
     * @param bytes 11 or more bytes which describe the ovolane delivery details.
     */
    public DeliveryManifest(byte[] bytes) {
        // Needs at least 11 bytes, else indexing throws ArrayIndexOutOfBoundsException; the array
        // is kept as passed, not copied.
        debugBytes = bytes;
        int index = 0;

        typeID = bytes[index] & 0xFF;
        ++index;

        firmware = new BTP100FirmwareCode(bytes[index]);
        ++index;

        int lsb = bytes[index++] & 0xFF;
        int msb = bytes[index++] & 0xFF;
        voltage = (msb << 8) | lsb;

        // Bytes 4-7 are assembled from the highest address down, so byte 7 ends up most
        // significant.
        deliveryTime = bytes[index + 3] & 0xFF;
        deliveryTime <<= 8;

        deliveryTime |= bytes[index + 2] & 0xFF;
        deliveryTime <<= 8;

        deliveryTime |= bytes[index + 1] & 0xFF;
        deliveryTime <<= 8;

        deliveryTime |= bytes[index] & 0xFF;
        index += 4;

        lsb = bytes[index++] & 0xFF;
        msb = bytes[index++] & 0xFF;
        deliverySize = (msb << 8) | lsb;

        // Byte 10 is the last one read, which matches size() of 11.
        sessionCount = bytes[index] & 0xFF;
    }

    DeliveryManifest() {
    }

    /**
     * Returns the delivery manifest size.
     *
     * @return The delivery manifest size.
     */
    public static int size() {
        return 11;
    }

    public void print() {
        Logger.h2("Manifest", "OvolaneDeliveryManifest ");
        Logger.d("Manifest", "power-up time         = " + deliveryTime + " seconds");
        Logger.d("Manifest", "type ID               = " + typeID);
        Logger.d("Manifest", "battery voltage       = " + voltage);
        Logger.d("Manifest", "firmware-version      = " + firmware);
        Logger.d("Manifest", "payload-size          = " + payloadSize());
        Logger.d("Manifest", "session-count         = " + sessionCount);
        Logger.h2("Manifest", " ");
    }

}
