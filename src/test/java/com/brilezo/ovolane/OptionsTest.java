/*
 * Opens the options dialog from CalendarActivity and checks its list. The first five rows show the
 * app version and values from the session's SharedPreferences, and the sixth row's checkbox stores
 * the cervical mucus choice. Clicking that row also closes the dialog.
 */
package com.brilezo.ovolane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilezo.ovolane.fragment.OptionsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 5: the options dialog, opened by the options control of CalendarActivity's month calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar", qualifiers = "port")
public class OptionsTest {
    private ActivityController<CalendarActivity> calendar;

    @After
    public void tearDown() {
        AppFixture.close(calendar);
    }

    @Test
    public void rowsShowTheStoredValuesAndTheCheckboxStoresCervicalMucus() {
        SharedPreferences prefs = AppFixture.registeredUser();
        // commit() writes synchronously, so the values are stored before the calendar and its
        // options read them.
        prefs.edit().putInt("FIRMWARE_VERSION", 0x23).putString("BATTERY", "87%").commit();
        calendar = AppFixture.calendar();
        calendar.get().findViewById(R.id.calendar_options_button).performClick();
        // A single 50 ms looper step lets the dialog's fragment transaction run.
        LaunchTest.idle(0);
        OptionsFragment options = (OptionsFragment) calendar.get().getFragmentManager().findFragmentByTag("dialog_options");
        assertTrue(options.getDialog().isShowing());

        ListView list = options.getView().findViewById(R.id.options_listview);
        ListAdapter adapter = list.getAdapter();
        // The firmware value is formatted by BTP100FirmwareCode itself, so the test does not
        // depend on its text format.
        String[][] rows = {{"App-Version", "1.1.9 (52)"}, {"Seriennummer", "OV000001"}, {"PIN", "123456"},
                {"Firmware-Version", new com.brilezo.ovolane.types.BTP100FirmwareCode((byte) 0x23).toString()},
                {"Batterie", "87%"}};
        for (int i = 0; i < rows.length; i++) {
            // A null convertView makes the adapter build a fresh row, so each call shows the
            // currently stored values.
            View row = adapter.getView(i, null, list);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.options_label)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.options_value)).getText().toString());
        }
        View mucusRow = adapter.getView(5, null, list);
        assertEquals("Zervikalschleim", ((TextView) mucusRow.findViewById(R.id.options_label)).getText().toString());
        CheckBox box = mucusRow.findViewById(R.id.options_value);
        assertFalse(box.isChecked());
        // Clicking the checkbox writes CERVICAL_MUCUS to the same preferences the test holds.
        box.performClick();
        assertTrue(prefs.getBoolean("CERVICAL_MUCUS", false));
        // A stored choice shows checked on the next opening.
        assertTrue(((CheckBox) adapter.getView(5, null, list).findViewById(R.id.options_value)).isChecked());

        // A click on the row itself, rather than on its checkbox, dismisses the dialog, and idling
        // lets the fragment be removed.
        mucusRow.performClick();
        LaunchTest.idle(0);
        assertFalse(options.isAdded());
    }
}
