// Stand-in for twowayview's org.lucasr.twowayview.widget.StaggeredGridLayoutManager: 2 vertical lanes.
package org.lucasr.twowayview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out every item in two vertical lanes. An item whose {@link LayoutParams#span} is 2 takes
 * the full width below both lanes; an item with span 1 goes into the shorter lane (the left one
 * on a tie). All items stay attached, so this suits short lists; scrolling moves them vertically.
 */
public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {
    private static final int LANES = 2;

    private int scrollOffset;
    private int contentHeight;

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) lp);
        }
        return new LayoutParams(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);

        int laneWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / LANES;
        int[] laneBottoms = new int[LANES];
        Rect insets = new Rect();

        for (int position = 0; position < state.getItemCount(); position++) {
            // Binding happens here, so the adapter has set the item's span before it is read.
            View child = recycler.getViewForPosition(position);
            addView(child);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            int span = lp.span >= LANES ? LANES : 1;
            int lane = 0;
            int top = Math.max(laneBottoms[0], laneBottoms[1]);
            if (span == 1) {
                lane = laneBottoms[1] < laneBottoms[0] ? 1 : 0;
                top = laneBottoms[lane];
            }

            calculateItemDecorationsForChild(child, insets);
            int width = laneWidth * span - lp.leftMargin - lp.rightMargin - insets.left - insets.right;
            int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, width), View.MeasureSpec.EXACTLY);
            int heightSpec = getChildMeasureSpec(getHeight(), getHeightMode(),
                    getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + insets.top + insets.bottom,
                    lp.height, true);
            child.measure(widthSpec, heightSpec);

            int left = getPaddingLeft() + lane * laneWidth + lp.leftMargin;
            int childTop = getPaddingTop() + top + lp.topMargin - scrollOffset;
            int height = getDecoratedMeasuredHeight(child);
            layoutDecorated(child, left, childTop, left + getDecoratedMeasuredWidth(child), childTop + height);

            int bottom = top + lp.topMargin + height + lp.bottomMargin;
            for (int i = lane; i < lane + span; i++) {
                laneBottoms[i] = bottom;
            }
        }

        contentHeight = Math.max(laneBottoms[0], laneBottoms[1]);
        // The content may have shrunk since the last scroll, so the offset is pulled back in range.
        int offset = clampOffset(scrollOffset);
        offsetChildrenVertical(scrollOffset - offset);
        scrollOffset = offset;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int offset = clampOffset(scrollOffset + dy);
        int scrolled = offset - scrollOffset;
        offsetChildrenVertical(-scrolled);
        scrollOffset = offset;
        return scrolled;
    }

    private int clampOffset(int offset) {
        int maxOffset = Math.max(0, contentHeight - (getHeight() - getPaddingTop() - getPaddingBottom()));
        return Math.min(maxOffset, Math.max(0, offset));
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {
        /** How many lanes the item takes: 1 or 2. */
        public int span = 1;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
