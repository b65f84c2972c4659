package com.brilezo.ovolane.types;

/**
 * Controller commands that are sent to the peripheral's (BTP100's) control characteristics.
 */
public class BTP100ControlCommands {
    /**
     * No request command used for setting no request.
     */
    public static int CMD_NO_REQUEST = 0xf0;

    /**
     * Provide identity command used for identifying the BLE device.
     */
    public static byte CMD_PROVIDE_IDENTITY = (byte) 0x40;

    /**
     * Used to supply the current set of BTP100 settings.
     */
    public static byte CMD_SUPPLY_CURRENT_SETTINGS = (byte) 0x20;

    /**
     * Applies the new settings on the peripheral.
     */
    public static byte CMD_APPLY_NEW_SETTINGS = (byte) 0x30;

    /**
     * Restores the identity of the peripheral.
     */
    public static byte CMD_RESTORE_IDENTITY = (byte) 0x50;

    /**
     * Set the peripheral to not disconnect.
     */
    public static byte CMD_DONT_DISCONNECT = (byte) 0x10;

    /**
     * Disconnect peripheral command.
     */
    public static int CMD_DISCONNECT = 0x80;

    /**
     * Reboot the peripheral command.
     */
    public static byte CMD_REBOOT_DEVICE = (byte) 0x0f;

    // OTA reserved types

    /**
     * Reset the firmware update pointer.
     */
    public static byte CMD_RESET_DFU_POINTER = (byte) 0x02;

    /**
     * Boot device into DFU mode command.
     */
    public static byte CMD_BOOT_DFU_MODE = (byte) 0x03;

    /**
     * Erase block zero in DFU mode.
     */
    public static byte CMD_ERASE_BLOCK_0 = 0x0;

    /**
     * Erase block one in DFU mode.
     */
    public static byte CMD_ERASE_BLOCK_1 = 0x1;

    /**
     * Prepare the peripheral for a firmware update.
     */
    public static byte CMD_PREPARE_FIRMWARE_UPDATE = (byte) 0x08;

    /**
     * Any OTA Command command (valued 0x04).
     */
    public static byte CMD_ANY_OTA_COMMAND = (byte) 0x04;

}
