/*
 * Shows the about screen from a layout resource, applying the app's current theme before the base
 * onCreate runs and locking the screen to portrait orientation.
 */
package com.alvetix.dukiplayer;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alvetix.dukiplayer.core.util.ThemeUtils;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyCurrentTheme(this);
        super.onCreate(savedInstanceState);

        // Fix the orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_about);
    }
}
