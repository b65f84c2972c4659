/*
 * Shows days as rows of a horizontal RecyclerView, drawn with sample bead bitmaps that are decoded
 * in onCreate. While the user scrolls, it keeps the shared Calendar's day in focus on the middle
 * fully visible row. onActivityCreated builds the adapter, the layout manager and the temperature
 * label paint, so it must run before onResume uses them. onResume measures the label, scrolls the
 * focused day to the centre, registers the broadcast receiver and refreshes. The today button
 * scrolls smoothly to today's row. The toggle button saves the focus and broadcasts a toggle
 * event. Broadcasts for preloaded data, a new day or rebuilt sessions refresh the list.
 */
package com.brilezo.ovolane.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilezo.ovolane.AppState;
import com.brilezo.ovolane.Calendar;
import com.brilezo.ovolane.GraphCalendarViewAdapter;
import com.brilezo.ovolane.GraphCalendarViewRowView;
import com.brilezo.ovolane.MyGregorianCalendar;
import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.R;
import com.brilezo.ovolane.SmoothScrollLayoutManager;
import com.brilezo.ovolane.logging.Logger;

public class GraphCalendarFragment extends Fragment implements View.OnClickListener {

    private GraphCalendarViewAdapter mAdapter;
    private RecyclerView mGraphCalendarRecyclerView;

    private EventMonitor mEventMonitor;
    private ImageView mTodayButton;
    private TextView mTodayButtonDayText;
    private TextView mTodayButtonMonthText;
    private ImageView mToggleButton;

    public Bitmap neutralSample;
    public Bitmap waterySample;
    public Bitmap stickySample;
    public Bitmap stretchySample;
    public Bitmap creamySample;
    public Bitmap drySample;

    /**
     * Built in onActivityCreated; onResume measures text with it, so it is null before that call.
     */
    private Paint mTemperatureLabelAttributes;

    private DataFragment mDataFragment;
    private static final String TAG_TODAY_BUTTON = "TAG_TODAY_BUTTON";
    private static final String TAG_TOGGLE_BUTTON = "TAG_TOGGLE_BUTTON";


