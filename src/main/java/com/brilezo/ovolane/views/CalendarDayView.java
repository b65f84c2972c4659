/*
 * Renders one cell of a calendar grid. It inflates calendar_daycell into itself, and
 * configureForWeekIndex fills it from a week's DayReport array. That method derives the day's
 * timestamp, stores it as the view tag, and sets the date number, today circle, selection border,
 * ovulation tint and icons, with each icon gated by AppPermissions. A click broadcasts the tag as
 * EVENT_CALENDAR_DAY_CLICKED, and a long click broadcasts the long-click event. clear turns the
 * cell into a blank or month-label cell on the UI thread. preloadDrawables must run before any
 * cell shows an ovulation phase.
 */
package com.brilezo.ovolane.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilezo.ovolane.AppPermissions;
import com.brilezo.ovolane.Cycle;
import com.brilezo.ovolane.DayReport;
import com.brilezo.ovolane.MyGregorianCalendar;
import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.R;
import com.brilezo.ovolane.types.Events;

import java.util.Locale;

public class CalendarDayView extends RelativeLayout {
    /**
     * The first cell's init fetches this from the application instance, and every cell shares it
     * from then on.
     */
    static private AppPermissions sAppPermissions;

    public RelativeLayout selectPane;
    public View seperatorLine;
    public ImageView todayCircle;
    public ImageView bleeding;
    public ImageView heart;
    public ImageView pencil;
    public TextView monthLabel;
    public TextView calendarDay;
    public TextView temperature;

    static int RecycleDayNumber;

    private Context mContext;
    /**
     * Indexed by DayReport.cyclePhaseStatus(). configureForWeekIndex draws only phases 5 to 14, so
     * the remaining entries act as transparent placeholders.
     */
    static int[] ovulationDaysIds = new int[]{
            R.drawable.ovulation_gradient_transparent, //0
            R.drawable.ovulation_gradient_transparent, //1
            R.drawable.ovulation_gradient_transparent, //2
            R.drawable.ovulation_gradient_transparent, //3
            R.drawable.ovulation_gradient_transparent, //4
            R.drawable.ovulation_proestrus_estrus, //5
            R.drawable.ovulation_gradient_transparent, //6
            R.drawable.ovulation_estrus, //7
            R.drawable.ovulation_gradient_transparent, //8
            R.drawable.ovulation_estrus_ovulation, //9
            R.drawable.ovulation_ovulation, //10
            R.drawable.ovulation_ovulation_metestrus, //11
            R.drawable.ovulation_metestrus, //12
            R.drawable.ovulation_metestrus_luteinisation, //13
            R.drawable.ovulation_gradient_transparent, //14
            R.drawable.ovulation_gradient_transparent, //15
    };
    /**
     * These are shared Drawable instances. configureForWeekIndex gives each cell its own mutated
     * copy, so alpha changes stay off the resource cache and off the other cells.
     */
    static Drawable[] ovulationDays = new Drawable[16];

    /**
     * Fills indices 0 to 14 only, so index 15 stays null. Calling configureForWeekIndex for phases
     * 5 to 14 before this has run throws a NullPointerException on the null slot.
     */
    public static void preloadDrawables(Context context) {
        for (int i = 0; i < 15; i++) {
            ovulationDays[i] = ResourcesCompat.getDrawable(context.getResources(), ovulationDaysIds[i], null);
        }
    }

    public CalendarDayView(Context context) {
        super(context);
        init(context);
    }

