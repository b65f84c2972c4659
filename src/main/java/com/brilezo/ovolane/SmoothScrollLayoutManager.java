/*
 * Extends LinearLayoutManager so that smooth scrolls run at a fixed speed per inch of screen.
 * scrollSmoothToIndex first jumps near an off-screen row, then, 100 ms later, smooth-scrolls past
 * it by half the visible rows so the target ends up near mid-screen. scrollToIndex does a single
 * instant jump based on the partly visible rows.
 */
package com.brilezo.ovolane;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class SmoothScrollLayoutManager extends LinearLayoutManager
{
    private Context mContext;
    /**
     * Dividing by densityDpi turns this into milliseconds per pixel: at 480 dpi about 0.167 ms per
     * pixel.
     */
    private static final float MILLISECONDS_PER_INCH = 80f;

    public SmoothScrollLayoutManager(Context context, int orientation, boolean reverseLayout)
    {
        super(context, orientation, reverseLayout);
        mContext = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
    {
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(mContext)
        {

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition)
            {
                return SmoothScrollLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics)
            {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };

        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

    /**
     * Does nothing if index already lies within the completely visible rows. With first 10, last
     * 20, index 50 and offset 5: half is 5, it jumps to 45, then smooth-scrolls to 55.
     */
    public void scrollSmoothToIndex(final RecyclerView view, int index, int scrollToOffsetIndex)
    {
        final int firstRow = findFirstCompletelyVisibleItemPosition();
        final int lastRow = findLastCompletelyVisibleItemPosition();
        final int scrollToRowIndex;

        {
            int midRowIndex = (lastRow - firstRow) / 2;

            // When no row is completely visible both positions are -1, and a half-count of 3 is
            // used instead.
            if (firstRow == -1 && lastRow == -1) midRowIndex = 3;
            view.stopScroll();
            if (lastRow < index)
            {
                scrollToRowIndex = index + midRowIndex;
                index -= scrollToOffsetIndex;
            } else if (firstRow > index)
            {
                scrollToRowIndex = index - midRowIndex;
                index += scrollToOffsetIndex;
            } else
            {
                return;
            }
        }

        // A no-argument Handler binds to the calling thread's Looper, so this must run on a Looper
        // thread such as the UI thread.
        Handler handler = new Handler();
        view.scrollToPosition(index);
        // The smooth scroll starts 100 ms after the instant jump, stopping any scroll still in
        // flight first.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                view.stopScroll();
                view.smoothScrollToPosition(scrollToRowIndex);
            }

        }, 100);
    }

    /**
     * Uses partly visible rows; first 0, last 10, index 40, offset 2 give half 5 and a jump to
     * position 33.
     */
    public void scrollToIndex(int index, int scrollToOffsetIndex)
    {
        final int firstRow = findFirstVisibleItemPosition();
        final int lastRow = findLastVisibleItemPosition();

        int scrollToRowIndex = 0;
        int midRowIndex = (lastRow - firstRow) / 2;

        scrollToRowIndex = index - (midRowIndex + scrollToOffsetIndex);
        scrollToPosition(scrollToRowIndex);
    }
}
