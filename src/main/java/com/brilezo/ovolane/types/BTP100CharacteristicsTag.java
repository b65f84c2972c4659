package com.brilezo.ovolane.types;

/**
 * Tags of the supported BTP100 characteristics.
 */
public class BTP100CharacteristicsTag {
    /**
     * Associated with the device id characteristic.
     */
    public static final int DEVICE_ID_TAG = 0;

    /**
     * Associated with the settings characteristic.
     */
    public static final int BTP_SETTINGS_TAG = 1;

    /**
     * Associated with the control with response characteristic.
     */
    public static final int BTP_CONTROL_WITH_RESPONSE_TAG = 2;

    /**
     * Associated with the control without response characteristic.
     */
    public static final int BTP_CONTROL_WITHOUT_RESPONSE_TAG = 3;

    /**
     * Associated with the OTA data with response characteristic.
     */
    public static final int BTP_OTA_DATA_WITH_RESPONSE_TAG = 4;

    /**
     * Associated with the OTA data without response characteristic.
     */
    public static final int BTP_OTA_DATA_WITHOUT_RESPONSE_TAG = 5;

    /**
     * Associated with the passkey characteristic.
     */
    public static final int BTP_PASSKEY_TAG = 6;

    /**
     * Associated with the session characteristic.
     */
    public static final int SESSION_TAG = 7;

    /**
     * Used for characteristics that didn't exist.
     */
    public static final int BTP_UNKNOWN_CHARACTERISTIC_TAG = 0xFF;
}
