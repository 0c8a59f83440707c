package com.alvetix.dukiplayer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alvetix.dukiplayer.core.util.ThemeUtils;
import com.alvetix.dukiplayer.local.PasswordFragment;

/**
 * Changing the password: PasswordFragment in mode 1 asks for the current code, then the new one
 * twice. The screen closes once the new code is saved.
 */
public class PasswordActivity extends AppCompatActivity implements PasswordFragment.PasswordChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so the layout is inflated with it.
        ThemeUtils.applyCurrentTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        PasswordFragment passwordFragment = new PasswordFragment();
        // Mode and listener are set before the commit, so the fragment has both when it first
        // runs.
        passwordFragment.setMode(1);
        passwordFragment.setPasswordChangedListener(this);
        // replace, so that a fragment restored without its mode and listener is not kept
        getSupportFragmentManager().beginTransaction().replace(R.id.password_container, passwordFragment).commit();
    }

    @Override
    public void onPasswordChanged() {
        finish();
    }
}
