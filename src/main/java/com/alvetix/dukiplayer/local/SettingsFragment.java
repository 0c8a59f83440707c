/*
 * Builds the settings screen from an XML preference file and attaches three click handlers.
 * "Change password" opens PasswordActivity. "Clear search suggestions" asks for confirmation and
 * then overwrites the "lclsugg" cache with an empty "filesArr" array. Clicking the
 * password-protect checkbox writes a fixed value to "pref_pwd" in the default shared preferences.
 * onCreateView inflates a layout with its own toolbar and sets the toolbar title.
 */
package com.alvetix.dukiplayer.local;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alvetix.dukiplayer.PasswordActivity;
import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.dialog.ConfirmDialog;
import com.alvetix.dukiplayer.core.util.CacheUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragment {

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_frag_settings_home);
        // findPreference returns null when no preference has this key, so each key here must exist
        // in pref_frag_settings_home.
        findPreference("pref_change_password").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference pref){
                getActivity().startActivity(new Intent(getActivity(), PasswordActivity.class));
                return true;
            }
        });
        findPreference("pref_clear_search_suggestions").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference pref){
                // Only onConfirm is filled in, so this dialog only reports a confirmation.
                ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
                confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onRename(int position, String text) {
                    }
                    @Override
                    public void onDelete(int position) {
                    }

                    @Override
                    public void onConfirm() {
                        // Uses the same {"filesArr": [...]} shape the adapters write to the "data"
                        // cache, here with an empty array.
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("filesArr", new JSONArray());
                            String json = obj.toString();
                            CacheUtils.writeCache(json, "lclsugg");
                            Toast.makeText(getActivity(), R.string.history_cleared, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                confirmDialog.show();
                return true;
            }
        });
        // The cast needs the XML entry for this key to be a CheckBoxPreference.
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("pref_password_protect");
        checkBoxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference pref){
                // Runs on every click, whether the box is being checked or unchecked, so each
                // click resets the stored password to the same fixed value.
                if (pref.isSelectable()) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pref_pwd", "0000");
                    // apply writes the change to disk in the background and does not report
                    // failure.
                    editor.apply();
                    return true;
                } else {
                    return false;
                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment supplies its own layout with a toolbar, and the toolbar gets the settings
        // title.
        View rootView = inflater.inflate(R.layout.frag_settings_home, container, false);
        this.toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.menu_title_settings));
        return rootView;
    }

}
