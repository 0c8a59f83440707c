package com.github.selvolia;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;

import com.github.pedrovgs.DraggableView;
import com.github.pedrovgs.R;

/**
 * The app's panel: pedrovgs' DraggablePanel plus fragment swapping in place and a full screen
 * mode. The views it works on come from the library's draggable_panel layout: draggable_view
 * holding drag_view (top) and second_view (bottom).
 */
public class DraggablePanel extends com.github.pedrovgs.DraggablePanel {

    /**
     * These copies of what was handed to the library let the replace methods, hasTopFragment and
     * hasBottomFragment work without asking it.
     */
    private FragmentManager fragmentManager;
    private Fragment topFragment;
    private Fragment bottomFragment;
    private int topViewHeight;
    /**
     * Set by initializeView. Before that, the replace methods and fullScreen only store their
     * arguments.
     */
    private boolean initialized = false;
    private boolean fullScreen = false;
    private boolean topFragmentResize = false;

    public DraggablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setFragmentManager(FragmentManager fragmentManager) {
        super.setFragmentManager(fragmentManager);
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void setTopFragment(Fragment topFragment) {
        super.setTopFragment(topFragment);
        this.topFragment = topFragment;
    }

    @Override
    public void setBottomFragment(Fragment bottomFragment) {
        super.setBottomFragment(bottomFragment);
        this.bottomFragment = bottomFragment;
    }

    @Override
    public void setTopViewHeight(int topFragmentHeight) {
        super.setTopViewHeight(topFragmentHeight);
        // Kept to restore the top view when full screen is left.
        this.topViewHeight = topFragmentHeight;
    }

    /**
     * The library builds a new transformer on each call, taking the top view's current size as its
     * full size: it is built once per value, at the first call after initializeView, while the top
     * view still has its full size.
     */
    @Override
    public void setTopFragmentResize(boolean topFragmentResize) {
        // Calls with the current value are dropped. The field starts false, so a first call with
        // false never reaches the library.
        if (topFragmentResize != this.topFragmentResize) {
            super.setTopFragmentResize(topFragmentResize);
            this.topFragmentResize = topFragmentResize;
        }
    }

    @Override
    public void initializeView() {
        super.initializeView();
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean hasTopFragment() {
        return topFragment != null;
    }

    public boolean hasBottomFragment() {
        return bottomFragment != null;
    }

    /**
     * Puts the fragment in the top view of the initialized panel; before initializeView it is only
     * remembered, like setTopFragment.
     */
    public void replaceTopFragment(Fragment fragment) {
        if (initialized) {
            fragmentManager.beginTransaction().replace(R.id.drag_view, fragment).commit();
        }
        // Recorded in either case, so hasTopFragment reflects it and initializeView can place it
        // later.
        setTopFragment(fragment);
    }

    /**
     * Puts the fragment in the bottom view of the initialized panel; before initializeView it is
     * only remembered, like setBottomFragment.
     */
    public void replaceBottomFragment(Fragment fragment) {
        if (initialized) {
            fragmentManager.beginTransaction().replace(R.id.second_view, fragment).commit();
        }
        setBottomFragment(fragment);
    }

    /**
     * Entering makes the top view as tall as the panel and hides the bottom view; leaving gives the
     * top view its set height back and shows the bottom view. Before initializeView only the state
     * is kept.
     */
    public void fullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (!initialized) {
            return;
        }
        // Looked up on each call from the library layout's ids.
        DraggableView draggableView = (DraggableView) findViewById(R.id.draggable_view);
        View bottomView = findViewById(R.id.second_view);
        if (fullScreen) {
            // A height of 0 (not laid out yet) is skipped here; onSizeChanged applies the real one.
            draggableView.setTopViewHeight(getHeight());
            bottomView.setVisibility(View.GONE);
        } else {
            draggableView.setTopViewHeight(topViewHeight);
            bottomView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Closed to either side. A panel that was never initialized shows nothing and counts as closed.
     */
    public boolean isClosed() {
        if (!initialized) {
            return true;
        }
        // isClosedAtLeft and isClosedAtRight come from the library.
        return isClosedAtLeft() || isClosedAtRight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A rotation resizes the panel after full screen was entered: the top view follows it.
        if (fullScreen && initialized) {
            // Posted rather than applied within this size change. fullScreen is checked again
            // because full screen may have been left before the runnable runs.
            post(new Runnable() {
                @Override
                public void run() {
                    if (fullScreen) {
                        fullScreen(true);
                    }
                }
            });
        }
    }
}
