/*
 * Shows menstrual cycles as pages of a ViewPager, one page per cycle index, above a today box that
 * shows the current day and short month name. onCreate decodes the shared ring, background and
 * bead bitmaps at half size and hands this fragment to the CyclePageAdapter. onResume registers a
 * local broadcast receiver and moves the pager to the cycle holding the Calendar's day in focus.
 * onDestroyView writes the middle day of the visible cycle back as the focus. Broadcasts for a new
 * day or for submitted day reports refresh the pager until onPause unregisters the receiver.
 */
package com.brilezo.ovolane.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilezo.ovolane.AppState;
import com.brilezo.ovolane.Calendar;
import com.brilezo.ovolane.Cycle;
import com.brilezo.ovolane.CyclePageAdapter;
import com.brilezo.ovolane.MyGregorianCalendar;
import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.R;
import com.brilezo.ovolane.logging.Logger;

public class CyclePageFragment extends Fragment implements View.OnClickListener {

    private EventMonitor mEventMonitor;

    public Bitmap mCycleRing;
    public Bitmap mBackground;
    public Bitmap mOvalCenter;
    public Bitmap mPencil;
    public Bitmap mHearts;

    public Bitmap mRedBead;
    public Bitmap mGreenBead;
    public Bitmap mYellowBead;
    public Bitmap mBlueBead;
    /**
     * Sixteen slots that reuse the four bead bitmaps, so recycling one bead affects several slots
     * at once; doRecycleBitmaps drops this array before it recycles the beads.
     */
    public Bitmap[] mCycleBeads;

    public CyclePageAdapter mCyclePageAdapter;
    public ViewPager mViewPager;

    private View mTodayButton;
    private TextView mTodayButtonDayText;
    private TextView mTodayButtonMonthText;

    /**
     * Last page index reported by onPageSelected; it stays 0 until a page change is reported, and
     * onDestroyView reads it as a cycle index.
     */
    private int currentPosition;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made once here so onResume registers and onPause unregisters the same receiver object.
        mEventMonitor = new EventMonitor();

        // The child fragment manager makes the pager's page fragments belong to this fragment
        // rather than to the activity.
        mCyclePageAdapter = new CyclePageAdapter(getChildFragmentManager());

        BitmapFactory.Options op = new BitmapFactory.Options();
        // A sample size of 2 decodes each image at half its width and height, so about a quarter
        // of the pixels.
        op.inSampleSize = 2;

        mCycleRing = BitmapFactory.decodeResource(getResources(), R.mipmap.gradient_ring_300, op);
        mBackground = BitmapFactory.decodeResource(getResources(), R.mipmap.background_gradient, op);
        mOvalCenter = BitmapFactory.decodeResource(getResources(), R.mipmap.oval_purple, op);
        mRedBead = BitmapFactory.decodeResource(getResources(), R.mipmap.bead_light_red, op);
        mGreenBead = BitmapFactory.decodeResource(getResources(), R.mipmap.bead_light_green, op);
        mBlueBead = BitmapFactory.decodeResource(getResources(), R.mipmap.bead_light_purple, op);
        mYellowBead = BitmapFactory.decodeResource(getResources(), R.mipmap.bead_light_yellow, op);
        mHearts = BitmapFactory.decodeResource(getResources(), R.mipmap.hearts, op);
        mPencil = BitmapFactory.decodeResource(getResources(), R.mipmap.notepad, op);

        mCycleBeads = new Bitmap[16];
        mCycleBeads[0] = mBlueBead;
        mCycleBeads[1] = mCycleBeads[2] = mCycleBeads[3] = mRedBead;
        mCycleBeads[4] = mBlueBead;
        mCycleBeads[5] = mCycleBeads[6] = mCycleBeads[7] = mCycleBeads[8] = mGreenBead;
        mCycleBeads[9] = mCycleBeads[10] = mYellowBead;
        mCycleBeads[11] = mCycleBeads[12] = mCycleBeads[13] = mGreenBead;
        mCycleBeads[14] = mCycleBeads[15] = mBlueBead;

        mCyclePageAdapter.setPageFragment(this);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cycleCalendarView = inflater.inflate(R.layout.fragment_cyclepageview, container, false);

        mTodayButtonDayText = cycleCalendarView.findViewById(R.id.cyclecalendar_todayDay);
        mTodayButtonMonthText = cycleCalendarView.findViewById(R.id.cyclecalendar_todayMonth);
        mTodayButton = cycleCalendarView.findViewById(R.id.cyclecalendar_todaybox);

