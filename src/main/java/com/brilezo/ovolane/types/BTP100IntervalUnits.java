package com.brilezo.ovolane.types;

/**
 * Units of the sample and log intervals of a given BTP100 peripheral.
 */
public class BTP100IntervalUnits {
    /**
     * Value associated with being seconds.
     */
    public static final byte SECONDS = 0x00;

    /**
     * Value associated with being minutes.
     */
    public static final byte MINUTES = (byte) 0x80;
}
