package com.github.selvolia.a;

import android.view.View;
import android.widget.RelativeLayout;

import com.raltaria.view.ViewPropertyCompat;

/**
 * Position and scale state of a dragged view relative to its parent view.
 */
public abstract class c {

    /**
     * a and b are fixed at construction. c and d are set by a(int) and b(int) and read by i() and
     * j(). e and f come from c(float) and d(float).
     */
    private final View a;
    private final View b;
    private int c;
    private int d;
    private float e;
    private float f;
    /**
     * g and h hold sizes; 0 means not yet known.
     */
    private int g;
    private int h;

    public c(View draggedView, View parentView) {
        this.a = draggedView;
        this.b = parentView;
    }

    /**
     * Scales the dragged view.
     */
    public abstract void a(float expectedScale);

    /**
     * Returns true if the dragged view's right edge touches the parent's right edge.
     */
    public abstract boolean a();

    /**
     * Sets the pivot point of the dragged view.
     */
    public abstract void b(float expectedScale);

    /**
     * Returns true if the dragged view's bottom edge touches the parent's bottom edge.
     */
    public abstract boolean b();

    /**
     * Returns true if the dragged view is past the far-right threshold of the parent.
     */
    public abstract boolean c();

    /**
     * Returns true if the dragged view is below the near-left threshold of the parent.
     */
    public abstract boolean d();

    public abstract int e();

    public abstract int f();

    public void c(float scaleWidth) {
        this.e = scaleWidth;
    }

    public void d(float scaleHeight) {
        this.f = scaleHeight;
    }

    public void a(int left) {
        this.c = Math.round(left);
    }

    public void b(int top) {
        this.d = Math.round(top);
    }

    public boolean o() {
        // True only when the dragged view's top is exactly 0 in parent coordinates.
        return a.getTop() == 0;
    }

    /**
     * Returns true if the view is positioned occupying the upper half in the parent view.
     */
    public boolean p() {
        int parentHeight = b.getHeight();
        // Compares the view's vertical centre with the parent's. With parent height 1000 and a
        // 200-high view at y 350, the test is 350 + 100 = 450 < 500, so it returns true.
        return ViewPropertyCompat.getY(a) + (a.getHeight() * 0.5f) < (parentHeight * 0.5);
    }

    public float g() {
        return e;
    }

    public float h() {
        return f;
    }

    public int i() {
        return c;
    }

    public int j() {
        return d;
    }

    protected View k() {
        return a;
    }

    protected View l() {
        return b;
    }

    /**
     * Non-positive widths are ignored. The layout params must be RelativeLayout.LayoutParams, or
     * the cast throws ClassCastException.
     */
    public void d(int width) {
        if (width > 0) {
            this.h = width;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) a.getLayoutParams();
            layoutParams.width = width;
            a.setLayoutParams(layoutParams);
        }
    }

    public void c(int height) {
        if (height > 0) {
            this.g = height;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) a.getLayoutParams();
            layoutParams.height = height;
            a.setLayoutParams(layoutParams);
        }
    }

    /**
     * Before the first measure pass the measured width is 0, so the lookup is retried on later
     * calls.
     */
    public int n() {
        if (h == 0) {
            h = a.getMeasuredWidth();
        }
        return h;
    }

    /**
     * Same lazy rule as n(), using the measured height.
     */
    public int m() {
        if (g == 0) {
            g = a.getMeasuredHeight();
        }
        return g;
    }
}