    public CalendarDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalendarDayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors. Passing this as the root attaches the inflated children to
     * the cell, which is what lets findViewById find them.
     */
    private void init(Context context) {
        if (sAppPermissions == null) sAppPermissions = OvolaneApplication.getInstance().getPermissions();
        mContext = context;
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.calendar_daycell, this);
        selectPane = findViewById(R.id.dayview_select);
        seperatorLine = findViewById(R.id.dayview_blackline);
        todayCircle = findViewById(R.id.dayview_circle);
        bleeding = findViewById(R.id.dayview_blood);
        heart = findViewById(R.id.dayview_hearts);
        pencil = findViewById(R.id.dayview_pencil);
        monthLabel = findViewById(R.id.dayview_month);
        calendarDay = findViewById(R.id.dayview_day);
        temperature = findViewById(R.id.dayview_temperature);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Events.EVENT_CALENDAR_DAY_CLICKED);
                // The tag is cast to Integer, so it must always hold an Integer. clear sets it to
                // 0 and configureForWeekIndex sets it to the day timestamp.
                intent.putExtra(Events.EXTRA_TIMESTAMP, ((Integer) v.getTag()).intValue());
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent intent = new Intent(Events.EVENT_CALENDAR_DAY_LONG_CLICKED);
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
                // Returning true consumes the long press, so the ordinary click handler does not
                // also fire.
                return true;
            }
        });

        // Setting a click listener makes the view clickable, so this call must come after it to
        // start the cell disabled until configureForWeekIndex enables it.
        setClickable(false);
    }

    /**
     * Requires mContext to be an Activity, or the cast throws. An empty label hides monthLabel,
     * and any other text is shown in upper case.
     */
    public void clear(final String monthLabelText) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTag(0);
                heart.setVisibility(View.INVISIBLE);
                bleeding.setVisibility(View.INVISIBLE);
                pencil.setVisibility(View.INVISIBLE);
                temperature.setVisibility(View.INVISIBLE);
                todayCircle.setVisibility(View.INVISIBLE);
                seperatorLine.setVisibility(View.INVISIBLE);
                if (monthLabelText.length() > 0) {
                    monthLabel.setVisibility(View.VISIBLE);
                    monthLabel.setText(monthLabelText.toUpperCase());
                } else monthLabel.setVisibility(View.INVISIBLE);
                calendarDay.setText("");
                setSelected(false);
                // Removes any ovulation tint left over from an earlier configureForWeekIndex call
                // on this recycled cell.
                setBackgroundResource(0);
                setClickable(false);
            }
        });
    }

    @Override
    public void setSelected(boolean flag) {
        if (flag) {
            Drawable selected = ResourcesCompat.getDrawable(getResources(), R.drawable.select_day_border , null);
            selectPane.setBackground(selected);
        } else {
            selectPane.setBackgroundResource(0);
        }
    }

    /**
     * weekRef counts weeks from the calendar start. dayRef is the column and indexes weekReports,
     * so it must be within that array. dateStamp is the selected day's timestamp.
     */
    public void configureForWeekIndex(int weekRef, int dayRef, DayReport[] weekReports, int dateStamp) {
        setClickable(true);
        setLongClickable(true);
        monthLabel.setVisibility(View.INVISIBLE);
        seperatorLine.setVisibility(View.VISIBLE);
        // Example: with weekRef 2 and dayRef 3, the result is UTC_CALENDAR_START_TIMESTAMP +
        // 2*ONE_WEEK + 3*ONE_DAY, which is the start of that day.
        int dayTimeRef = (weekRef * MyGregorianCalendar.ONE_WEEK) + MyGregorianCalendar.UTC_CALENDAR_START_TIMESTAMP + (dayRef * MyGregorianCalendar.ONE_DAY);
        setTag(dayTimeRef);
        calendarDay.setText(String.format(Locale.getDefault(), "%02d", MyGregorianCalendar.getInstance().dayNumberForWeekIndex(weekRef,dayRef)));
        // The UTC day stamp is converted to local time before it is compared with today's local
        // stamp.
        boolean isTodaysDate = MyGregorianCalendar.getInstance().localTimeStampForUTCTimeStamp(dayTimeRef) == MyGregorianCalendar.getInstance().todaysDateStamp(MyGregorianCalendar.LOCAL_TIME);
        // Selection needs exact equality, so dateStamp must be a day start built the same way as
        // dayTimeRef.
        boolean isSelectDate = dayTimeRef == dateStamp;
        if (isSelectDate) {
            Drawable selected = ResourcesCompat.getDrawable(getResources(), R.drawable.select_day_border , null);
            selectPane.setBackground(selected);
        } else selectPane.setBackgroundResource(0);
        int dayColor = R.color.deepPurple;
        if (weekReports[dayRef] != null) {
            DayReport thisReport = weekReports[dayRef];
            int cyclePhaseStatus = thisReport.cyclePhaseStatus();
            boolean isPredicted = thisReport.isPredicted();
            if (cyclePhaseStatus > 4 && cyclePhaseStatus < 15) {
                // Opacity is 255*0.5*0.25 = 31.875, rounded to 32, for predicted days, and
                // 255*0.5*0.5 = 63.75, rounded to 64, for confirmed ones.
                int opacity = Math.round(isPredicted ? 0xFF * 0.5f * 0.25f : 0xFF * 0.5f * 0.5f);
                final Drawable drawable = ovulationDays[cyclePhaseStatus].getConstantState().newDrawable().mutate();
                drawable.setAlpha(opacity);
                setBackground(drawable);
            } else setBackgroundResource(0);
            boolean isMenstruating = thisReport.cyclePhase().isMenstruating() && sAppPermissions.viewMenstruation();
            boolean hasNotes = sAppPermissions.viewNotes() && thisReport.notes().length() > 0;
            // A temperature above 0 counts as measured. The text is set even when permissions keep
            // it hidden.
            float t = thisReport.baseTemperature(0);
            boolean hasTemperature = false;
            if (t > 0) {
                hasTemperature = sAppPermissions.viewBaseTemperature();
                temperature.setText(String.format(Locale.getDefault(),"%.1f°", t));
            }
            heart.setVisibility((thisReport.mated() && sAppPermissions.viewMating()) ? VISIBLE : INVISIBLE);
            temperature.setVisibility(hasTemperature ? VISIBLE : INVISIBLE);
            bleeding.setVisibility(isMenstruating ? VISIBLE : INVISIBLE);
            pencil.setVisibility(hasNotes ? VISIBLE : INVISIBLE);
            // With no temperature showing, the icons get more weight. When a temperature is shown,
            // bleeding drops to 0.5 or 0.15 and the pencil to 0.2, so the number stays readable.
            if (!hasTemperature) {
                if (isMenstruating) {
                    if (isPredicted) {
                        bleeding.setAlpha(0.15f);
                        // A predicted bleed is shown only if a next cycle exists and its first day
                        // is unconfirmed. If cycle() is null, the visibility set above is kept.
                        Cycle thisCycle = thisReport.cycle();
                        if (thisCycle != null) {
                            Cycle nextCycle = thisCycle.neighbor(1);
                            if (nextCycle != null && !nextCycle.firstDayIsConfirmed())
                                bleeding.setVisibility(VISIBLE);
                            else bleeding.setVisibility(INVISIBLE);
                        }
                    } else {
                        bleeding.setAlpha(1f);
                        // The notes pencil is dimmed behind a confirmed bleeding icon.
                        if (hasNotes) pencil.setAlpha(0.4f);
                    }
                } else if (hasNotes) {
                    pencil.setAlpha(1f);
                }
            } else {
                if (isMenstruating) {
                    bleeding.setAlpha(!isPredicted ? 0.5f : 0.15f);
                } else if (hasNotes) {
                    pencil.setAlpha(0.2f);
                }
            }
        } else {
            heart.setVisibility(INVISIBLE);
            bleeding.setVisibility(INVISIBLE);
            pencil.setVisibility(INVISIBLE);
            temperature.setVisibility(INVISIBLE);
        }
        // The last two columns, dayRef 5 and 6, use darkRed.
        if (dayRef > 4) dayColor = R.color.darkRed;
        if (isTodaysDate) todayCircle.setVisibility(VISIBLE);
        else todayCircle.setVisibility(INVISIBLE);
        // An ovulating day's number turns red, overriding the column colour.
        int lblColor = (weekReports[dayRef] != null && weekReports[dayRef].isOvulating()) ? R.color.red : dayColor;
        final int color = ResourcesCompat.getColor(getResources(), lblColor, null);
        calendarDay.setTextColor(color);
    }
}
