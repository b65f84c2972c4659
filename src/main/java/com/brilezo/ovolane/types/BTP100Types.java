package com.brilezo.ovolane.types;

/**
 * Contains extra BTP100 related values.
 */
public class BTP100Types {
    /**
     * Value used when the autocalibration is not set.
     */
    public static final int AUTOCALIBRATION_NOT_SET = 32767;
}
