/*
 * Keeps day reports and the day in focus in a headless fragment that survives activity recreation
 * through setRetainInstance. findOrCreateRetainFragment looks it up by tag and adds a new one only
 * when none is found.
 */
package com.brilezo.ovolane.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.brilezo.ovolane.DayReport;
import com.brilezo.ovolane.MyGregorianCalendar;

public class DataFragment extends Fragment {

    private static final String TAG_DATA_FRAGMENT = "TAG_DATA_FRAGMENT";
    private DayReport[][] mDayReports;

    /**
     * -1 means "not set"; getDayInFocus then returns today's local day index instead.
     */
    private int mDayInFocus = -1;


    public DataFragment() {
    }


    public DayReport[][] getDayReports() {
        return mDayReports;
    }

    public void setDayReports(DayReport[][] dayReports) {
        this.mDayReports = dayReports;
    }

    public static DataFragment findOrCreateRetainFragment(FragmentManager fm) {
        DataFragment dataFragment = (DataFragment) fm.findFragmentByTag(TAG_DATA_FRAGMENT);
        if (dataFragment == null) {
            dataFragment = new DataFragment();
            // The transaction runs later on the main thread, so the new fragment can be found by
            // tag only after it has executed.
            fm.beginTransaction().add(dataFragment, TAG_DATA_FRAGMENT).commit();
        }
        return dataFragment;
    }

    public int getDayInFocus() {
        if (mDayInFocus == -1)
            return MyGregorianCalendar.getInstance().todaysDayIndex(MyGregorianCalendar.LOCAL_TIME);
        else
            return mDayInFocus;
    }

    public void setDayInFocus(int dayInFocus) {
        this.mDayInFocus = dayInFocus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
