package com.brilezo.ovolane.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.brilezo.ovolane.Cycle;
import com.brilezo.ovolane.DayReport;
import com.brilezo.ovolane.MyGregorianCalendar;
import com.brilezo.ovolane.R;
import com.brilezo.ovolane.fragment.CyclePageFragment;

/**
 * Draws one cycle as a ring with one bead per day, clockwise from the top, on the background and
 * around the oval centre that shows the cycle's dates and length. Hearts mark mated days, outside
 * the ring; the pencil marks days with notes, inside it. The bitmaps belong to the page fragment,
 * which recycles them when its view goes.
 */
public class CycleView extends View {

    private CyclePageFragment mPageFragment;
    private Cycle mCycle;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public CycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(ContextCompat.getColor(context, R.color.cycleview_text));
        mTextPaint.setTextSize(getResources().getDimension(R.dimen.cycleview_text_size));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPageFragment(CyclePageFragment pageFragment) {
        mPageFragment = pageFragment;
        invalidate();
    }

    public void setOvolaneCycle(Cycle cycle) {
        mCycle = cycle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmaps belong to the page fragment, so nothing is drawn until it is set.
        if (mPageFragment == null) return;

        final float width = getWidth();
        final float height = getHeight();
        final float cx = width / 2;
        final float cy = height / 2;
        // Example: an 800 x 1000 view gives a radius of 320, and the ring is drawn in a 640 px
        // box.
        final float radius = Math.min(width, height) * 0.4f;

        // Half the width and height make the background fill the whole view.
        drawBitmap(canvas, mPageFragment.mBackground, cx, cy, width / 2, height / 2);
        drawBitmap(canvas, mPageFragment.mCycleRing, cx, cy, radius, radius);
        drawBitmap(canvas, mPageFragment.mOvalCenter, cx, cy, radius * 0.45f, radius * 0.45f);
        // Without a cycle, only the background, the ring and the centre are drawn.
        if (mCycle == null) return;

        // With 0 days the loop does not run. The division below then gives infinity, so the
        // minimum is radius * 0.12.
        final int days = Math.abs(mCycle.length());
        // The beads sit on the middle of the ring, each at most as wide as the ring and its share
        // of the circle.
        final float beadRadius = Math.min(radius * 0.12f, (float) (Math.PI * radius * 0.85f / days) * 0.9f);
        for (int i = 0; i < days; i++) {
            DayReport dayReport = mCycle.dayReportAt(i);
            // Days after the calendar's last day have no report.
            if (dayReport == null) continue;
            // Subtracting π/2 puts day 0 at the top. Screen y grows downward, so rising angles run
            // clockwise; with 28 days, day 7 is at the right.
            double angle = 2 * Math.PI * i / days - Math.PI / 2;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);

            Bitmap[] beads = mPageFragment.mCycleBeads;
            if (beads != null) {
                // The phase status is used as the bead index, so it must lie within the array.
                Bitmap bead = beads[mCycle.cyclePhaseAtIndex(i).status];
                drawBitmap(canvas, bead, cx + cos * radius * 0.85f, cy + sin * radius * 0.85f, beadRadius, beadRadius);
            }
            if (dayReport.mated()) {
                // Hearts sit at 1.12 radii, outside the beads at 0.85. Pencils sit at 0.6, inside.
                drawBitmap(canvas, mPageFragment.mHearts, cx + cos * radius * 1.12f, cy + sin * radius * 1.12f, beadRadius, beadRadius);
            }
            if (dayReport.notes() != null && !dayReport.notes().isEmpty()) {
                drawBitmap(canvas, mPageFragment.mPencil, cx + cos * radius * 0.6f, cy + sin * radius * 0.6f, beadRadius, beadRadius);
            }
        }

        // lastDay is the first day of the next cycle.
        MyGregorianCalendar calendar = MyGregorianCalendar.getInstance();
        String dates = calendar.formattedLocalTimeStringWithUTCTimestamp(mCycle.firstDay(), "dd.MM.")
                + " – " + calendar.formattedLocalTimeStringWithUTCTimestamp(mCycle.lastDay() - MyGregorianCalendar.ONE_DAY, "dd.MM.");
        canvas.drawText(dates, cx, cy, mTextPaint);
        // The second line sits 1.3 text heights below the dates.
        canvas.drawText(getResources().getString(R.string.cycleview_days, days), cx, cy + mTextPaint.getTextSize() * 1.3f, mTextPaint);
    }

    /**
     * Draws the bitmap into the box of the given half width and height around (x, y); a bitmap
     * that the page fragment has recycled or set to null is left out.
     */
    private void drawBitmap(Canvas canvas, Bitmap bitmap, float x, float y, float halfWidth, float halfHeight) {
        // Drawing a recycled bitmap throws, so one recycled by the page fragment between frames is
        // skipped.
        if (bitmap == null || bitmap.isRecycled()) return;
        mRect.set(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
        canvas.drawBitmap(bitmap, null, mRect, mPaint);
    }
}
