/*
 * Defines the permission bit masks that an app profile is built from, plus the preset profiles
 * that combine them. Each data category owns one hex digit: bit value 1 grants viewing, 3 grants
 * editing plus viewing, and 4 grants remote writing. Base temperature uses the lowest digit, and
 * mating, menstruation, cervical mucus and notes use the third to sixth digits. AppPermissions
 * tests these masks with an all-bits-set check.
 */
package com.brilezo.ovolane;

public class AppPermissionProfile {

    static public final int VIEW_BASE_TEMPERATURE       = 0x00000001;
    /**
     * Includes the view bit, so a mask that grants editing also grants viewing, and clearing this
     * mask clears viewing too.
     */
    static public final int EDIT_BASE_TEMPERATURE       = 0x00000003;
    static public final int WRITE_REMOTE_BASE_TEMPERATURE= 0x00000004;

    static public final int VIEW_MATING                 = 0x00000100;
    static public final int EDIT_MATING                 = 0x00000300;
    static public final int WRITE_REMOTE_MATING         = 0x00000400;

    static public final int VIEW_MENSTRUATION           = 0x00001000;
    static public final int EDIT_MENSTRUATION           = 0x00003000;
    static public final int WRITE_REMOTE_MENSTRUATION   = 0x00004000;

    static public final int VIEW_CERVICAL_MUCUS         = 0x00010000;
    static public final int EDIT_CERVICAL_MUCUS         = 0x00030000;
    static public final int WRITE_REMOTE_CERVICAL_MUCUS = 0x00040000;

    static public final int VIEW_NOTES                  = 0x00100000;
    static public final int EDIT_NOTES                  = 0x00300000;
    static public final int WRITE_REMOTE_NOTES          = 0x00400000;

    /**
     * Union of the view bits of mating, menstruation, cervical mucus and notes; base temperature
     * is not part of it.
     */
    static public final int VIEW_DAYREPORTS             = 0x00111100;
    static public final int EDIT_DAYREPORTS             = 0x00333300;
    static public final int WRITE_REMOTE_DAYREPORTS     = 0x00444400;

    static public final int VIEW_SESSION_ANALYSIS        = 0x01000000;
    static public final int LOG_BLUETOOTH_ACTIVITY       = 0x02000000;
    /**
     * Also contains the LOG_BLUETOOTH_ACTIVITY bit 0x02000000, so setting this mask sets that one
     * as well.
     */
    static public final int LOG_BLUETOOTH_LTE_ACTIVITY   = 0x06000000;
    static public final int LOG_SESSIONS_TO_SERVER       = 0x08000000;


    /**
     * This is the int sign bit, so the literal is negative and any mask holding it is negative
     * too.
     */
    static public final int UPDATE_SENSOR_FIRMWARE     = 0x80000000;

    static public final int RECEIVE_SESSIONS            = 0x00000020;
    static public final int WRITE_REMOTE_SESSIONS       = 0x00000040;
    /**
     * 0x11 shares its low bit with VIEW_BASE_TEMPERATURE, so granting session viewing also grants
     * base temperature viewing.
     */
    static public final int VIEW_SESSIONS               = 0x00000011;

    static public final int FULL_SESSION_ACCESS         = VIEW_SESSIONS|RECEIVE_SESSIONS|WRITE_REMOTE_SESSIONS;
    static public final int LOCAL_SESSION_ACCESS        = VIEW_SESSIONS|RECEIVE_SESSIONS;

    static public final int FULL_DAYREPORT_ACCESS       = EDIT_DAYREPORTS|WRITE_REMOTE_DAYREPORTS|VIEW_DAYREPORTS;
    static public final int LOCAL_DAYREPORT_ACCESS      = EDIT_DAYREPORTS;

    /**
     * Works out to 0x00777771: session bits 0x71 plus view, edit and remote write for all four day
     * report categories.
     */
    static public final int STANDARD_CLIENT_APP = FULL_SESSION_ACCESS | FULL_DAYREPORT_ACCESS;
    static public final int TEST_CLIENT_APP = LOCAL_SESSION_ACCESS | LOCAL_DAYREPORT_ACCESS | VIEW_SESSION_ANALYSIS;
    static public final int PARTNER_CLIENT_APP = FULL_SESSION_ACCESS | VIEW_DAYREPORTS;
    static public final int DEMO_CLIENT_APP = VIEW_SESSIONS | LOCAL_DAYREPORT_ACCESS;
}
