/*
 * Exposes static getters and setters for a view's alpha, Y position, pivot and scale, routing each
 * call to one of two paths chosen once by ViewAnimationProxy.isLegacy. On the legacy path each
 * call goes to the proxy returned by ViewAnimationProxy.forView, which stores the values and draws
 * them as an animation transform. Otherwise the nested accessor calls the View's own property
 * methods.
 */
package com.raltaria.view;

import android.view.View;

import com.raltaria.view.proxy.ViewAnimationProxy;

public final class ViewPropertyCompat {

    /**
     * Used only when isLegacy is false; each method passes straight through to the matching View
     * property method.
     */
    private static final class DirectViewAccessor {

        static float getAlpha(View view) {
            return view.getAlpha();
        }

        static void setAlpha(View view, float value) {
            view.setAlpha(value);
        }

        static float getY(View view) {
            return view.getY();
        }

        static void setPivotX(View view, float value) {
            view.setPivotX(value);
        }

        static void setPivotY(View view, float value) {
            view.setPivotY(value);
        }

        static void setScaleX(View view, float value) {
            view.setScaleX(value);
        }

        static void setScaleY(View view, float value) {
            view.setScaleY(value);
        }

        static void setY(View view, float value) {
            view.setY(value);
        }
    }

    /**
     * On the legacy path the value comes from the proxy's stored alpha, which starts at 1, not
     * from the view.
     */
    public static float getAlpha(View view) {
        return ViewAnimationProxy.isLegacy
                ? ViewAnimationProxy.forView(view).getAlpha()
                : DirectViewAccessor.getAlpha(view);
    }

    public static void setAlpha(View view, float value) {
        if (ViewAnimationProxy.isLegacy) {
            ViewAnimationProxy.forView(view).setAlpha(value);
        } else {
            DirectViewAccessor.setAlpha(view, value);
        }
    }

    /**
     * The legacy result is the view's top plus the proxy's Y translation, or 0 once the view has
     * been collected.
     */
    public static float getY(View view) {
        return ViewAnimationProxy.isLegacy
                ? ViewAnimationProxy.forView(view).getY()
                : DirectViewAccessor.getY(view);
    }

    public static void setPivotX(View view, float value) {
        if (ViewAnimationProxy.isLegacy) {
            ViewAnimationProxy.forView(view).setPivotX(value);
        } else {
            DirectViewAccessor.setPivotX(view, value);
        }
    }

    public static void setPivotY(View view, float value) {
        if (ViewAnimationProxy.isLegacy) {
            ViewAnimationProxy.forView(view).setPivotY(value);
        } else {
            DirectViewAccessor.setPivotY(view, value);
        }
    }

    public static void setScaleX(View view, float value) {
        if (ViewAnimationProxy.isLegacy) {
            ViewAnimationProxy.forView(view).setScaleX(value);
        } else {
            DirectViewAccessor.setScaleX(view, value);
        }
    }

    public static void setScaleY(View view, float value) {
        if (ViewAnimationProxy.isLegacy) {
            ViewAnimationProxy.forView(view).setScaleY(value);
        } else {
            DirectViewAccessor.setScaleY(view, value);
        }
    }

    /**
     * On the legacy path Y is stored as a translation from the view's current top.
     */
    public static void setY(View view, float value) {
        if (ViewAnimationProxy.isLegacy) {
            ViewAnimationProxy.forView(view).setY(value);
        } else {
            DirectViewAccessor.setY(view, value);
        }
    }
}
