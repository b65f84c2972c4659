package com.brilezo.ovolane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DayReportTest {

    @Test
    public void emptyDayReportsFillTheCalendar() {
        DayReport.createEmptyDayReports();
        Calendar.getInstance().doCacheDayReports();
        assertNotNull(Calendar.getInstance().getDayReportForDayIndex(3660));
        android.database.Cursor c = OvolaneApplication.getInstance().getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM dayreports", null);
        c.moveToFirst();
        assertEquals(3661, c.getInt(0));
        c.close();
    }
}
