/*
 * Draws one day-wide column of a cycle-phase temperature chart and keeps a few sibling views of
 * that column in step. The chart scale is shared by every row and comes through static setters:
 * temperature bounds in tenths, pixels per step, bottom offset, rounding and grid step count. Each
 * row gets its own day report, its two neighbour reports, a baseline temperature, a direction flag
 * and a today flag. onDraw paints a left-to-right gradient chosen from the day's phase, the grid,
 * and a curve from mid-way to one neighbour through the day's point to mid-way to the other. It
 * then adds a dashed baseline and a sample bitmap at the day's point. Sibling views are looked up
 * on attach, so a row must be attached and given a report before it draws, and a click highlights
 * the row briefly and broadcasts the day's timestamp locally.
 */
package com.brilezo.ovolane;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilezo.ovolane.fragment.GraphCalendarFragment;
import com.brilezo.ovolane.types.CervicalMucusIndex;
import com.brilezo.ovolane.types.CyclePhaseID;

import java.util.Locale;

/**
 * Static fields hold the chart scale shared by every row, so a setter call changes all rows on
 * their next draw; the instance fields describe one day and its two neighbours.
 */
public class GraphCalendarViewRowView extends View {
    final static String TAG = "GCVRV";

    // Static vars for all instances of this widget
    private static int _height;
    /**
     * Read only while LABEL_POSITION is still 0, so setTimeLabelSize must run before the first row
     * draws or onDraw throws a NullPointerException.
     */
    private static Rect _timeLabelSize;
    /**
     * Count of grid steps; doDrawHorizontalLines places lines at steps from 0 up to this count.
     */
    private static int SCALE_STEPS;
    /**
     * Pixels between two grid steps; one step is one unit of a reading multiplied by ten, so a
     * scaled reading 3 units above LO_TEMPERATURE sits 3 * _lineDistance pixels above the zero
     * line.
     */
    private static float _lineDistance;
    /**
     * Added to the view height to place the zero line: a value equal to LO_TEMPERATURE is drawn at
     * y = height + _bottomOffset, which lies below the view when the offset is positive.
     */
    private static float _bottomOffset;
    /**
     * Bounds in the same ×10 unit as the scaled readings; readings below LO are off the chart and
     * readings at or above HI are clamped.
     */
    private static int LO_TEMPERATURE;
    private static int HI_TEMPERATURE;
    /**
     * Passed to DayReport.baseTemperature for each of the three readings.
     */
    private static float _rounding;
    private static float _scaleFactor;
    /**
     * Centre x for a time label, computed once by whichever row draws first and then shared by all
     * rows.
     */
    private static float LABEL_POSITION;

    /**
     * Dash pattern of 14 pixels drawn and 12 skipped, used for interpolated, fever,
     * baseline-crossing and baseline segments.
     */
    DashPathEffect mDashPathEffect;
    Path mGraphPath;
    Path mHorizontalLinesPath;
    Path mVerticalLinesPath;

    /**
     * Stored ×10 by setBaseLineTemperature, in the same unit as LO_TEMPERATURE.
     */
    private float _baselineTemperature;
    /**
     * True: the left half of the curve leads from the previous day and the right half to the next;
     * false mirrors this, so the left half uses the next day and the right half the previous one.
     */
    private boolean _forward;
    /**
     * Set by drawLineForCyclePhase when both of its distance tests pass.
     */
    private boolean _dashAsDashCan = false;
    /**
     * Reset to false at the start of each onDraw; drawLineForCyclePhase reads _previousIsOutlier
     * and _nextIsOutlier.
     */
    private boolean _previousIsOutlier = false;
    private boolean _currentIsOutlier = false;
    private boolean _nextIsOutlier = false;

    /**
     * Copied from the reports in onDraw; each is overwritten only when the matching report is
     * non-null.
     */
    boolean previousHasFever = false;
    boolean currentHasFever = false;
    boolean nextHasFever = false;

    private DayReport currentDayReport;
    private DayReport nextDayReport;
    private DayReport previousDayReport;
    /**
     * Reused as the sample bitmap's destination so drawing allocates no Rect.
     */
    Rect mBallRect = new Rect();

    private GraphCalendarFragment mGraphCalendarFragment;

    /**
     * Shared by every row and replaced by init on each construction, so all rows draw with the
     * Paint made by the most recently constructed row.
     */
    private static Paint mPaint = new Paint();
    /**
     * Shared by every row; setBackgroundPaint sets its shader or colour and its alpha right before
     * each background fill.
     */
    private static Paint mBackgroundPaint = new Paint();

    private static AppPermissions sAppPermissions = null;

