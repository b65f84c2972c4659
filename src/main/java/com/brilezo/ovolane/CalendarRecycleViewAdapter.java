/*
 * Feeds a RecyclerView of calendar week rows. The calendar singleton gives the row count and maps
 * each position to a week index and a row part, and each bound row fills seven day views from that
 * week's day reports. A week that contains a month's 1st takes two rows, and binding hides in each
 * row the days that belong to the other one, so every month starts on a row of its own.
 */
package com.brilezo.ovolane;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilezo.ovolane.types.WeekIndexFlags;
import com.brilezo.ovolane.views.CalendarDayView;

public class CalendarRecycleViewAdapter extends RecyclerView.Adapter<CalendarRecycleViewAdapter.CalendarListViewHolder> {

    @Override
    public CalendarRecycleViewAdapter.CalendarListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_weekrow, parent, false);

        CalendarListViewHolder viewHolder = new CalendarListViewHolder(v);
        // Slots 0 to 6 run from Monday to Sunday, matching the day offset i used in
        // onBindViewHolder.
        viewHolder.days[0] = v.findViewById(R.id.dayview_monday);
        viewHolder.days[1] = v.findViewById(R.id.dayview_tuesday);
        viewHolder.days[2] = v.findViewById(R.id.dayview_wednesday);
        viewHolder.days[3] = v.findViewById(R.id.dayview_thursday);
        viewHolder.days[4] = v.findViewById(R.id.dayview_friday);
        viewHolder.days[5] = v.findViewById(R.id.dayview_saturday);
        viewHolder.days[6] = v.findViewById(R.id.dayview_sunday);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CalendarRecycleViewAdapter.CalendarListViewHolder holder, int position) {

        // A week spanning two months is split into two rows: the row of the new month shows the
        // days from the 1st on, the other row shows the days before it.
        WeekIndexFlags iflags = MyGregorianCalendar.getInstance().weekIndexForRowIndex(position);
        // Tail row: visible starts false and turns on at the 1st for the rest of the row. Other
        // rows: it starts true and turns off at the 1st for the rest. Example: for Mon 29 to Sun
        // 4, the other row shows 29 to 31 with the month label in Thursday's cell, and the tail
        // row shows the 1st to the 4th.
        final boolean monthView = iflags.fragment == MyGregorianCalendar.WeekIndexFragment.WEEK_TAIL;
        boolean visible = !monthView;
        DayReport[] days = Calendar.getInstance().getWeek(iflags.weekIndex);
        for(int i = 0; i < 7; i++) {
            final int     dayNum    = MyGregorianCalendar.getInstance().dayNumberForWeekIndex(iflags.weekIndex, i);
            String        monthStr  = "";

            if(monthView) {
                visible = visible || dayNum == 1;
            } else {
                visible = visible && dayNum != 1;
                if(!visible && dayNum == 1) {
                    monthStr = MyGregorianCalendar.getInstance().monthStringForWeekIndex(iflags.weekIndex, i + 1);
                }
            }

            if(visible) {
                // Hands each cell the whole week's reports together with its day offset.
                holder.days[i].configureForWeekIndex(iflags.weekIndex, i, days, 0);
            } else {
                // Hidden cells are cleared; only the cell of the 1st in a non-tail row gets a
                // month label.
                holder.days[i].clear(monthStr);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The row position itself serves as the item id.
        return position;
    }

    @Override
    public int getItemCount() {
        // One position per row; weeks holding a 1st take two rows.
        return MyGregorianCalendar.getInstance().rowCount();
    }

    /**
     *
     * A single week row in the calendar view, holding one CalendarDayView
     * for each day in the week.
     *
     */
    public class CalendarListViewHolder extends RecyclerView.ViewHolder {
        public int position;
        public View view;
        public CalendarDayView[] days;

        public CalendarListViewHolder(View v) {
            super(v);
            this.view = v;
            // Sized for seven days and filled by onCreateViewHolder right after construction.
            this.days = new CalendarDayView[7];
        }
    }
}
