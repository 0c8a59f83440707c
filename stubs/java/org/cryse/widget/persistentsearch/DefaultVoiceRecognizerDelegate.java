// Stand-in for the persistent search widget's DefaultVoiceRecognizerDelegate
// (org.cryse.widget.persistentsearch): starts the system speech recognizer for a result that the
// activity hands back to PersistentSearchView.populateEditText.
package org.cryse.widget.persistentsearch;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

public class DefaultVoiceRecognizerDelegate implements VoiceRecognitionDelegate {
    private final Activity activity;
    private final int requestCode;

    public DefaultVoiceRecognizerDelegate(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public boolean isVoiceRecognitionAvailable() {
        return !activity.getPackageManager()
                .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
                .isEmpty();
    }

    @Override
    public void openSpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        activity.startActivityForResult(intent, requestCode);
    }
}