    /**
     * Width 200 matches baseLineView.setWidth(200); the margins are reset on each draw that shows
     * the baseline label.
     */
    FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT);

    private Rect mBounds;
    private Canvas mCanvas;
    private boolean _isToday;

    /**
     * True for 100 ms after a click; setBackgroundPaint then paints a translucent gray instead of
     * the phase gradient.
     */
    private boolean mHighlighted = false;

    /**
     * Views owned by the parent and grandparent layouts, found in onAttachedToWindow; onDraw uses
     * them without null checks.
     */
    private ImageView heartImage;
    private ImageView pencilImage;
    private ImageView todayImage;
    private TextView baseLineView;

    /**
     * Every constructor funnels into init, which casts the context to Activity, so any other
     * Context throws ClassCastException.
     */
    public GraphCalendarViewRowView(Context context) {
        super(context);
        init(context);
    }

    public GraphCalendarViewRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GraphCalendarViewRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The fragment found by this tag supplies the sample bitmaps onDraw paints; if it is
        // absent the field is null and onDraw throws as soon as it draws a ball.
        mGraphCalendarFragment = (GraphCalendarFragment) ((Activity) context).getFragmentManager().findFragmentByTag("FRAGMENT_GRAPHCALENDAR");
        // Stored in a static field, so every row uses the permissions read last.
        sAppPermissions = OvolaneApplication.getInstance().getPermissions();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Shows the gray highlight for 100 ms. new Handler() binds to the calling thread's Looper,
     * which is the UI thread when called from the click listener, so the reset and second
     * invalidate run there.
     */
    private void highlight() {
        mHighlighted = true;
        invalidate();
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            mHighlighted = false;
            invalidate();
        }, 100L);
    }

    /**
     * Only a redraw; sizes and the static scale values are not recomputed here.
     */
    @Override protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        invalidate();
    }

    /**
     * The click handler and sibling lookups need a parent, so they are set up on attach rather
     * than in the constructor; the Paths created here must exist before onDraw runs.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setOnClickListener(v -> {
            // A click before a report is set does nothing.
            if (currentDayReport != null) {
                int timestamp = currentDayReport.utcTimestamp();
                // The timestamp is also kept as the view's tag, so code holding the view can read
                // which day it shows.
                setTag(timestamp);
                highlight();
                Intent clickedIntent = new Intent("EVENT_CALENDAR_DAY_CLICKED");
                clickedIntent.putExtra("EXTRA_TIMESTAMP", timestamp);
                // Sent through LocalBroadcastManager, so only receivers registered in this app for
                // EVENT_CALENDAR_DAY_CLICKED get the timestamp.
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(clickedIntent);
            }
        });

        // The parent must be a FrameLayout holding the baseline label, and the grandparent must
        // hold the today, heart and pencil views; a missing id leaves a field null and onDraw then
        // throws.
        todayImage = ((ViewGroup) getParent().getParent()).findViewById(R.id.graphcalendar_dayofmonth_today_background);
        heartImage = ((ViewGroup) getParent().getParent()).findViewById(R.id.graphcalendar_heart);
        baseLineView = ((FrameLayout) getParent()).findViewById(R.id.graphcalendar_baseline_label);
        pencilImage = ((ViewGroup) getParent().getParent()).findViewById(R.id.graphcalendar_pencil);
        mBounds = new Rect(0, 0, this.getHeight(), this.getWidth());
        mVerticalLinesPath = new Path();
        mHorizontalLinesPath = new Path();
        mDashPathEffect = new DashPathEffect(new float[]{14.0f, 12.0f}, 0.0f);
        mGraphPath = new Path();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the listener and three sibling references; a draw after detach would throw on
        // the null today view.
        setOnClickListener(null);
        todayImage = null;
        heartImage = null;
        baseLineView = null;
    }

    /**
     * The setters only store the report and do not call invalidate, so a change appears on the
     * row's next draw.
     */
    public void setCurrentDayReport(DayReport currentDayReport) {
        this.currentDayReport = currentDayReport;
    }

    public void setPreviousDayReport(DayReport previousDayReport) {
        this.previousDayReport = previousDayReport;
    }

    public void setNextDayReport(DayReport nextDayReport) {
        this.nextDayReport = nextDayReport;
    }

    /**
     * Picks the background Paint for this draw. The normal branch runs the gradient horizontally
     * from x = 0 to the view width, so topColor is the left edge colour and bottomColor the right
     * edge colour despite their names. That branch needs a non-null currentDayReport.
     */
    protected void setBackgroundPaint() {
        if (mHighlighted) {
            mBackgroundPaint.setColor(getResources().getColor(R.color.gray));
            mBackgroundPaint.setShader(null);
            mBackgroundPaint.setAlpha(120);
        } else {
            // Defaults kept by any case that leaves a colour unset. A predicted
            // OVULATION_METESTRUS day keeps topColor predicted_ovulation and gets bottomColor
            // predicted_fertile. A MENSTRUATION_PROESTRUS day whose following day is predicted
            // keeps bottomColor predicted_infertile in both palettes.
            int topColor = R.color.predicted_ovulation;
            int bottomColor = R.color.predicted_infertile;

            CyclePhase phase = currentDayReport.cyclePhase();

            // Gradient colors by cycle phase status code
            if (phase.predicted) {
                // Predicted phases use the predicted_ colour resources; the else branch handles
                // the same statuses with the recorded ones.
                switch (phase.status) {
                    case CyclePhaseID.ESTRUS_OVULATION:
                        topColor = R.color.predicted_fertile;
                        bottomColor = R.color.predicted_ovulation;
                        break;
                    case CyclePhaseID.MENSTRUATION:
                        topColor = R.color.predicted_menstruation;
                        bottomColor = R.color.predicted_menstruation;
                        break;
                    case CyclePhaseID.MENSTRUATION_PROESTRUS:
                        // neighbor(1) is the following day. Both branches set the same top colour
                        // and differ only in the bottom colour.
                        DayReport followingDay = currentDayReport.neighbor(1);
                        if (followingDay != null && followingDay.cyclePhase().predicted) {
                            topColor = R.color.predicted_menstruation;
                        } else {
                            topColor = R.color.predicted_menstruation;
                            bottomColor = R.color.infertile;
                        }
                        break;
                    case CyclePhaseID.PROESTRUS_ESTRUS:
                        topColor = R.color.predicted_infertile;
                        bottomColor = R.color.predicted_fertile;
                        break;
                    case CyclePhaseID.ESTRUS_GIRL:
                    case CyclePhaseID.ESTRUS:
                    case CyclePhaseID.ESTRUS_BOY:
                    case CyclePhaseID.METESTRUS:
                        topColor = bottomColor = R.color.predicted_fertile;
                        break;
                    case CyclePhaseID.OVULATION_METESTRUS:
                        bottomColor = R.color.predicted_fertile;
                        break;
                    case CyclePhaseID.LUTEINISATION_MENSTRUATION:
                        // A missing or recorded preceding day gives a recorded infertile left
                        // edge; a predicted preceding day gives predicted_infertile.
                        DayReport precedingDay = currentDayReport.neighbor(-1);
                        if (precedingDay == null || !precedingDay.cyclePhase().predicted) {
                            topColor = R.color.infertile;
                        } else {
                            topColor = R.color.predicted_infertile;
                        }
                        bottomColor = R.color.predicted_menstruation;
                        break;
                    case CyclePhaseID.METESTRUS_LUTEINISATION:
                        topColor = R.color.predicted_fertile;
                        bottomColor = R.color.predicted_infertile;
                        break;
                    default:
                        bottomColor = topColor = R.color.predicted_infertile;
                        break;
                }
            } else {
                switch (phase.status) {
                    case CyclePhaseID.ESTRUS_OVULATION:
                        topColor = R.color.fertile;
                        bottomColor = R.color.ovulation;
                        break;
                    case CyclePhaseID.OVULATION_METESTRUS:
                        topColor = R.color.ovulation;
                        bottomColor = R.color.fertile;
                        break;
                    case CyclePhaseID.MENSTRUATION_PROESTRUS:
                        // As in the predicted branch, the right edge falls back to the
                        // predicted_infertile default when the following day is predicted.
                        DayReport followingDay = currentDayReport.neighbor(1);
                        if (followingDay != null && followingDay.cyclePhase().predicted) {
                            topColor = R.color.menstruation;
                        } else {
                            topColor = R.color.menstruation;
                            bottomColor = R.color.infertile;
                        }
                        break;
                    case CyclePhaseID.MENSTRUATION:
                        topColor = R.color.menstruation;
                        bottomColor = R.color.menstruation;
                        break;
                    case CyclePhaseID.LUTEINISATION_MENSTRUATION:
                        DayReport precedingDay = currentDayReport.neighbor(-1);
                        // The left edge uses predicted_infertile whenever the preceding day is
                        // predicted, even though this day is recorded.
                        if (precedingDay == null || !precedingDay.cyclePhase().predicted) {
                            topColor = R.color.infertile;
                        } else {
                            topColor = R.color.predicted_infertile;
                        }
                        bottomColor = R.color.menstruation;
                        break;
                    case CyclePhaseID.ESTRUS_GIRL:
                    case CyclePhaseID.ESTRUS:
                    case CyclePhaseID.ESTRUS_BOY:
                    case CyclePhaseID.METESTRUS:
                        topColor = R.color.fertile;
                        bottomColor = R.color.fertile;
                        break;
                    case CyclePhaseID.PROESTRUS_ESTRUS:
                        topColor = R.color.infertile;
                        bottomColor = R.color.fertile;
                        break;
                    case CyclePhaseID.METESTRUS_LUTEINISATION:
                        topColor = R.color.fertile;
                        bottomColor = R.color.infertile;
                        break;
                    default:
                        // Statuses not listed, such as LUTEINISATION, fill the whole width with
                        // one colour.
                        bottomColor = topColor = R.color.infertile;
                        break;
                }
            }

            Context context = this.getContext();
            LinearGradient shader;
            // A new LinearGradient is built on every draw because it depends on the current width
            // and colours; CLAMP only matters outside 0..width, which the background rect does not
            // reach.
            shader = new LinearGradient(0, 0, this.getWidth(), 0,
                    ResourcesCompat.getColor(context.getResources(), topColor, null),
                    ResourcesCompat.getColor(context.getResources(), bottomColor, null),
                    Shader.TileMode.CLAMP);

            mBackgroundPaint.setShader(shader);
            // Restores the opacity left at 120 by a highlighted draw.
            mBackgroundPaint.setAlpha(255);
        }
    }

    /**
     * A mating heart takes priority over the notes pencil: at most one of them is shown.
     */
    void doApplyPermissions() {
        // Nothing changes when no report is set, so the icons keep their last state; onDraw calls
        // this on every draw.
        if (currentDayReport != null) {
            if (currentDayReport.mated() && sAppPermissions.viewMating()) {
                heartImage.setVisibility(VISIBLE);
                pencilImage.setVisibility(View.GONE);
            } else if (currentDayReport.notes().length() > 0 && sAppPermissions.viewNotes()) {
                pencilImage.setVisibility(VISIBLE);
                heartImage.setVisibility(View.GONE);
            } else {
                pencilImage.setVisibility(View.GONE);
                heartImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Draws the column borders at x = 0 and x = width. It also sets stroke width 2, alpha 255 and
     * no path effect, which doDrawHorizontalLines relies on because it only changes the colour, so
     * the two must run in this order.
     */
    void doDrawVerticalLine(Canvas canvas) {
        int color = ResourcesCompat.getColor(getResources(), R.color.verticalLine, null);

        mPaint.setColor(color);
        mPaint.setStrokeWidth(2);
        mPaint.setTextSize(30);
        mPaint.setAlpha(255);
        mPaint.setPathEffect(null);

        mVerticalLinesPath.moveTo(0, 0);
        mVerticalLinesPath.lineTo(0, getHeight());

        mVerticalLinesPath.moveTo(getWidth(), 0);
        mVerticalLinesPath.lineTo(getWidth(), getHeight());
        canvas.drawPath(mVerticalLinesPath, mPaint);
        // rewind clears the path but keeps its storage for the next draw.
        mVerticalLinesPath.rewind();
    }

    /**
     * Grid lines sit at y = height + _bottomOffset - step * _lineDistance. With SCALE_STEPS 14,
     * light lines go at odd steps 1 to 13 and dark lines at steps 0, 4, 6, 8 and 10. Gray lines go
     * at steps 2 and 12, which the gray loop draws whatever SCALE_STEPS is.
     */
    void doDrawHorizontalLines(Canvas canvas) {
        int color;
        color = ResourcesCompat.getColor(getResources(), R.color.lightHorizontalLine, null);

        mPaint.setColor(color);

        for (int y = 1; y < SCALE_STEPS + 1; y += 2) {
            mHorizontalLinesPath.moveTo(0, getHeight() + _bottomOffset - _lineDistance * y);
            mHorizontalLinesPath.lineTo(getWidth(), (getHeight() + _bottomOffset) - y * _lineDistance);
        }
        canvas.drawPath(mHorizontalLinesPath, mPaint);
        mHorizontalLinesPath.rewind();

        color = ResourcesCompat.getColor(getResources(), R.color.darkHorizontalLine, null);

        mPaint.setColor(color);
        for (int y = 0; y < SCALE_STEPS; y += 2) {
            // Steps 2 and 12 are left to the gray pass below so they are not drawn twice.
            if (y == 2 || y == 12)
                continue;
            mHorizontalLinesPath.moveTo(0, getHeight() + _bottomOffset - _lineDistance * y);
            mHorizontalLinesPath.lineTo(getWidth(), (getHeight() + _bottomOffset) - y * _lineDistance);
        }
        canvas.drawPath(mHorizontalLinesPath, mPaint);
        mHorizontalLinesPath.rewind();

        color = ResourcesCompat.getColor(getResources(), R.color.gray, null);

        mPaint.setColor(color);
        for (int y = 2; y < 13; y += 10) {
            mHorizontalLinesPath.moveTo(0, getHeight() + _bottomOffset - _lineDistance * y);
            mHorizontalLinesPath.lineTo(getWidth(), (getHeight() + _bottomOffset) - y * _lineDistance);
        }
        canvas.drawPath(mHorizontalLinesPath, mPaint);
    }

    /**
     * Draw order matters: background, then borders and grid, then the curve, baseline, ball and
     * sibling views, each painted over the previous.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 0 marks a value not yet computed; the first row to draw centres the time label in its
        // width, and all rows then share that value.
        if (LABEL_POSITION == 0) {
            LABEL_POSITION = ((float) this.getWidth() - _timeLabelSize.width()) / 2;
        }

        doApplyPermissions();

        int baselineCrossings = 0;
        // getWidth() / 2 is integer division, so a 45-pixel row centres the point at x = 22.
        float centerX = this.getWidth() / 2;
        // A Y of 0 means the point is not on the chart, and the tests below check > 0 for
        // presence.
        float previousY = 0.0f;
        float currentY = 0.0f;
        float nextY = 0.0f;
        float baseY = 0.0f;
        boolean currentIsMissing = false;
        int currentUtcTimestamp = 0;
        int previousUtcTimestamp = 0;
        int nextUtcTimestamp = 0;
        // Stays 0 without a report, which fails every status range test below.
        int cyclePhaseStatus = 0;

        if (currentDayReport != null) {
            cyclePhaseStatus = currentDayReport.cyclePhaseStatus();
        }

        setBackgroundPaint();
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBackgroundPaint);

        doDrawVerticalLine(canvas);
        doDrawHorizontalLines(canvas);

        _previousIsOutlier = false;
        _currentIsOutlier = false;
        _nextIsOutlier = false;

        // baseY stays 0, hiding the baseline thread and label, when the baseline is below LO.
        // Example: height 300, _bottomOffset 20, _lineDistance 10, LO 355 and a baseline of 364
        // give 320 - 9 * 10 = 230.
        if (_baselineTemperature >= LO_TEMPERATURE) {
            baseY = (this.getHeight() + _bottomOffset) - (_baselineTemperature - LO_TEMPERATURE) * _lineDistance;
        }

        if (currentDayReport != null) {
            currentHasFever = currentDayReport.hasFever();
            currentUtcTimestamp = currentDayReport.utcTimestamp();
            // Scaling by 10 puts the reading in the unit of LO and HI. Below LO the day counts as
            // missing and may be interpolated; at or above HI it is drawn at the fixed level 372.5
            // rather than at HI.
            float current = currentDayReport.baseTemperature(_rounding) * 10.0f;
            if (current >= LO_TEMPERATURE) {
                if (current >= HI_TEMPERATURE) {
                    current = 372.5f;
                }
                currentY = (this.getHeight() + _bottomOffset) - (current - LO_TEMPERATURE) * _lineDistance;
            } else {
                currentIsMissing = true;
            }
        }

        if (previousDayReport != null) {
            previousHasFever = previousDayReport.hasFever();
            previousUtcTimestamp = previousDayReport.utcTimestamp();
            // Unlike the current day, a neighbour below LO is only left off the chart with Y 0,
            // not marked missing.
            float previous = previousDayReport.baseTemperature(_rounding) * 10.0f;
            if (previous >= LO_TEMPERATURE) {
                if (previous >= HI_TEMPERATURE) {
                    previous = 372.5f;
                }
                previousY = (this.getHeight() + _bottomOffset) - (previous - LO_TEMPERATURE) * _lineDistance;
            }
        }

        if (nextDayReport != null) {
            nextHasFever = nextDayReport.hasFever();
            nextUtcTimestamp = nextDayReport.utcTimestamp();
            float next = nextDayReport.baseTemperature(_rounding) * 10.0f;
            if (next >= LO_TEMPERATURE) {
                if (next >= HI_TEMPERATURE) {
                    next = 372.5f;
                }
                nextY = (this.getHeight() + _bottomOffset) - (next - LO_TEMPERATURE) * _lineDistance;
            }
        }

        // Only a missing current day between two charted neighbours is interpolated. Every other
        // case takes the else branch, even with a missing current day, and currentY then stays 0
        // so no curve is drawn.
        if (currentIsMissing && nextY > 0 && previousY > 0) {
            int toCurrentFromTimestamp;
            int fromNextToPreviousDays = Math.abs(nextUtcTimestamp - previousUtcTimestamp) / MyGregorianCalendar.ONE_DAY;

            // Interpolate only when the missing gap is small enough
            if (fromNextToPreviousDays <= 5) {
                // Linear interpolation in whole days. Previous at day 0 with Y 200 and next at day
                // 4 with Y 160 give -10 per day, so a current day 1 gets Y 190. The neighbours
                // move to 200 and 180, one day either side, and both half segments lie on the same
                // line.
                float segmentHeight = (nextY - previousY) / fromNextToPreviousDays;
                toCurrentFromTimestamp = Math.abs(currentUtcTimestamp - previousUtcTimestamp) / MyGregorianCalendar.ONE_DAY;
                currentY = previousY + toCurrentFromTimestamp * segmentHeight;
                previousY = currentY - segmentHeight;
                nextY = currentY + segmentHeight;
                // The dash stays on the paint for this day's whole curve, since the curve code
                // clears it only when the day is not missing.
                mPaint.setPathEffect(mDashPathEffect);
            }
        } else {
            // A neighbour more than one day away gets the Y one day along the straight line to it,
            // so the half segment ends where that line crosses the edge. Current Y 200 and next Y
            // 170 three days away give next Y 190 and an edge point of 195. The previous day is
            // checked only when the next day needs no change.
            int fromNextToCurrentDays = 0;
            // A 0 timestamp means no next report, and the distance stays 0.
            if (nextUtcTimestamp > 0) {
                fromNextToCurrentDays = (Math.abs(currentUtcTimestamp - nextUtcTimestamp)) / MyGregorianCalendar.ONE_DAY;
            }
            if (fromNextToCurrentDays > 1 && nextY > 0) {
                nextY = currentY - ((currentY - nextY) / fromNextToCurrentDays);
            } else {
                int fromCurrentToPreviousDays = 0;
                if (previousUtcTimestamp > 0) {
                    fromCurrentToPreviousDays = Math.abs((currentUtcTimestamp - previousUtcTimestamp)) / MyGregorianCalendar.ONE_DAY;
                }
                if (fromCurrentToPreviousDays > 1 && previousY > 0 ) {
                    previousY = currentY - ((currentY - previousY) / fromCurrentToPreviousDays);
                }
            }
        }

        // Curve style; a dash set by interpolation above is kept.
        mPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.deepPurple, null));
        mPaint.setStrokeWidth(3);

        // The path starts empty on every draw, whatever an earlier draw left in it.
        mGraphPath.rewind();

        // Only draw path if the current temperature is not outside set boundaries
        if (currentY > 0) {
            // In the forward case the left half leads from the previous day; it is skipped for a
            // MENSTRUATION day, whose curve then starts at the centre.
            if (_forward) {
                if (previousY > 0 && cyclePhaseStatus != CyclePhaseID.MENSTRUATION) {
                    // The left half starts at the midpoint of the two days' Y values, which is
                    // where a neighbouring row drawn the same way ends its half, so adjacent rows
                    // join at the shared edge.
                    mGraphPath.moveTo(0, currentY - (currentY - previousY) / 2);
                    mGraphPath.lineTo(centerX, currentY);

                    // For statuses 4 to 9, a segment that crosses the baseline is dashed and
                    // faded, and baselineCrossings counts them to fade the ball later.
                    if (cyclePhaseStatus <= 9 && cyclePhaseStatus > 3 &&
                            ((currentY > baseY && previousY <= baseY) || (currentY <= baseY && previousY > baseY))) {

                        mPaint.setPathEffect(mDashPathEffect);
                        baselineCrossings++;
                        mPaint.setAlpha(60);
                    }

                    // Fever overrides the crossing style: the half turns magenta and dashed and
                    // keeps any lowered alpha.
                    if (previousHasFever || currentHasFever) {
                        mPaint.setPathEffect(mDashPathEffect);
                        mPaint.setColor(Color.MAGENTA);
                    }

                    // The left half is drawn on its own so the right half can take a different
                    // style; the path then restarts at the day's point.
                    canvas.drawPath(mGraphPath, mPaint);
                    mGraphPath.rewind();
                    mGraphPath.moveTo(centerX, currentY);

                    mPaint.setAlpha(255);
                    // An interpolated day keeps its dash on the right half too.
                    if (!currentIsMissing)
                        mPaint.setPathEffect(null);
                } else {
                    mGraphPath.moveTo(centerX, currentY);
                }

                // The right half is drawn for statuses above 3 and for MENSTRUATION. Here
                // cyclePhaseStatus equals the report's status, since currentY > 0 implies a
                // report.
                if (nextY > 0 && (cyclePhaseStatus > 3 || currentDayReport.cyclePhaseStatus() == CyclePhaseID.MENSTRUATION)) {
                    float diff = currentY - nextY;
                    // Ends at the right edge, at the midpoint between the current and next Y.
                    mGraphPath.lineTo(getWidth(), currentY - diff / 2);

                    // This crossing test has no lower status bound and stops below 9, unlike the
                    // left half's 4 to 9 range.
                    if (cyclePhaseStatus < 9 && ((currentY > baseY && nextY <= baseY) ||
                            (currentY <= baseY && nextY > baseY && cyclePhaseStatus < 9))) {
                        mPaint.setPathEffect(mDashPathEffect);
                        baselineCrossings++;
                        mPaint.setAlpha(60);
                    }
                }

                if (nextHasFever || currentHasFever) {
                    mPaint.setPathEffect(mDashPathEffect);
                    mPaint.setColor(Color.MAGENTA);
                }

                // When the right half was skipped the path holds only a moveTo and draws nothing.
                canvas.drawPath(mGraphPath, mPaint);
            } else {
                // Mirror of the forward case: the left half leads from the next day and the right
                // half to the previous day, with the same status and crossing rules.
                if (nextY > 0 && cyclePhaseStatus != CyclePhaseID.MENSTRUATION) {
                    mGraphPath.moveTo(0, currentY - (currentY - nextY) / 2);
                    mGraphPath.lineTo(centerX, currentY);

                    if (cyclePhaseStatus <= 9 && cyclePhaseStatus > 3 &&
                            ((currentY > baseY && nextY <= baseY) || (currentY <= baseY && nextY > baseY))) {
                        mPaint.setPathEffect(mDashPathEffect);
                        baselineCrossings++;
                        mPaint.setAlpha(60);
                    }

                    if (nextHasFever || currentHasFever) {
                        mPaint.setPathEffect(mDashPathEffect);
                        mPaint.setColor(Color.MAGENTA);
                    }

                    canvas.drawPath(mGraphPath, mPaint);
                    mGraphPath.rewind();
                    mGraphPath.moveTo(centerX, currentY);

                    mPaint.setAlpha(255);
                    if (!currentIsMissing)
                        mPaint.setPathEffect(null);
                }
                else
                    mGraphPath.moveTo(centerX, currentY);

                if (previousY > 0 && (cyclePhaseStatus > 3 || currentDayReport.cyclePhaseStatus() == CyclePhaseID.MENSTRUATION)) {
                    float diff = currentY - previousY;
                    mGraphPath.lineTo(getWidth(), currentY - diff / 2);

                    if (cyclePhaseStatus < 9 && ((currentY > baseY && previousY <= baseY) ||
                            (currentY <= baseY && previousY > baseY && cyclePhaseStatus < 9))) {
                        mPaint.setPathEffect(mDashPathEffect);
                        baselineCrossings++;
                        mPaint.setAlpha(60);
                    }
                }

                if (previousHasFever || currentHasFever) {
                    mPaint.setPathEffect(mDashPathEffect);
                    mPaint.setColor(Color.MAGENTA);
                }

                canvas.drawPath(mGraphPath, mPaint);
            }

            // Restores full opacity after any faded crossing; the ball's fade is decided
            // separately below.
            mPaint.setAlpha(255);

            // Draw spider thread when baseline is not outside graph boundary
            if (baseY > 0 && cyclePhaseStatus > 3 && cyclePhaseStatus < 13) {
                mPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.red, null));

                mGraphPath.rewind();
                mPaint.setPathEffect(mDashPathEffect);
                mGraphPath.moveTo(0, baseY);
                mGraphPath.lineTo(getWidth(), baseY);
                canvas.drawPath(mGraphPath, mPaint);
            }
        }

        // The ball marks only measured days; an interpolated day shows just the curve.
        if (!currentIsMissing && currentY > 0) {
            // A third of the width by integer division: a 45-pixel row gives offset 15 and a 30 by
            // 30 ball centred on the day's point.
            float offset = (float) (this.getWidth() / 3);
            mBallRect.set((int) (centerX - offset), (int) (currentY - offset),
                    (int) (centerX + offset), (int) (currentY + offset));

            // Fades the ball when both halves crossed the baseline.
            if (baselineCrossings > 1) {
                mPaint.setAlpha(100);
            }

            Bitmap sampleBitmap = mGraphCalendarFragment.neutralSample;

            // Read from shared preferences on every draw, so toggling the setting shows on the
            // next redraw.
            boolean showMucus = OvolaneApplication.getInstance().getSessionHandler()
                    .getSharedPreferences().getBoolean("CERVICAL_MUCUS", false);

            if (showMucus) {
                // Any index not listed draws the dry sample.
                switch (currentDayReport.cervicalMucusIndex()) {
                    case CervicalMucusIndex.STICKY:
                        sampleBitmap = mGraphCalendarFragment.stickySample;
                        break;
                    case CervicalMucusIndex.CREAMY:
                        sampleBitmap = mGraphCalendarFragment.creamySample;
                        break;
                    case CervicalMucusIndex.WATERY:
                        sampleBitmap = mGraphCalendarFragment.waterySample;
                        break;
                    case CervicalMucusIndex.STRETCHY:
                        sampleBitmap = mGraphCalendarFragment.stretchySample;
                        break;
                    default:
                        sampleBitmap = mGraphCalendarFragment.drySample;
                        break;
                }
            } else {
                sampleBitmap = mGraphCalendarFragment.neutralSample;
            }
            // The paint's alpha applies to the bitmap, so the fade above carries through; the
            // whole bitmap is scaled into mBallRect.
            canvas.drawBitmap(sampleBitmap, null, mBallRect, mPaint);
        }

        int visibility = View.INVISIBLE;
        if (_isToday) {
            visibility = View.VISIBLE;
        }
        // Set on every draw so the marker follows the latest setIsToday value.
        todayImage.setVisibility(visibility);

        // This dereferences currentDayReport without a check, so a row must be given a report
        // before it draws. neighbor(-1) is the preceding day.
        DayReport precedingDay = this.currentDayReport.neighbor(-1);

        // The baseline temperature label is shown only on the day whose preceding day has status
        // 14 and whose day before that has status 13.
        if (precedingDay != null && precedingDay.neighbor(-1) != null && precedingDay.neighbor(-1).cyclePhase().status == CyclePhaseID.METESTRUS_LUTEINISATION &&
                precedingDay.cyclePhase().status == CyclePhaseID.LUTEINISATION && baseY > 0) {

            // _baselineTemperature is stored ×10, so ×0.1 restores it: 36.45 is kept as 364.5 and
            // shown as 36.45° with the default locale's decimal separator.
            String temperatureString = String.format(Locale.getDefault(),
                    "%.2f\u00b0", _baselineTemperature * 0.1f);

            // A left margin of minus the row width plus 6 puts the label's left edge width - 6
            // pixels left of the parent's origin.
            float centerBaseX = this.getWidth();
            float offset = getResources().getDimension(R.dimen.graphcalendar_row_margin_top);

            baseLineView.setVisibility(VISIBLE);
            baseLineView.setWidth(200);
            baseLineView.setText(temperatureString);
            baseLineView.setClipBounds(null);
            baseLineView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.red, null));
            baseLineView.setTextSize(10);

            // The top margin aligns the text with the dashed baseline: baseY plus the row's top
            // margin, minus two thirds of the text size. Example: baseY 230, margin 16 and
            // 30-pixel text give 230 + 16 - 20 = 226.
            mLayoutParams.setMargins((int) (-centerBaseX + 6), (int)(baseY + offset - baseLineView.getTextSize() / 1.5), 0, 0);
            baseLineView.setLayoutParams(mLayoutParams);
        } else {
            // Hidden otherwise so a label from an earlier draw does not stay on screen.
            baseLineView.setVisibility(View.GONE);
        }
    }

    /**
     * Draws both curve halves with outlier and fever styles. Status 0 and statuses 3 to 5 set both
     * distance flags; otherwise a flag is true when the day's Y differs from the target or next Y
     * by over four steps. Outlier halves are dashed at alpha 77, fever halves magenta, others dark
     * gray. The last drawPath strokes the whole path, left half included, with the right half's
     * style.
     */
    void drawLineForCyclePhase(CyclePhase phase, float currentY, float baseY, float currentYTarget, float previousY,
                               float nextY, float secondaryNextY, float center, boolean currentIsOutlier,
                               boolean previousIsOutlier, boolean nextIsOutlier, boolean forward,
                               boolean backward, Canvas canvas) {

        int alpha = 0xff;
        float nearValue = _lineDistance * 4;
        boolean isNearPrevious, isNearNext;

        if (phase.status == 0 || (phase.status >= 3 && phase.status <= 5))
            isNearPrevious = isNearNext = true;
        else {
            isNearPrevious = Math.abs(currentY - currentYTarget) > nearValue;
            isNearNext = Math.abs(currentY - nextY) > nearValue;
        }
        _dashAsDashCan = isNearNext && isNearPrevious;
        boolean hasFever = false;
        boolean showOnMissing;

        // Forward: a missing previous Y falls back to currentYTarget. Backward: the previous slot
        // takes the second-next Y, or the next Y when that is absent.
        if (_forward) {
            if (!(previousY > 0)) {
                previousY = currentYTarget;
            }
            hasFever = previousHasFever;
            showOnMissing = forward && isNearPrevious;
        } else {
            if (secondaryNextY > 0)
                previousY = secondaryNextY;
            else
                previousY = nextY;
            hasFever = nextHasFever;
            showOnMissing = backward && isNearNext;
        }

        boolean currentOrPreviousIsOutlier = currentIsOutlier || previousIsOutlier;
        int color;

        if (previousY > 0) {
            float previousDiff = currentY - previousY;

            color = (currentHasFever || hasFever) ? Color.MAGENTA : ResourcesCompat.getColor(getResources(), R.color.darkGray, null);
            mPaint.setColor(color);

            mGraphPath.moveTo(0, currentY - previousDiff / 2);
            mGraphPath.lineTo(center, currentY);

            if (showOnMissing || currentOrPreviousIsOutlier)
                mPaint.setPathEffect(mDashPathEffect);
            else
                mPaint.setPathEffect(null);

            if (currentOrPreviousIsOutlier)
                alpha = 77;
            mPaint.setAlpha(alpha);
            canvas.drawPath(mGraphPath, mPaint);
        }

        mGraphPath.moveTo(center, currentY);

        boolean drawDashed = currentIsOutlier || nextIsOutlier;
        boolean drawWithDash;

        if (_forward) {
            // Reads the _previousIsOutlier field, reset to false in onDraw, not the
            // previousIsOutlier parameter; a status 5 day is dashed here only when that field is
            // true.
            drawWithDash = backward && isNearNext && (phase.status != 5 || _previousIsOutlier);
            hasFever = nextHasFever;
        } else {
            drawWithDash = forward && isNearPrevious && (phase.status != 5 || _nextIsOutlier);
            hasFever = previousHasFever;
            // Backward, the right half heads to currentYTarget instead of the next day.
            nextY = currentYTarget;
        }

        if (nextY > 0) {
            // With a baseline on the chart, the right-half midpoint is taken from baseY: baseY 230
            // and next Y 210 put the edge point at 220, while the line still starts at the day's
            // point.
            if (baseY > 0)
                currentY = baseY;
            float nextDiff = currentY - nextY;

            color = (currentHasFever || hasFever) ? Color.MAGENTA : ResourcesCompat.getColor(getResources(), R.color.darkGray, null);
            mPaint.setColor(color);

            mGraphPath.lineTo(2 * center, currentY - nextDiff / 2);

            if (drawWithDash || drawDashed)
                mPaint.setPathEffect(mDashPathEffect);
            else
                mPaint.setPathEffect(null);

            if (drawDashed)
                alpha = 77;
            else
                alpha = 0xff;
            mPaint.setAlpha(alpha);
        }
        // Runs even when no next point exists, stroking whatever the path holds with the current
        // paint.
        canvas.drawPath(mGraphPath, mPaint);
    }

    /**
     * Each static value is shared by every row, so set them before rows draw; a change shows on
     * each row's next draw.
     */
    public static void setScaleSteps(int steps) {
        SCALE_STEPS = steps;
    }

    public static void setTimeLabelSize(Rect rect) {
        _timeLabelSize = rect;
    }

    public static void setRounding(float rounding) {
        _rounding = rounding;
    }

    /**
     * Both bounds use the ×10 unit of the scaled readings, so a reading of 35.5 corresponds to
     * 355.
     */
    public static void setLoHiTemperature(int low, int high) {
        LO_TEMPERATURE = low;
        HI_TEMPERATURE = high;
    }

    public static void setLineDistance(float lineDistance) {
        _lineDistance = lineDistance;
    }

    public static void setBottomOffset(float bottomOffset) {
        _bottomOffset = bottomOffset;
    }

    public void setBaseLineTemperature(float temp) {
        // Stored ×10 to match LO_TEMPERATURE: 36.5 becomes 365.
        _baselineTemperature = temp * 10.0f;
    }

    /**
     * Takes effect on the next draw and chooses which neighbour each half of the curve connects
     * to.
     */
    public void setForward(boolean forward) {
        _forward = forward;
    }

    public static void setScaleFactor(float factor) {
        _scaleFactor = factor;
    }

    /**
     * Read by onDraw to show or hide the today marker.
     */
    public void setIsToday(boolean today) {
        _isToday = today;
    }

    public void clear() {
        // Requests a redraw only when mCanvas is set.
        if (mCanvas != null) {
            invalidate();
        }
    }
}
