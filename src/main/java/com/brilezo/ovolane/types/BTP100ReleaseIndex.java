package com.brilezo.ovolane.types;

/**
 * Release index used for defining the release status of a given BTP100 peripheral.
 */
public class BTP100ReleaseIndex {
    /**
     * Indicates the associated BTP100 release status is untouched.
     */
    public static byte UNTOUCHED = 0x00;

    /**
     * Indicates the associated BTP100 release status is registered.
     */
    public static byte REGISTERED = 0x01;

    /**
     * Indicates the associated BTP100 release status is released.
     */
    public static byte RELEASED = 0x02;
}
