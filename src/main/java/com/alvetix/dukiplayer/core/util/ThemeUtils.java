package com.alvetix.dukiplayer.core.util;

import android.app.Activity;

import com.alvetix.dukiplayer.R;

public class ThemeUtils {
    /**
     * Held in memory only, so it resets to 0 after a process restart.
     */
    private static int currentTheme = 0;

    public static int getCurrentTheme() {
        return currentTheme;
    }

    /**
     * Method for applying the current theme to an Activity
     * @param activity  activity to apply theme to
     */
    public static void applyCurrentTheme(Activity activity) {
        applyTheme(activity);
    }

    /**
     * Method for setting and applying a new theme to an Activity
     * @param activity activity to set theme on
     * @param theme theme to set activity to
     */
    public static void setAndApplyTheme(Activity activity, int theme) {
        currentTheme = theme;
        applyTheme(activity);
    }

    /**
     * Call to set Activity theme
     *
     * @param activity  activity to apply a theme to
     */
    private static void applyTheme(Activity activity) {
        switch (currentTheme) {
            case 0:
                activity.setTheme(R.style.T);
                break;
            case 1:
                activity.setTheme(R.style.T1);
                break;
            case 2:
                activity.setTheme(R.style.T2);
                break;
            // Unknown values fall back to theme 0.
            default:
                //Choose default theme if there's no match
                activity.setTheme(R.style.T);
                break;
        }
    }
}
