/*
 * Holds one app's permission bits as a single int and answers per-feature questions by masking it
 * with the AppPermissionProfile constants. Each setter sets or clears one mask and then calls
 * save. save writes the whole int to the session handler's shared preferences under
 * PREFS_APP_PERMISSIONS and passes it to the application through updatePermissions. Several masks
 * share bits, so toggling one feature can change what other getters return. print dumps the
 * resulting matrix to the log.
 */
package com.brilezo.ovolane;

import android.content.SharedPreferences;

import com.brilezo.ovolane.logging.Logger;

public class AppPermissions {

    /**
     * Starts as the standard client profile; the constructors do not persist it, so nothing
     * reaches preferences until a setter or save runs.
     */
    private int __permissions = AppPermissionProfile.STANDARD_CLIENT_APP;

    public AppPermissions() {
        __permissions = AppPermissionProfile.STANDARD_CLIENT_APP;
    }

    /**
     * Accepts any int as given; bits that match no mask are kept and returned by toInt.
     */
    public AppPermissions( int permissions ) {
        __permissions = permissions;
    }

    public int toInt() {
        return __permissions;
    }

    /**
     * Exact equality, so the profile stops matching as soon as any setter flips a single bit, even
     * one this profile does not use.
     */
    public boolean isStandardClientApp() {
        return __permissions == AppPermissionProfile.STANDARD_CLIENT_APP;
    }

    public boolean isTestClientApp() {
        return __permissions == AppPermissionProfile.TEST_CLIENT_APP;
    }

    /**
     * Each getter requires every bit of its mask, not just one; for the multi-bit masks a partial
     * overlap returns false.
     */
    public boolean receiveSessions() {
        return (__permissions & AppPermissionProfile.RECEIVE_SESSIONS) == AppPermissionProfile.RECEIVE_SESSIONS;
    }

    public boolean writeRemoteSessions() {
        return (__permissions & AppPermissionProfile.WRITE_REMOTE_SESSIONS) == AppPermissionProfile.WRITE_REMOTE_SESSIONS;
    }

    /**
     * Needs both 0x10 and 0x01: with only VIEW_BASE_TEMPERATURE granted the AND gives 0x01, not
     * 0x11, so the result is false.
     */
    public boolean viewSessions() {
        return (__permissions & AppPermissionProfile.VIEW_SESSIONS) == AppPermissionProfile.VIEW_SESSIONS;
    }

    /**
     * Also true whenever viewSessions is true, because VIEW_SESSIONS includes this bit.
     */
    public boolean viewBaseTemperature() {
        return (__permissions & AppPermissionProfile.VIEW_BASE_TEMPERATURE) == AppPermissionProfile.VIEW_BASE_TEMPERATURE;
    }

    /**
     * The mask 0x3 includes the view bit, so a value with only 0x2 set yields false here.
     */
    public boolean editBaseTemperature() {
        return (__permissions & AppPermissionProfile.EDIT_BASE_TEMPERATURE) == AppPermissionProfile.EDIT_BASE_TEMPERATURE;
    }

    public boolean writeRemoteBaseTemperature() {
        return (__permissions & AppPermissionProfile.WRITE_REMOTE_BASE_TEMPERATURE) == AppPermissionProfile.WRITE_REMOTE_BASE_TEMPERATURE;
    }

    public boolean editMating() {
        return (__permissions & AppPermissionProfile.EDIT_MATING) == AppPermissionProfile.EDIT_MATING;
    }

    public boolean writeRemoteMating() {
        return (__permissions & AppPermissionProfile.WRITE_REMOTE_MATING) == AppPermissionProfile.WRITE_REMOTE_MATING;
    }

    public boolean viewMating() {
        return (__permissions & AppPermissionProfile.VIEW_MATING) == AppPermissionProfile.VIEW_MATING;
    }

    public boolean editMenstruation() {
        return (__permissions & AppPermissionProfile.EDIT_MENSTRUATION) == AppPermissionProfile.EDIT_MENSTRUATION;
    }

    public boolean writeRemoteMenstruation() {
        return (__permissions & AppPermissionProfile.WRITE_REMOTE_MENSTRUATION) == AppPermissionProfile.WRITE_REMOTE_MENSTRUATION;
    }

