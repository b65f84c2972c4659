/*
 * Shows one Cycle in a CycleView and lets its toggle button make the cycle's middle day the shared
 * Calendar's day in focus, then announce the press by local broadcast. The host configures the
 * fragment before it is shown. The page fragment given to setCyclePageFragment is passed to the
 * CycleView in onCreateView and cleared in onDestroyView, and the index from setCycleIndex is
 * applied in onActivityCreated. A broadcast receiver is registered only between onResume and
 * onPause and routes its actions to doRefresh.
 */
package com.brilezo.ovolane.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brilezo.ovolane.Calendar;
import com.brilezo.ovolane.Cycle;
import com.brilezo.ovolane.MyGregorianCalendar;
import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.R;
import com.brilezo.ovolane.views.CycleView;

public class CycleFragment extends Fragment implements View.OnClickListener {

    /**
     * Public, so other code can reach the view directly; it is set in onCreateView.
     */
    public CycleView mCycleView;
    /**
     * Defaults to 0 when setCycleIndex is never called; read once in onActivityCreated.
     */
    private int mCycleIndex;
    /**
     * Last cycle shown; it stays null until a lookup succeeds.
     */
    private Cycle mCycle;
    private EventMonitor mEventMonitor;

    private ImageView mToggleButton;

    private CyclePageFragment mCyclePageFragment;

    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        // Created once in onCreate, so the same object is registered in onResume and unregistered
        // in onPause.
        mEventMonitor = new EventMonitor();
    }

    // ===================================================================================================
    //  View life cycle
    // ===================================================================================================


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_cycleview, container, false);
        mCycleView = layout.findViewById(R.id.cycleview);
        // setCyclePageFragment must be called before this runs for the page fragment to reach the
        // view.
        mCycleView.setPageFragment(mCyclePageFragment);
        mToggleButton = layout.findViewById(R.id.cycleview_togglebutton);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mCycleView already exists here.
        doShowCycleWithIndex(mCycleIndex);
        mToggleButton.setOnClickListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).registerReceiver(mEventMonitor, mEventMonitor.getFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).unregisterReceiver(mEventMonitor);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view's reference to the page fragment when the view is torn down.
        mCycleView.setPageFragment(null);
    }

    // ===================================================================================================
    //  Fragment logic
    // ===================================================================================================

    public void doRefresh() {
    }

    public void doShowCycleWithIndex( int cycleIndex ) {

        // Negative indexes are ignored, and when no cycle exists for the index the previously
        // shown cycle stays.
        if( cycleIndex >= 0 ) {
            Cycle cycle = Cycle.cycleWithIndex( cycleIndex );
            if( cycle != null ) {
                mCycle = cycle;
                mCycleView.setOvolaneCycle(mCycle);
            }
        }
    }

    public void doShowCycleWithDayIndex( int dayIndex ) {

        // Converts the day to a UTC timestamp and looks up the cycle index for it; a negative
        // result is then ignored by doShowCycleWithIndex.
        final int timestamp = MyGregorianCalendar.getInstance().timestampOfDayIndex( dayIndex, MyGregorianCalendar.UNIVERSAL_TIME );
        final int cycleIndex = Cycle.indexOfCycleForTimestamp( timestamp );

        doShowCycleWithIndex( cycleIndex );
    }

    /**
     * Only stored; it takes effect in onActivityCreated, so a change after that needs
     * doShowCycleWithIndex.
     */
    public void setCycleIndex(int cycleIndex) {
        mCycleIndex = cycleIndex;
    }

    public void setCyclePageFragment(CyclePageFragment cyclePageFragment) {
        mCyclePageFragment = cyclePageFragment;
    }

    // ===================================================================================================
    //  OnClickListener
    // ===================================================================================================

    @Override
    public void onClick(View view) {

        // mCycle is set only once a cycle was found; before that no day is set in focus.
        if( mCycle != null ) {
            final int midDayIndex = mCycle.getMidDayIndex();
            Calendar.getInstance().setDayInFocus(midDayIndex);
        }

        // Sent on every press, even when no cycle has been set.
        final Intent intent = new Intent("EVENT_CYCLE_TOGGLEBUTTON_PRESSED");
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
    }

    // ===================================================================================================
    //  EventMonitor
    // ===================================================================================================

    private class EventMonitor extends BroadcastReceiver {

        /**
         * Both actions lead to the same doRefresh call.
         */
        public IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("EVENT_REBUILD_SESSIONS");
            filter.addAction("EVENT_PRELOADED");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if( intent.getAction() != null ) {

                switch (intent.getAction()) {

                    case "EVENT_REBUILD_SESSIONS": {
                        doRefresh();
                        break;
                    }

                    case "EVENT_PRELOADED": {
                        doRefresh();
                        break;
                    }
                }
            }
        }
    }
}
