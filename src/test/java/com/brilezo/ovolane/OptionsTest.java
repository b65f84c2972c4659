package com.brilezo.ovolane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilezo.ovolane.fragment.OptionsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the options dialog, hosted in a plain activity until CalendarActivity is built. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    @Test
    public void rowsShowTheStoredValuesAndTheCheckboxStoresCervicalMucus() {
        SharedPreferences prefs = OvolaneApplication.getInstance().getSharedPreferences("OvolanePreferences", Context.MODE_PRIVATE);
        prefs.edit().putString("OVOLANE_SN", "OV123456").putString("USER_PIN", "4711")
                .putInt("FIRMWARE_VERSION", 0x23).putString("BATTERY", "87%").commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OptionsFragment options = new OptionsFragment();
        options.show(activity.getFragmentManager(), "dialog_options");
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(options.getDialog().isShowing());

        ListView list = options.getView().findViewById(R.id.options_listview);
        ListAdapter adapter = list.getAdapter();
        String[][] rows = {{"App-Version", "1.1.9 (52)"}, {"Seriennummer", "OV123456"}, {"PIN", "4711"},
                {"Firmware-Version", new com.brilezo.ovolane.types.BTP100FirmwareCode((byte) 0x23).toString()},
                {"Batterie", "87%"}};
        for (int i = 0; i < rows.length; i++) {
            View row = adapter.getView(i, null, list);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.options_label)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.options_value)).getText().toString());
        }
        View mucusRow = adapter.getView(5, null, list);
        assertEquals("Zervikalschleim", ((TextView) mucusRow.findViewById(R.id.options_label)).getText().toString());
        CheckBox box = mucusRow.findViewById(R.id.options_value);
        assertFalse(box.isChecked());
        box.performClick();
        assertTrue(prefs.getBoolean("CERVICAL_MUCUS", false));
        // A stored choice shows checked on the next opening.
        assertTrue(((CheckBox) adapter.getView(5, null, list).findViewById(R.id.options_value)).isChecked());

        mucusRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(options.isAdded());
    }
}
