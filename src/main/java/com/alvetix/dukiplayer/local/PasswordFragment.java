/*
 * Shows a four-digit keypad and, on Android M and later when the device is ready for it, a
 * fingerprint panel, then either unlocks (mode 0) or walks through changing the stored code (mode
 * 1). onCreateView inflates the layout, checks fingerprint readiness, and either sets up an
 * AndroidKeyStore key and cipher for fingerprint listening or falls back to the keypad alone. Each
 * keypad press goes through onClick, which builds the entered code from button text and, at four
 * characters, advances a step counter: check the current code, ask for a new code, ask again, then
 * compare and save it under the preference key pref_pwd. The mode and listeners are read only when
 * input arrives, so they are set from outside before the user types; onDetach drops the unlock
 * listener and stops fingerprint listening.
 */
package com.alvetix.dukiplayer.local;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.dialog.FingerprintHelper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Password entry fragment with a number keypad and, where available,
 * fingerprint unlock. Listeners are set through
 * {@link #setUnlockListener} and {@link #setPasswordChangedListener}.
 */
public class PasswordFragment extends Fragment implements View.OnClickListener {

    /**
     * Told when the code or a fingerprint is accepted in mode 0; cleared in onDetach, which is why
     * the fingerprint callback checks it for null.
     */
    private UnlockListener unlockListener;

    /**
     * Invoked after a new code is saved in mode 1; it is called directly, so it must be set before
     * a change can finish.
     */
    private PasswordChangedListener passwordChangedListener;

    /**
     * Filled by createKey and read by createCipher to fetch the generated key, so createKey must
     * run first.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    /**
     * Wraps the cipher from createCipher and is handed to the fingerprint helper, which ties the
     * authentication to that key.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Set by isFingerprintAvailable and reused by setupFingerprint, so the availability check has
     * to come first.
     */
    private FingerprintManager fingerprintManager;
    /**
     * Grid that showKeypad fills with the twelve inflated buttons.
     */
    private GridLayout keypad;
    private TextView passwordField;
    private TextView promptTitleView;
    private View rootView = null;
    private TextView fingerprintStatusView = null;
    private FingerprintHelper fingerprintHelper = null;
    //0: just checking for password
    //1: re-creating password

    private int mode;
    /**
     * Result of the last step 0 check; it stays true through steps 1 to 3, so the later four-digit
     * entries are not compared with the stored code.
     */
    boolean authenticated = false;

    /**
     * Progress of a mode 1 change: 0 checks the current code, 1 is passed through at once to
     * prompt for the new one, 2 takes the new code, 3 takes the repeat; mode 0 stays at 0.
     */
    int step = 0;

    //first password, password is required twice
    private String firstPassword;

    public PasswordFragment() {
    }


    /**
     * Builds the key and cipher, starts fingerprint listening and shows the fingerprint panel; any
     * key store or cipher failure arrives as CryptoSetupException and leaves only the keypad.
     */
    private void setupFingerprint() {
        try {
            // This initialization will set up all fingerprint requirements
            createKey();
            Cipher cipher = createCipher();
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
            LinearLayout biometricPassword = (LinearLayout) rootView.findViewById(R.id.biometricPassword);
            fingerprintStatusView = (TextView) rootView.findViewById(R.id.fingerStatus);
            ImageView fingerprintIcon = (ImageView) rootView.findViewById(R.id.imgFingerprint);
            fingerprintHelper = new FingerprintHelper(fingerprintIcon) {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    // In mode 0 a recognised finger unlocks as the code does. Once the code has
                    // unlocked, the fragment is detached and has no listener.
                    if (mode == 0 && unlockListener != null) {
                        unlockListener.onUnlocked();
                        Toast.makeText(getActivity(), getString(R.string.login_success), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // Start listening for fingerprint
            fingerprintHelper.authenticate(fingerprintManager, cryptoObject);
            // The keypad is shown as well, so the code can still be typed while a finger is
            // awaited.
            biometricPassword.setVisibility(View.VISIBLE);
            showKeypad();

        } catch (CryptoSetupException e) {
            showKeypad();
        }
    }


    /**
     * Step 2 of a change: remembers the first entry for confirmNewPassword and prompts for it
     * again.
     */
    private void onNewPasswordEntered(String pass) {
        firstPassword = pass;
        promptTitleView.setText(getString(R.string.confirm_password));
        passwordField.setText("");
    }

    /**
     * true asks for the current code, false for a new one.
     */
    private void showPasswordPrompt(boolean old) {
        promptTitleView.setText(getString(old ? R.string.enter_current_password : R.string.enter_password));
    }

    /**
     * Adds buttons 1 to 9, then X, 0 and a blank; every button shares this fragment as click
     * listener, and onClick tells them apart only by their text, so the labels are the key values.
     */
    private void showKeypad() {
        LinearLayout numberPassword = (LinearLayout) rootView.findViewById(R.id.numberPassword);
        numberPassword.setVisibility(View.VISIBLE);
        //setup number pad
        for (int i = 1; i <= 12; i++) {
            //inflate view
            View buttonView = getActivity().getLayoutInflater().inflate(R.layout.button_round, null, false);
            Button numButton = (Button) buttonView.findViewById(R.id.btn);
            if (i == 10) {
                //clear button
                numButton.setText("X");
            } else if (i == 11) {
                //0 button
                numButton.setText("0");
            } else if (i == 12) {
                //empty button
                numButton.setText("");
            } else {
                numButton.setText("" + i);
            }
            keypad.addView(buttonView);
            numButton.setOnClickListener(this);
        }
    }

    /**
     * Step 3 of a change: saves the code only when it equals the first entry; on a mismatch the
     * prompt returns to the current code because onClick resets step to 0 after this call.
     * Example: 1234 then 1243 gives the mismatch toast and starts over.
     */
    private void confirmNewPassword(String newPassword) {
        if (firstPassword.equals(newPassword)) {
            //password matched
            //set the password
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putString("pref_pwd", newPassword);
            editor.apply();
            Toast.makeText(getActivity(), getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
            passwordChangedListener.onPasswordChanged();

        }
        else {
            //re-do
            Toast.makeText(getActivity(), getString(R.string.both_password_not_matched), Toast.LENGTH_SHORT).show();
            showPasswordPrompt(true);
        }
    }

    /**
     * Returns false, with a reason shown in the status view, when there is no fingerprint manager
     * or hardware, no enrolled finger, or no secure lock screen; a SecurityException is printed
     * and the method still returns true.
     */
    private boolean isFingerprintAvailable() {
        // the status view is used below, before the fingerprint setup runs
        fingerprintStatusView = (TextView) rootView.findViewById(R.id.fingerStatus);
        KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
        try {
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                fingerprintStatusView.setText("Fingerprint authentication not supported");
                return false;
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                fingerprintStatusView.setText("No fingerprint configured.");

                return false;
            } else if (!keyguardManager.isKeyguardSecure()) {
                fingerprintStatusView.setText("Secure lock screen not enabled");

                return false;
            }
        } catch (SecurityException e) {

            e.printStackTrace();
        }

        return true;
    }

    private boolean isPasswordCorrect(String password) {
        if (password == null) return false;
        // With nothing saved yet, the code 0000 is accepted.
        String mPass = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_pwd", "0000");
        return mPass.equals(password);
    }

    /**
     * 0 unlocks on a correct code; 1 runs the change steps.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPasswordChangedListener(PasswordChangedListener passwordChangedListener) {
        this.passwordChangedListener = passwordChangedListener;
    }

    public void setUnlockListener(UnlockListener unlockListener) {
        this.unlockListener = unlockListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        // Every click source is a keypad button, so the cast holds.
        Button numButton = (Button) v;
        String digit = numButton.getText().toString();

        //code entered so far
        String enteredCode = passwordField.getText().toString() + numButton.getText().toString();
        // X clears everything typed rather than removing one digit.
        if (digit.equalsIgnoreCase("X")) enteredCode = "";
        //show the entered code
        passwordField.setText(enteredCode);
        //check the code once four digits are entered
        if (enteredCode.length() >= 4) {
            // Only step 0 compares against the stored code; later steps reuse the earlier result.
            // Example in mode 1: a correct 1234 sets step to 1, and the step 1 branch below runs
            // in the same click, prompting for the new code and moving to step 2.
            if (step == 0) authenticated = isPasswordCorrect(enteredCode);
            if (authenticated && step == 0) {
                //the code is correct, we can go forward
                if (mode == 1) {
                    step++;
                } else {
                    unlockListener.onUnlocked();
                    Toast.makeText(getActivity(), getString(R.string.login_success), Toast.LENGTH_SHORT).show();
                }
            } else {
                // A wrong code in step 0 only shows a toast; step stays 0, so the next four digits
                // are checked again.
                if (step == 0)
                    Toast.makeText(getActivity(), R.string.wrong_password, Toast.LENGTH_SHORT).show();
            }

            if (step == 1) {
                //asking for new password
                showPasswordPrompt(false);
                step++;
            } else if (step == 2) {
                //re-type password
                onNewPasswordEntered(enteredCode);
                step++;

            } else if (step == 3) {
                confirmNewPassword(enteredCode);
                // Back to step 0 whether or not the two entries matched, so the next entry is
                // checked against the stored code.
                step = 0;
            }
            //reset form
            passwordField.setText("");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The views are looked up first because both the fingerprint check and showKeypad read
        // rootView and these fields.
        rootView = inflater.inflate(R.layout.frag_password, container, false);
        keypad = (GridLayout) rootView.findViewById(R.id.gridLayout);
        passwordField = (TextView) rootView.findViewById(R.id.txtPassword);
        promptTitleView = (TextView) rootView.findViewById(R.id.tvPasswordTitle);
        // FingerprintManager and the key store key options need Android M; older versions get only
        // the keypad.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isFingerprintAvailable()) {
                setupFingerprint();
            } else {
                showKeypad();
            }
        } else {
            showKeypad();
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unlockListener = null;
        // Stops fingerprint listening once the fragment leaves its activity.
        if (fingerprintHelper != null) {
            fingerprintHelper.cancel();
        }
    }

    /**
     * Generates an AES key named SwA in the Android key store for CBC with PKCS7 padding, usable
     * only after user authentication, which is what lets a fingerprint unlock the cipher; the six
     * checked failures become CryptoSetupException.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void createKey() throws CryptoSetupException {
        try {

            keyStore = KeyStore.getInstance("AndroidKeyStore");

            keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // load(null) initialises the AndroidKeyStore instance before it is used.
            keyStore.load(null);

            String KEY_NAME = "SwA";
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            keyGenerator.generateKey();

        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {

            exc.printStackTrace();
            throw new CryptoSetupException(exc);
        }
    }

    /**
     * Initialises an AES/CBC/PKCS7 cipher for encryption with the key createKey stored under the
     * same alias; keyStore must already be loaded.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private Cipher createCipher() throws CryptoSetupException {

        Cipher cipher;
        String KEY_NAME = "SwA";
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | UnrecoverableKeyException | KeyStoreException exc) {
            exc.printStackTrace();

            throw new CryptoSetupException(exc);
        }
        return cipher;
    }

    public interface UnlockListener {
        void onUnlocked();
    }

    public interface PasswordChangedListener {
        void onPasswordChanged();

    }


    /**
     * Single checked type for every key store and cipher failure, so setupFingerprint needs one
     * catch to fall back to the keypad.
     */
    private class CryptoSetupException extends Exception {


        public CryptoSetupException(Exception e) {

            super(e);
        }
    }
}
