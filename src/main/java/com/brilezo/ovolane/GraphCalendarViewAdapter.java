package com.brilezo.ovolane;

import android.app.Activity;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brilezo.ovolane.fragment.GraphCalendarFragment;

/**
 * One column per calendar day: the position is the day index. The row views share their scale
 * through static setters, set here before any row draws.
 */
public class GraphCalendarViewAdapter extends RecyclerView.Adapter<GraphCalendarViewAdapter.GraphRowViewHolder> {

    // Tenths of a degree: 35.5 to 37.3 in 18 steps of 0.1; fever (above 37.3) is pinned at 37.25.
    private static final int LO_TEMPERATURE = 355;
    private static final int HI_TEMPERATURE = 373;
    /**
     * 18 steps of 0.1 degree. With one spare step above and one below, the graph height is split
     * into 20 line distances.
     */
    private static final int SCALE_STEPS = HI_TEMPERATURE - LO_TEMPERATURE;
    // A screen whose shorter side is 360 dp has the device scale factor 1.
    private static final float DESIGN_HEIGHT_DP = 360f;

    private final Activity mActivity;
    private final RecyclerView mRecyclerView;
    private final float mDeviceScaleFactor;
    private ImageView mButton;

    public GraphCalendarViewAdapter(Activity activity, RecyclerView recyclerView, GraphCalendarFragment fragment) {
        mActivity = activity;
        mRecyclerView = recyclerView;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Example: a 1080 x 1920 px screen at density 3 has a shorter side of 360 dp and gets
        // factor 1. At density 2.625 it is about 411 dp and gets factor 1.14.
        mDeviceScaleFactor = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density / DESIGN_HEIGHT_DP;

        // These setters are static, so every row shares the values set by the adapter built last.
        GraphCalendarViewRowView.setScaleSteps(SCALE_STEPS);
        GraphCalendarViewRowView.setLoHiTemperature(LO_TEMPERATURE, HI_TEMPERATURE);
        GraphCalendarViewRowView.setRounding(0.05f);
        GraphCalendarViewRowView.setScaleFactor(mDeviceScaleFactor);
    }

    /** The fragment keeps its own tag and click listener on the button. */
    public void setButton(ImageView button) {
        mButton = button;
    }

    public float getDeviceScaleFactor() {
        return mDeviceScaleFactor;
    }

    @Override
    public GraphRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row view finds the fragment through its context, which must be the activity.
        View v = LayoutInflater.from(mActivity).inflate(R.layout.graphcalendar_row, parent, false);
        GraphRowViewHolder holder = new GraphRowViewHolder(v);

        // The graph spans the list height below the row's top margin, with one step spare
        // above the highest and below the lowest line.
        float graphHeight = parent.getHeight() - mActivity.getResources().getDimension(R.dimen.graphcalendar_row_margin_top);
        float lineDistance = graphHeight / (SCALE_STEPS + 2);
        // Every new holder sets these again from the current list height, and all rows then use
        // that latest value.
        GraphCalendarViewRowView.setLineDistance(lineDistance);
        GraphCalendarViewRowView.setBottomOffset(-lineDistance);
        return holder;
    }

    @Override
    public void onBindViewHolder(GraphRowViewHolder holder, int position) {
        Calendar calendar = Calendar.getInstance();
        // The adapter position is used directly as the calendar's day index.
        DayReport current = calendar.getDayReportForDayIndex(position);
        GraphCalendarViewRowView row = holder.row;

        row.setCurrentDayReport(current);
        // Day 0 has no day before it, so its row gets null as the previous report.
        row.setPreviousDayReport(position > 0 ? calendar.getDayReportForDayIndex(position - 1) : null);
        row.setNextDayReport(calendar.getDayReportForDayIndex(position + 1));
        // Today is found in local time, so the highlighted column follows the device's time zone.
        row.setIsToday(position == MyGregorianCalendar.getInstance().todaysDayIndex(MyGregorianCalendar.LOCAL_TIME));
        // Days run left to right unless the list is laid out right to left.
        row.setForward(ViewCompat.getLayoutDirection(mRecyclerView) != ViewCompat.LAYOUT_DIRECTION_RTL);
        Cycle cycle = current.cycle();
        // A day that belongs to no cycle gets a base line of 0.
        row.setBaseLineTemperature(cycle != null ? cycle.baseLineTemperature() : 0f);
        row.invalidate();
    }

    @Override
    public int getItemCount() {
        // The item count is fixed at the calendar's full number of days, whatever the reports
        // hold.
        return MyGregorianCalendar.NUMBER_OF_CALENDAR_DAYS;
    }

    public class GraphRowViewHolder extends RecyclerView.ViewHolder {
        public GraphCalendarViewRowView row;

        public GraphRowViewHolder(View v) {
            super(v);
            row = v.findViewById(R.id.graphcalendar_row);
        }
    }
}