    public boolean viewMenstruation() {
        return (__permissions & AppPermissionProfile.VIEW_MENSTRUATION) == AppPermissionProfile.VIEW_MENSTRUATION;
    }

    public boolean editCervicalMucus() {
        return (__permissions & AppPermissionProfile.EDIT_CERVICAL_MUCUS) == AppPermissionProfile.EDIT_CERVICAL_MUCUS;
    }

    public boolean writeRemoteCervicalMucus() {
        return (__permissions & AppPermissionProfile.WRITE_REMOTE_CERVICAL_MUCUS) == AppPermissionProfile.WRITE_REMOTE_CERVICAL_MUCUS;
    }

    public boolean viewCervicalMucus() {
        return (__permissions & AppPermissionProfile.VIEW_CERVICAL_MUCUS) == AppPermissionProfile.VIEW_CERVICAL_MUCUS;
    }

    public boolean editNotes() {
        return (__permissions & AppPermissionProfile.EDIT_NOTES) == AppPermissionProfile.EDIT_NOTES;
    }

    public boolean writeRemoteNotes() {
        return (__permissions & AppPermissionProfile.WRITE_REMOTE_NOTES) == AppPermissionProfile.WRITE_REMOTE_NOTES;
    }

    public boolean viewNotes() {
        return (__permissions & AppPermissionProfile.VIEW_NOTES) == AppPermissionProfile.VIEW_NOTES;
    }

    /**
     * Checks edit rights in all four day report categories at once; one category without edit
     * makes it false even if the others have it.
     */
    public boolean editDayReports() {
        return (__permissions & AppPermissionProfile.EDIT_DAYREPORTS) == AppPermissionProfile.EDIT_DAYREPORTS;
    }

    public boolean writeRemoteDayReports() {
        return (__permissions & AppPermissionProfile.WRITE_REMOTE_DAYREPORTS) == AppPermissionProfile.WRITE_REMOTE_DAYREPORTS;
    }

    /**
     * True only when mating, menstruation, cervical mucus and notes are all viewable; base
     * temperature is not considered.
     */
    public boolean viewDayReports() {
        return (__permissions & AppPermissionProfile.VIEW_DAYREPORTS) == AppPermissionProfile.VIEW_DAYREPORTS;
    }

    public boolean logBluetoothActivity() {
        return (__permissions & AppPermissionProfile.LOG_BLUETOOTH_ACTIVITY) == AppPermissionProfile.LOG_BLUETOOTH_ACTIVITY;
    }

    /**
     * The mask 0x06000000 includes the logBluetoothActivity bit, so when this is true,
     * logBluetoothActivity is true as well.
     */
    public boolean logBluetoothLTEActivity() {
        return (__permissions & AppPermissionProfile.LOG_BLUETOOTH_LTE_ACTIVITY) == AppPermissionProfile.LOG_BLUETOOTH_LTE_ACTIVITY;
    }

    public boolean logAllSessionsToServer() {
        return (__permissions & AppPermissionProfile.LOG_SESSIONS_TO_SERVER) == AppPermissionProfile.LOG_SESSIONS_TO_SERVER;
    }

    /**
     * Works even though the mask is the negative sign bit, because the AND and the comparison are
     * exact bit operations.
     */
    public boolean updateSensorFirmware() {
        return (__permissions & AppPermissionProfile.UPDATE_SENSOR_FIRMWARE) == AppPermissionProfile.UPDATE_SENSOR_FIRMWARE;
    }