        mViewPager = cycleCalendarView.findViewById(R.id.cyclePager);
        // Keeps five pages on each side of the current one alive, so nearby cycles are not rebuilt
        // during a swipe.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setAdapter(mCyclePageAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Records this screen as the active one in the application's shared state, on each view
        // creation.
        OvolaneApplication.getState().setActiveFragment(AppState.FRAGMENT_CYCLECALENDAR);
        return cycleCalendarView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here rather than in onCreate because the button exists only after onCreateView; a
        // tap jumps to today's cycle.
        mTodayButton.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter before dropping the pager, so the pager stops asking it for pages.
        mViewPager.setAdapter(null);
        mViewPager = null;
        // Saves the middle day of the visible cycle, if one is shown; onResume centres the pager on
        // that day again.
        Cycle cycle = Cycle.cycleWithIndex(currentPosition);
        if (cycle != null) Calendar.getInstance().setDayInFocus(cycle.getMidDayIndex());
    }

    @Override
    public void onResume() {
        super.onResume();
        // One local timestamp feeds both the day and the month text, so the two always describe
        // the same date.
        int timestamp = MyGregorianCalendar.getInstance().todaysDateStamp(MyGregorianCalendar.LOCAL_TIME);
        // Registered on every resume and balanced by the unregister in onPause, so broadcasts
        // reach the fragment only while it is resumed.
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).registerReceiver(mEventMonitor, mEventMonitor.getFilter());
        mTodayButtonDayText.setText(MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(timestamp, "dd"));
        // Trims the month name to at most three characters.
        String month = MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(timestamp, "MMM");
        mTodayButtonMonthText.setText(month.substring(0, Math.min(3, month.length())));
        Log.d("FOO", "CyclePageFragment onResume");
        // Centres the pager on the focused day, which onDestroyView or another screen may have
        // stored in Calendar.
        doShowCycleWithDayIndex(Calendar.getInstance().getDayInFocus());
    }


    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).unregisterReceiver(mEventMonitor);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter and bitmaps are made in onCreate, so a view recreated on the same fragment
        // instance still finds them; they go with the fragment.
        mCyclePageAdapter = null;
        doRecycleBitmaps();
    }

    /**
     * Frees the pixel memory of the decoded images and nulls the fields, so any later draw through
     * them fails; onDestroy calls it after dropping the adapter.
     */
    public void doRecycleBitmaps() {
        mCycleBeads = null;
        mBackground.recycle();
        mOvalCenter.recycle();
        mRedBead.recycle();
        mGreenBead.recycle();
        mBlueBead.recycle();
        mYellowBead.recycle();
        mHearts.recycle();
        mPencil.recycle();

        mBackground = null;
        mOvalCenter = null;
        mRedBead = null;
        mGreenBead = null;
        mBlueBead = null;
        mYellowBead = null;
        mHearts = null;
        mPencil = null;
    }

    /**
     * Runs on the UI thread; notifyDataSetChanged makes the pager ask the adapter again for its
     * pages, and invalidate redraws the visible one.
     */
    public void doRefresh() {
        // After onDestroyView the pager is null, so a broadcast arriving late does nothing.
        if (mCyclePageAdapter != null && mViewPager != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCyclePageAdapter.notifyDataSetChanged();
                    mViewPager.invalidate();
                }
            });
        }
    }

    /**
     * Converts a day index to its UTC timestamp, then to the index of the cycle that contains it,
     * which is also the page index. For example, a day inside the third cycle lands on page 2.
     * Needs mViewPager, so it is only valid between onCreateView and onDestroyView.
     */
    public void doShowCycleWithDayIndex(int dayIndex) {
        int cycleIndex = Cycle.indexOfCycleForTimestamp(MyGregorianCalendar.getInstance().timestampOfDayIndex(dayIndex, MyGregorianCalendar.UNIVERSAL_TIME));
        mViewPager.setCurrentItem(cycleIndex);
    }

    /**
     * Same formatting as in onResume: two-digit day plus the month name cut to three characters,
     * taken from today's local date.
     */
    public void doUpdateTodayButton(){
        int timestamp=MyGregorianCalendar.getInstance().todaysDateStamp(MyGregorianCalendar.LOCAL_TIME);
        mTodayButtonDayText.setText(MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(timestamp, "dd"));
        String month = MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(timestamp, "MMM");
        mTodayButtonMonthText.setText(month.substring(0, Math.min(3, month.length())));
    }

    @Override
    public void onClick(View view) {
        // Uses today's local day index, so the pager jumps to the cycle containing today.
        doShowCycleWithDayIndex(MyGregorianCalendar.getInstance().todaysDayIndex(MyGregorianCalendar.LOCAL_TIME));
    }


    /**
     * Receives this app's local broadcasts while the fragment is resumed and maps their actions to
     * refresh calls.
     */
    private class EventMonitor extends BroadcastReceiver {
        public EventMonitor() {
        }

        public IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("EVENT_NEW_DAY_STARTED");
            filter.addAction("EVENT_SUBMITTED_DAYREPORTS");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("EVENT", "CYCLEPAGE " + intent.getAction());

            // Switching on a null String throws NullPointerException, so intents without an action
            // are skipped here.
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "EVENT_NEW_DAY_STARTED":
                        // The today box is updated first, then the pages are redrawn so they
                        // reflect the new date.
                        doUpdateTodayButton();
                        doRefresh();
                        break;
                    case "EVENT_SUBMITTED_DAYREPORTS":
                        doRefresh();
                        break;
                }
            }
        }


    }

}
