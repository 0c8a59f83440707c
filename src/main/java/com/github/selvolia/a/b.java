package com.github.selvolia.a;

import android.view.View;

import com.raltaria.view.ViewPropertyCompat;

class b extends c {

    b(View draggedView, View parentView) {
        super(draggedView, parentView);
    }

    @Override public void updateScale(float expectedScale) {
        // The scale factors must be nonzero. For example, with an x scale factor of 2 an
        // expectedScale of 1 gives scaleX 0.5.
        ViewPropertyCompat.setScaleX(getView(), 1 - expectedScale / getXScaleFactor());
        ViewPropertyCompat.setScaleY(getView(), 1 - expectedScale / getYScaleFactor());
    }

    @Override public boolean isViewAtRight() {
        View draggedView = getView();
        View parentView = getParentView();
        return draggedView.getRight() == parentView.getWidth();
    }

    @Override public void updatePivot(float expectedScale) {
        // The pivot sits the right and bottom margins in from the right and bottom edges.
        ViewPropertyCompat.setPivotX(getView(), getView().getWidth() - getMarginRight());
        ViewPropertyCompat.setPivotY(getView(), getView().getHeight() - getMarginBottom());
    }

    @Override public boolean isViewAtBottom() {
        View draggedView = getView();
        View parentView = getParentView();
        return draggedView.getBottom() == parentView.getHeight();
    }

    @Override public boolean isNextToRightBound() {
        View draggedView = getView();
        View parentView = getParentView();
        int draggedViewRight = draggedView.getRight() - getMarginRight();
        int parentViewWidth = parentView.getWidth();
        // With a parent width of 1000, this is true once the right edge minus the right margin
        // exceeds 1250. isNextToLeftBound() is true below 600.
        double threshold = parentViewWidth * 1.25;
        return draggedViewRight > threshold;
    }

    @Override public boolean isNextToLeftBound() {
        View draggedView = getView();
        View parentView = getParentView();
        int draggedViewRight = draggedView.getRight() - getMarginRight();
        int parentViewWidth = parentView.getWidth();
        double threshold = parentViewWidth * 0.6;
        return draggedViewRight < threshold;
    }

    @Override public int getHeight() {
        return getView().getHeight();
    }

    @Override public int getWidth() {
        // Returns the width cached by getOriginalWidth(), while getHeight() reads the live height.
        return getOriginalWidth();
    }
}