    // SETTTER
    public void setLogBluetoothActivity( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.LOG_BLUETOOTH_ACTIVITY;
        } else {
            // AND with the complement clears only the mask's bits and keeps all others; every
            // setter below uses the same pattern.
            __permissions &= ~AppPermissionProfile.LOG_BLUETOOTH_ACTIVITY;
        }
        // Every setter ends by saving, so each toggle causes a preferences write and an
        // application update; calling several setters in a row repeats that work.
        save();
    }

    public void setLogBluetoothLTEActivity( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.LOG_BLUETOOTH_LTE_ACTIVITY;
        } else {
            // Clearing this mask also clears the LOG_BLUETOOTH_ACTIVITY bit, so
            // logBluetoothActivity turns off as well.
            __permissions &= ~AppPermissionProfile.LOG_BLUETOOTH_LTE_ACTIVITY;
        }
        save();
    }

    public void setLogAllSessionsToServer( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.LOG_SESSIONS_TO_SERVER;
        } else {
            __permissions &= ~AppPermissionProfile.LOG_SESSIONS_TO_SERVER;
        }
        save();
    }

    public void setReceiveSessions( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.RECEIVE_SESSIONS;
        } else {
            __permissions &= ~AppPermissionProfile.RECEIVE_SESSIONS;
        }
        save();
    }

    public void setWriteRemoteSessions( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.WRITE_REMOTE_SESSIONS;
        } else {
            __permissions &= ~AppPermissionProfile.WRITE_REMOTE_SESSIONS;
        }
        save();
    }

    public void setViewSessions( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.VIEW_SESSIONS;
        } else {
            // Clearing also removes bit 0x01, so viewBaseTemperature and editBaseTemperature
            // become false too.
            __permissions &= ~AppPermissionProfile.VIEW_SESSIONS;
        }
        save();
    }

    public void setViewBaseTemperature( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.VIEW_BASE_TEMPERATURE;
        } else {
            // Clearing bit 0x01 also makes viewSessions and editBaseTemperature false, since both
            // masks contain it.
            __permissions &= ~AppPermissionProfile.VIEW_BASE_TEMPERATURE;
        }
        save();
    }

    public void setEditBaseTemperature( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.EDIT_BASE_TEMPERATURE;
        } else {
            // Clearing 0x3 removes the view bit too, and enabling it sets the view bit as well.
            __permissions &= ~AppPermissionProfile.EDIT_BASE_TEMPERATURE;
        }
        save();
    }

    public void setWriteRemoteBaseTemperature( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.WRITE_REMOTE_BASE_TEMPERATURE;
        } else {
            __permissions &= ~AppPermissionProfile.WRITE_REMOTE_BASE_TEMPERATURE;
        }
        save();
    }

    public void setEditMating( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.EDIT_MATING;
        } else {
            __permissions &= ~AppPermissionProfile.EDIT_MATING;
        }
        save();
    }

    public void setWriteRemoteMating( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.WRITE_REMOTE_MATING;
        } else {
            __permissions &= ~AppPermissionProfile.WRITE_REMOTE_MATING;
        }
        save();
    }

    public void setViewMating( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.VIEW_MATING;
        } else {
            // Clearing the mating view bit also makes editMating and viewDayReports false, because
            // both masks include it.
            __permissions &= ~AppPermissionProfile.VIEW_MATING;
        }
        save();
    }

    public void setEditMenstruation( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.EDIT_MENSTRUATION;
        } else {
            __permissions &= ~AppPermissionProfile.EDIT_MENSTRUATION;
        }
        save();
    }

    public void setWriteRemoteMenstruation( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.WRITE_REMOTE_MENSTRUATION;
        } else {
            __permissions &= ~AppPermissionProfile.WRITE_REMOTE_MENSTRUATION;
        }
        save();
    }

    public void setViewMenstruation( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.VIEW_MENSTRUATION;
        } else {
            __permissions &= ~AppPermissionProfile.VIEW_MENSTRUATION;
        }
        save();
    }

    public void setEditCervicalMucus( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.EDIT_CERVICAL_MUCUS;
        } else {
            __permissions &= ~AppPermissionProfile.EDIT_CERVICAL_MUCUS;
        }
        save();
    }

    public void setWriteRemoteCervicalMucus( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.WRITE_REMOTE_CERVICAL_MUCUS;
        } else {
            __permissions &= ~AppPermissionProfile.WRITE_REMOTE_CERVICAL_MUCUS;
        }
        save();
    }

    public void setViewCervicalMucus( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.VIEW_CERVICAL_MUCUS;
        } else {
            __permissions &= ~AppPermissionProfile.VIEW_CERVICAL_MUCUS;
        }
        save();
    }

    public void setEditNotes( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.EDIT_NOTES;
        } else {
            __permissions &= ~AppPermissionProfile.EDIT_NOTES;
        }
        save();
    }

    public void setWriteRemoteNotes( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.WRITE_REMOTE_NOTES;
        } else {
            __permissions &= ~AppPermissionProfile.WRITE_REMOTE_NOTES;
        }
        save();
    }

    public void setViewNotes( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.VIEW_NOTES;
        } else {
            __permissions &= ~AppPermissionProfile.VIEW_NOTES;
        }
        save();
    }

    public void setEditDayReports( boolean enabled ) {

        // Enabling grants edit and view in all four categories; disabling clears both and leaves
        // their remote write bits untouched.
        if (enabled) {
            __permissions |=  AppPermissionProfile.EDIT_DAYREPORTS;
        } else {
            __permissions &= ~AppPermissionProfile.EDIT_DAYREPORTS;
        }
        save();
    }

    public void setWriteRemoteDayReports( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.WRITE_REMOTE_DAYREPORTS;
        } else {
            __permissions &= ~AppPermissionProfile.WRITE_REMOTE_DAYREPORTS;
        }
        save();
    }

    public void setViewDayReports( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.VIEW_DAYREPORTS;
        } else {
            // Clears the view bit of each of the four categories, which also makes their edit
            // getters and editDayReports false.
            __permissions &= ~AppPermissionProfile.VIEW_DAYREPORTS;
        }
        save();
    }

    public void setUpdateSensorFirmware( boolean enabled ) {

        if (enabled) {
            __permissions |=  AppPermissionProfile.UPDATE_SENSOR_FIRMWARE;
        } else {
            __permissions &= ~AppPermissionProfile.UPDATE_SENSOR_FIRMWARE;
        }
        save();
    }

    public void save() {
        // Reaches the preferences through the application singleton's session handler, so that
        // handler must exist before any setter runs.
        SharedPreferences sessionPreferences = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();

        SharedPreferences.Editor editor = sessionPreferences.edit();
        editor.putInt("PREFS_APP_PERMISSIONS", __permissions);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without returning a result.
        editor.apply();

        // Passes the new value to the application after the preferences edit has been queued.
        OvolaneApplication.getInstance().updatePermissions(__permissions);
    }

    /**
     * Logs one row per category. The session columns are receive, remote write and view; the other
     * rows show edit, remote write and view, followed by the single-flag rows.
     */
    public void print() {
        Logger.h1("AppPermissions", "AppPermissions ");
        Logger.d("AppPermissions", String.format("                    RX       WR     VIEW\n"));
        Logger.d("AppPermissions", String.format("Sessions:          %-5b    %-5b    %-5b\n", receiveSessions(), writeRemoteSessions(),viewSessions()));
        Logger.d("AppPermissions", String.format("                    EDT      WR     VIEW\n"));
        Logger.d("AppPermissions", String.format("Base-Temperature:  %-5b    %-5b    %-5b\n", editBaseTemperature(), writeRemoteBaseTemperature(),viewBaseTemperature()));
        Logger.d("AppPermissions", String.format("Mating:            %-5b    %-5b    %-5b\n", editMating(), writeRemoteMating(),viewMating()));
        Logger.d("AppPermissions", String.format("Menstruation:      %-5b    %-5b    %-5b\n", editMenstruation(), writeRemoteMenstruation(),viewMenstruation()));
        Logger.d("AppPermissions", String.format("Cervical-Mucus:    %-5b    %-5b    %-5b\n", editCervicalMucus(), writeRemoteCervicalMucus(),viewCervicalMucus()));
        Logger.d("AppPermissions", String.format("Notes:             %-5b    %-5b    %-5b\n", editNotes(), writeRemoteNotes(),viewNotes()));
        Logger.d("AppPermissions", String.format("                   UPDATE\n"));
        Logger.d("AppPermissions", String.format("Firmware:          %-5b\n", updateSensorFirmware()));
        Logger.d("AppPermissions", String.format("BLE-WIFI-Logging:  %-5b\n", logBluetoothActivity()));
        // This row uses the LTE mask, so it can read true only when the row above is also true.
        Logger.d("AppPermissions", String.format("BLE-ALL-Logging:   %-5b\n", logBluetoothLTEActivity()));
        Logger.d("AppPermissions", String.format("Session-Logging:   %-5b\n", logAllSessionsToServer()));

        Logger.h1("AppPermissions", "");
    }
}
