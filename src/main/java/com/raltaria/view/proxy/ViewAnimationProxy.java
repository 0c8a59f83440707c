/*
 * Emulates view alpha, pivot, scale, rotation and translation by attaching itself to a view as a
 * zero-length animation whose transformation is kept after it ends. forView keeps one proxy per
 * view in a weak map. Setters store a value and trigger a redraw, and applyTransformation turns
 * the stored state into the alpha and matrix used for drawing. Geometry setters record the
 * transformed bounds before each change and repaint the union of old and new bounds in the parent.
 */
package com.raltaria.view.proxy;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewAnimationProxy extends Animation {
    public static final boolean isLegacy;
    private static final WeakHashMap<View, ViewAnimationProxy> proxies = new WeakHashMap<>();
    private float alpha;
    private final RectF bounds;
    private final Camera camera;
    private boolean hasPivot;
    private final Matrix matrix;
    private float pivotX;
    private float pivotY;
    private final RectF previousBounds;
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    private float scaleX;
    private float scaleY;
    private final WeakReference<View> target;
    private float translationX;
    private float translationY;

    static {
        // Build.VERSION.SDK is the API level as a string; levels below Honeycomb select the proxy path.
        isLegacy = Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Zero duration with fill-after makes the transformation apply at once and stay; the view
     * itself is held only weakly.
     */
    private ViewAnimationProxy(View target) {
        this.camera = new Camera();
        this.alpha = 1.0f;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.previousBounds = new RectF();
        this.bounds = new RectF();
        this.matrix = new Matrix();
        setDuration(0);
        setFillAfter(true);
        target.setAnimation(this);
        this.target = new WeakReference<>(target);
    }

    public static ViewAnimationProxy forView(View view) {
        ViewAnimationProxy proxy = proxies.get(view);
        // A new proxy replaces the cached one when the view's animation has been changed to
        // something else, since the old proxy would no longer be drawn.
        if (proxy == null || proxy != view.getAnimation()) {
            proxy = new ViewAnimationProxy(view);
            proxies.put(view, proxy);
        }
        return proxy;
    }

    /**
     * Composes rotation about the pivot, then scale, then translation, with the pivot defaulting
     * to the view centre. The shift after scaling keeps the pivot fixed: width 100, pivot 50 and
     * sx 2 give -(50/100)*(200-100) = -50, so point 50 maps to 100 and back to 50.
     */
    private void applyMatrix(Matrix matrix, View view) {
        float width = view.getWidth();
        float height = view.getHeight();
        float px = this.hasPivot ? this.pivotX : width / 2.0f;
        float py = this.hasPivot ? this.pivotY : height / 2.0f;
        float rx = this.rotationX;
        float ry = this.rotationY;
        float rz = this.rotationZ;
        // When any rotation is set, the camera matrix overwrites the given matrix; otherwise its
        // prior contents are kept, which is why computeBounds resets it first.
        if (!(rx == 0.0f && ry == 0.0f && rz == 0.0f)) {
            Camera camera = this.camera;
            camera.save();
            camera.rotateX(rx);
            camera.rotateY(ry);
            camera.rotateZ(-rz);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-px, -py);
            matrix.postTranslate(px, py);
        }
        float sx = this.scaleX;
        float sy = this.scaleY;
        if (!(sx == 1.0f && sy == 1.0f)) {
            matrix.postScale(sx, sy);
            matrix.postTranslate(-(px / width) * ((width * sx) - width), -(py / height) * ((height * sy) - height));
        }
        matrix.postTranslate(this.translationX, this.translationY);
    }

    /**
     * Gives the view's transformed rectangle in parent coordinates; the swaps keep left at most
     * right and top at most bottom when a negative scale mirrors the rectangle.
     */
    private void computeBounds(RectF bounds, View view) {
        bounds.set(0.0f, 0.0f, view.getWidth(), view.getHeight());
        Matrix matrix = this.matrix;
        matrix.reset();
        applyMatrix(matrix, view);
        matrix.mapRect(bounds);
        bounds.offset(view.getLeft(), view.getTop());
        if (bounds.right < bounds.left) {
            float right = bounds.right;
            bounds.right = bounds.left;
            bounds.left = right;
        }
        if (bounds.bottom < bounds.top) {
            float top = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = top;
        }
    }

    private void saveBounds() {
        View view = this.target.get();
        if (view != null) {
            computeBounds(this.previousBounds, view);
        }
    }

    /**
     * Repaints the union of the bounds saved before the change and the bounds after it, rounded
     * outward to whole pixels, so both vacated and newly covered areas redraw; nothing happens
     * while the view is detached.
     */
    private void invalidateBounds() {
        View view = this.target.get();
        if (view != null && view.getParent() != null) {
            RectF bounds = this.bounds;
            computeBounds(bounds, view);
            bounds.union(this.previousBounds);
            ((View) view.getParent()).invalidate((int) Math.floor(bounds.left), (int) Math.floor(bounds.top), (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom));
        }
    }

    public float getAlpha() {
        return this.alpha;
    }

    public void setAlpha(float alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            View view = this.target.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }

    /**
     * interpolatedTime is not used; the current stored state is applied on every draw.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        View view = this.target.get();
        if (view != null) {
            transformation.setAlpha(this.alpha);
            applyMatrix(transformation.getMatrix(), view);
        }
    }

    public float getY() {
        View view = this.target.get();
        return view == null ? 0.0f : view.getTop() + this.translationY;
    }

    /**
     * Either pivot setter sets hasPivot, after which both stored pivots are used, so a pivot left
     * unset counts as 0 rather than the centre.
     */
    public void setPivotX(float pivotX) {
        if (!this.hasPivot || this.pivotX != pivotX) {
            saveBounds();
            this.hasPivot = true;
            this.pivotX = pivotX;
            invalidateBounds();
        }
    }

    public void setPivotY(float pivotY) {
        if (!this.hasPivot || this.pivotY != pivotY) {
            saveBounds();
            this.hasPivot = true;
            this.pivotY = pivotY;
            invalidateBounds();
        }
    }

    public void setScaleX(float scaleX) {
        if (this.scaleX != scaleX) {
            saveBounds();
            this.scaleX = scaleX;
            invalidateBounds();
        }
    }

    public void setScaleY(float scaleY) {
        if (this.scaleY != scaleY) {
            saveBounds();
            this.scaleY = scaleY;
            invalidateBounds();
        }
    }

    public void setTranslationY(float translationY) {
        if (this.translationY != translationY) {
            saveBounds();
            this.translationY = translationY;
            invalidateBounds();
        }
    }

    /**
     * With the view's top at 40, setY(100) stores a Y translation of 60.
     */
    public void setY(float y) {
        View view = this.target.get();
        if (view != null) {
            setTranslationY(y - view.getTop());
        }
    }
}
