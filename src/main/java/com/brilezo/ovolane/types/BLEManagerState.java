package com.brilezo.ovolane.types;

/**
 * The current state of the BLE manager.
 */
public class BLEManagerState {
    /**
     * Used for unknown actions.
     */
    public static final int CM_UNKNOWN_ACTION = 0;

    /**
     * Used for performing the reset state.
     */
    public static final int CM_RESETTING = 1;

    /**
     * Used for when the BLE manager doesn't support bluetooth LE.
     */
    public static final int CM_BLE_NOT_SUPPORTED = 2;

    /**
     * Used for when pairing with the peripheral is required.
     */
    public static final int CM_PAIRING_REQUIRED = 3;

    /**
     * Used for when the BLE manager is powered off.
     */
    public static final int CM_POWERED_OFF = 4;

    /**
     * Used for when the BLE manager is powered on.
     */
    public static final int CM_POWERED_ON = 5;
}
