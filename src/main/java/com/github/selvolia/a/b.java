package com.github.selvolia.a;

import android.view.View;

import com.raltaria.view.ViewPropertyCompat;

class b extends c {

    b(View draggedView, View parentView) {
        super(draggedView, parentView);
    }

    @Override public void a(float expectedScale) {
        // g() and h() must be nonzero. For example, with g() at 2 an expectedScale of 1 gives
        // scaleX 0.5.
        ViewPropertyCompat.setScaleX(k(), 1 - expectedScale / g());
        ViewPropertyCompat.setScaleY(k(), 1 - expectedScale / h());
    }

    @Override public boolean a() {
        View draggedView = k();
        View parentView = l();
        return draggedView.getRight() == parentView.getWidth();
    }

    @Override public void b(float expectedScale) {
        // The pivot sits i() and j() pixels in from the right and bottom edges.
        ViewPropertyCompat.setPivotX(k(), k().getWidth() - i());
        ViewPropertyCompat.setPivotY(k(), k().getHeight() - j());
    }

    @Override public boolean b() {
        View draggedView = k();
        View parentView = l();
        return draggedView.getBottom() == parentView.getHeight();
    }

    @Override public boolean c() {
        View draggedView = k();
        View parentView = l();
        int draggedViewRight = draggedView.getRight() - i();
        int parentViewWidth = parentView.getWidth();
        // With a parent width of 1000, c() is true once the right edge minus i() exceeds 1250. d()
        // is true below 600.
        double threshold = parentViewWidth * 1.25;
        return draggedViewRight > threshold;
    }

    @Override public boolean d() {
        View draggedView = k();
        View parentView = l();
        int draggedViewRight = draggedView.getRight() - i();
        int parentViewWidth = parentView.getWidth();
        double threshold = parentViewWidth * 0.6;
        return draggedViewRight < threshold;
    }

    @Override public int e() {
        return k().getHeight();
    }

    @Override public int f() {
        // Returns the width cached by n(), while e() reads the live height.
        return n();
    }
}