    /**
     * Runs on every scroll callback, so the stored day in focus follows the middle row
     * continuously.
     */
    private RecyclerView.OnScrollListener mOnScrollChangeListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            doUpdateDayInFocus();
        }
    };

    public GraphCalendarFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEventMonitor = new EventMonitor();

        BitmapFactory.Options op = new BitmapFactory.Options();
        // Default options: unlike the cycle pages, these samples are decoded at full resource
        // size.
        neutralSample = BitmapFactory.decodeResource(getResources(), R.mipmap.sample_bead_neutral, op);
        drySample = BitmapFactory.decodeResource(getResources(), R.mipmap.sample_bead_purple, op);
        stickySample = BitmapFactory.decodeResource(getResources(), R.mipmap.sample_bead_dark_green, op);
        creamySample = BitmapFactory.decodeResource(getResources(), R.mipmap.sample_bead_green, op);
        waterySample = BitmapFactory.decodeResource(getResources(), R.mipmap.sample_bead_light_yellow, op);
        stretchySample = BitmapFactory.decodeResource(getResources(), R.mipmap.sample_bead_yellow, op);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_graphcalendar, container, false);
        mGraphCalendarRecyclerView = rootView.findViewById(R.id.graphcalendar_list);
        mToggleButton = rootView.findViewById(R.id.graphcalendar_togglebutton);
        mTodayButton = rootView.findViewById(R.id.graphcalendar_todaybutton);
        mTodayButtonDayText = rootView.findViewById(R.id.graphcalendar_todaybutton_day);
        mTodayButtonMonthText = rootView.findViewById(R.id.graphcalendar_todaybutton_month);

        // The tags let the single onClick handler tell the two buttons apart.
        mTodayButton.setTag(TAG_TODAY_BUTTON);
        mToggleButton.setTag(TAG_TOGGLE_BUTTON);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Finds the retained data fragment in the activity's manager, or adds it, so it outlives
        // the activity's recreation.
        mDataFragment = DataFragment.findOrCreateRetainFragment(this.getActivity().getFragmentManager());
        mEventMonitor = new EventMonitor();
        OvolaneApplication.getState().setActiveFragment(AppState.FRAGMENT_GRAPHCALENDAR);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Typeface nunito = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Nunito-Regular.ttf");
        // The adapter receives the list and this fragment, and the toggle button is handed to it
        // as well.
        mAdapter = new GraphCalendarViewAdapter(getActivity(), mGraphCalendarRecyclerView, this);
        mAdapter.setButton(mToggleButton);
        final float TEMPERATURE_LABEL_POINT_SIZE =
                getResources().getDimension(R.dimen.fontsize_temperature) * mAdapter.getDeviceScaleFactor();

        // Horizontal and not reversed, so row indexes increase from left to right.
        SmoothScrollLayoutManager layoutmanager = new SmoothScrollLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        mGraphCalendarRecyclerView.setAdapter(mAdapter);
        // Declares that adapter changes don't alter the RecyclerView's own size, letting it skip a
        // full relayout of itself.
        mGraphCalendarRecyclerView.setHasFixedSize(true);
        mGraphCalendarRecyclerView.setLayoutManager(layoutmanager);
        mGraphCalendarRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mGraphCalendarRecyclerView.addOnScrollListener(mOnScrollChangeListener);
        mTodayButton.setOnClickListener(this);
        mToggleButton.setOnClickListener(this);
        // An anonymous Paint subclass whose instance initializer sets colour, font, size and
        // anti-aliasing once.
        mTemperatureLabelAttributes = new Paint() {
            {
                setColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
                setTypeface(nunito);
                setTextSize(TEMPERATURE_LABEL_POINT_SIZE * getResources().getDisplayMetrics().density);
                setAntiAlias(true);
            }
        };
    }


    @Override
    public void onResume() {
        super.onResume();
        Rect textBounds = new Rect();
        // Measures the width of a sample temperature label for the rows' label position.
        mTemperatureLabelAttributes.getTextBounds("38.8 ", 0, "38.8 ".length(), textBounds);
        // Stored statically on the row view class, so every row positions its labels from the same
        // bounds.
        GraphCalendarViewRowView.setTimeLabelSize(textBounds);
        int midOffset = getMidOffset();
        final int dayInFocus = Calendar.getInstance().getDayInFocus();

        // Scrolls without animation so the focused day sits in the middle: the first row becomes
        // focus minus half the visible span. Before the first layout that span is a guess, so the
        // first row is set again once the list is laid out and its half span is known.
        doShowRowWithIndex(dayInFocus - midOffset, false);
        mGraphCalendarRecyclerView.post(() -> ((LinearLayoutManager) mGraphCalendarRecyclerView.getLayoutManager())
                .scrollToPositionWithOffset(dayInFocus - getMidOffset(), 0));
        // Paired with the unregister in onPause, so events are handled only while resumed.
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).registerReceiver(mEventMonitor, mEventMonitor.getFilter());
        doRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).unregisterReceiver(mEventMonitor);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bitmaps live as long as the fragment instance, not its view; after this no row may
        // draw them.
        neutralSample.recycle();
        drySample.recycle();
        stickySample.recycle();
        creamySample.recycle();
        waterySample.recycle();
        stretchySample.recycle();
        neutralSample = null;
        drySample = null;
        stickySample = null;
        creamySample = null;
        waterySample = null;
        stretchySample = null;
    }

    /**
     * Skips the refresh when detached from the activity, before onCreateView has set the list, or
     * before onActivityCreated has given it an adapter.
     */
    public void doRefresh() {
        if (getActivity() != null && mGraphCalendarRecyclerView != null && mGraphCalendarRecyclerView.getAdapter() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGraphCalendarRecyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Defaults to an animated scroll; the today button uses this form.
     */
    public void doShowRowWithIndex(int rowIndex) {
        doShowRowWithIndex(rowIndex, true);
    }

    /**
     * Animated calls scroll smoothly through the layout manager. Otherwise it jumps so the row
     * sits at offset 0, or, if no layout manager is set yet, it posts a data refresh 100 ms later
     * without scrolling.
     */
    public void doShowRowWithIndex(int rowIndex, boolean animated) {
        if (mGraphCalendarRecyclerView != null) {
            SmoothScrollLayoutManager layoutManager =
                    (SmoothScrollLayoutManager) mGraphCalendarRecyclerView.getLayoutManager();
            if (animated) {
                layoutManager.scrollSmoothToIndex(mGraphCalendarRecyclerView, rowIndex, 30);

            } else {
                if (layoutManager != null)
                    layoutManager.scrollToIndex(rowIndex, 0);

                else
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                            mGraphCalendarRecyclerView.invalidate();
                        }
                    }, 100);
            }
        }
    }

    public void doUpdateTodayButton() {
        int timestamp = MyGregorianCalendar.getInstance().todaysDateStamp(MyGregorianCalendar.LOCAL_TIME);
        mTodayButtonDayText.setText(MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(timestamp, "dd"));
        String month = MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(timestamp, "MMM");
        mTodayButtonMonthText.setText(month.substring(0, Math.min(3, month.length())));
    }

    /**
     * Takes the middle of the fully visible range as the focus. For example, rows 10 to 24 give
     * (24 − 10) / 2 = 7, so the focus is 17. With nothing fully visible, both indexes are −1 and
     * the focus becomes −1 + 15 = 14.
     */
    public void doUpdateDayInFocus() {
        LinearLayoutManager manager = (LinearLayoutManager) mGraphCalendarRecyclerView.getLayoutManager();
        int firstIndex = manager.findFirstCompletelyVisibleItemPosition();
        int lastIndex = manager.findLastCompletelyVisibleItemPosition();
        int midOffset = (lastIndex - firstIndex) / 2;
        // no fully visible rows yet: fall back to a fixed offset
        if (firstIndex == -1 && lastIndex == -1) midOffset = 15;
        Calendar.getInstance().setDayInFocus(firstIndex + midOffset);
    }

    /**
     * Half the fully visible span, using integer division; rows 10 to 25 give 15 / 2 = 7. onResume
     * subtracts it from the focus day to choose the first row.
     */
    public int getMidOffset() {
        LinearLayoutManager manager = (LinearLayoutManager) mGraphCalendarRecyclerView.getLayoutManager();
        int firstIndex = manager.findFirstCompletelyVisibleItemPosition();
        int lastIndex = manager.findLastCompletelyVisibleItemPosition();
        int midOffset = (lastIndex - firstIndex) / 2;
        // Same fallback as doUpdateDayInFocus, used until the list is laid out.
        if (firstIndex == -1 && lastIndex == -1) midOffset = 15;
        return midOffset;
    }

    @Override
    public void onClick(View view) {

        Intent intent = null;
        // Every click is routed by tag; both listened buttons are tagged in onCreateView, and any
        // other tag matches no case.
        switch ((String) view.getTag()) {
            case (TAG_TODAY_BUTTON):
                this.doShowRowWithIndex(MyGregorianCalendar.getInstance().todaysDayIndex(MyGregorianCalendar.LOCAL_TIME));
                break;
            case (TAG_TOGGLE_BUTTON):
                intent = new Intent("EVENT_GRAPHCALENDAR_TOGGLEBUTTON_PRESSED");
                // The focus is saved before the broadcast, so receivers of the toggle event read
                // the current middle day.
                doUpdateDayInFocus();
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
                break;
        }
    }

    /**
     * Maps this app's local broadcast actions to list refreshes while the fragment is resumed.
     */
    private class EventMonitor extends BroadcastReceiver {
        public EventMonitor() {
        }


        public IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("EVENT_PRELOADED");
            filter.addAction("EVENT_NEW_DAY_STARTED");
            filter.addAction("EVENT_REBUILD_SESSIONS");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("EVENT", "CALENDAR " + intent.getAction());
            // Switching on a null String would throw, so actionless intents are ignored.
            if (intent.getAction() != null) {
                switch (intent.getAction()) {

                    case "EVENT_PRELOADED":
                        doRefresh();
                        break;
                    case "EVENT_NEW_DAY_STARTED":
                        // On a new day the today button text is rewritten before the rows are
                        // refreshed.
                        doUpdateTodayButton();
                        doRefresh();
                        break;
                    case "EVENT_REBUILD_SESSIONS":
                        doRefresh();
                        break;
                }
            }

        }

    }

}
