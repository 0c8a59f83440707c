/*
 * Starts one fingerprint authentication and shows its outcome by colouring an ImageView: red when
 * the system reports an error, green when a finger is accepted. A rejected finger or a help
 * message leaves the colour as it was.
 */
package com.alvetix.dukiplayer.dialog;

import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;

public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    private ImageView indicatorView;
    private CancellationSignal cancellationSignal;

    public FingerprintHelper(ImageView indicatorView){
        this.indicatorView = indicatorView;
    }

    /**
     * Flags are 0 and the handler null, so callbacks come on the main thread's looper. A
     * SecurityException, such as a missing fingerprint permission, is swallowed and the view keeps
     * its colour.
     */
    public void authenticate(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        // The signal is kept so that cancel() can end this request.
        cancellationSignal = new CancellationSignal();
        try {
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        } catch (SecurityException ignored) {
        }
    }

    /** Stops listening for a finger; the callback is not called after this. */
    public void cancel() {
        // Null until authenticate is first called, and only the latest request's signal is kept.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        indicatorView.setBackgroundColor(Color.parseColor("#ff3333"));
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        indicatorView.setBackgroundColor(Color.parseColor("#00ff99"));
    }
}
