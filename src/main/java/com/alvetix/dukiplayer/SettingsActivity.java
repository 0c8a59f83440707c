/*
 * Shows the app's settings fragment on a portrait-only screen and listens for shared preference
 * changes while the screen is resumed. A change to one of the keys that apply only after a restart
 * opens a confirm dialog, and confirming restarts the app.
 */
package com.alvetix.dukiplayer;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.alvetix.dukiplayer.dialog.ConfirmDialog;
import com.alvetix.dukiplayer.core.util.AppRestarter;
import com.alvetix.dukiplayer.core.util.ThemeUtils;
import com.alvetix.dukiplayer.local.SettingsFragment;

import java.util.List;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs = null;
    SettingsFragment fragment = null;

    /**
     * Left empty: no header list is built, since the single fragment fills the content area.
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views made afterwards use it.
        ThemeUtils.applyCurrentTheme(this);
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        fragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so changes are heard only while the screen is
        // in front; both rely on the fragment created in onCreate.
        fragment.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        fragment.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // These settings only take effect after the app restarts
        if (key.equals("default_language") || key.equals("pref_appearance") ||
                key.equals("pref_tab_text") || key.equals("pref_extensions")) {
            ConfirmDialog dialog = new ConfirmDialog(this, R.string.dialog_message_restart_confirm, 4);
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onDelete(int index) {
                }

                @Override
                public void onRename(int index, String value) {
                }

                // Only confirming acts; delete and rename do nothing for this dialog.
                @Override
                public void onConfirm() {
                    AppRestarter.restartApp(SettingsActivity.this);
                }
            });
            dialog.show();
        }
    }
}
