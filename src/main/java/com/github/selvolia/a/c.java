package com.github.selvolia.a;

import android.view.View;
import android.widget.RelativeLayout;

import com.raltaria.view.ViewPropertyCompat;

/**
 * Position and scale state of a dragged view relative to its parent view.
 */
public abstract class c {

    private final View view;
    private final View parentView;
    private int marginRight;
    private int marginBottom;
    private float xScaleFactor;
    private float yScaleFactor;
    /**
     * The original sizes; 0 means not yet known.
     */
    private int originalHeight;
    private int originalWidth;

    public c(View draggedView, View parentView) {
        this.view = draggedView;
        this.parentView = parentView;
    }

    /**
     * Scales the dragged view.
     */
    public abstract void updateScale(float expectedScale);

    /**
     * Returns true if the dragged view's right edge touches the parent's right edge.
     */
    public abstract boolean isViewAtRight();

    /**
     * Sets the pivot point of the dragged view.
     */
    public abstract void updatePivot(float expectedScale);

    /**
     * Returns true if the dragged view's bottom edge touches the parent's bottom edge.
     */
    public abstract boolean isViewAtBottom();

    /**
     * Returns true if the dragged view is past the far-right threshold of the parent.
     */
    public abstract boolean isNextToRightBound();

    /**
     * Returns true if the dragged view is below the near-left threshold of the parent.
     */
    public abstract boolean isNextToLeftBound();

    public abstract int getHeight();

    public abstract int getWidth();

    public void setXScaleFactor(float scaleWidth) {
        this.xScaleFactor = scaleWidth;
    }

    public void setYScaleFactor(float scaleHeight) {
        this.yScaleFactor = scaleHeight;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = Math.round(marginRight);
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = Math.round(marginBottom);
    }

    public boolean isViewAtTop() {
        // True only when the dragged view's top is exactly 0 in parent coordinates.
        return view.getTop() == 0;
    }

    /**
     * Returns true if the view is positioned occupying the upper half in the parent view.
     */
    public boolean isAboveTheMiddle() {
        int parentHeight = parentView.getHeight();
        // Compares the view's vertical centre with the parent's. With parent height 1000 and a
        // 200-high view at y 350, the test is 350 + 100 = 450 < 500, so it returns true.
        return ViewPropertyCompat.getY(view) + (view.getHeight() * 0.5f) < (parentHeight * 0.5);
    }

    public float getXScaleFactor() {
        return xScaleFactor;
    }

    public float getYScaleFactor() {
        return yScaleFactor;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    protected View getView() {
        return view;
    }

    protected View getParentView() {
        return parentView;
    }

    /**
     * Non-positive widths are ignored. The layout params must be RelativeLayout.LayoutParams, or
     * the cast throws ClassCastException.
     */
    public void setViewWidth(int width) {
        if (width > 0) {
            this.originalWidth = width;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.width = width;
            view.setLayoutParams(layoutParams);
        }
    }

    public void setViewHeight(int height) {
        if (height > 0) {
            this.originalHeight = height;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Before the first measure pass the measured width is 0, so the lookup is retried on later
     * calls.
     */
    public int getOriginalWidth() {
        if (originalWidth == 0) {
            originalWidth = view.getMeasuredWidth();
        }
        return originalWidth;
    }

    /**
     * Same lazy rule as getOriginalWidth(), using the measured height.
     */
    public int getOriginalHeight() {
        if (originalHeight == 0) {
            originalHeight = view.getMeasuredHeight();
        }
        return originalHeight;
    }
}
