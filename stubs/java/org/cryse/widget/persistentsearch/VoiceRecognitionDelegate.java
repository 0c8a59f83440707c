// Stand-in for the persistent search widget's VoiceRecognitionDelegate
// (org.cryse.widget.persistentsearch): starts voice input for the search view.
package org.cryse.widget.persistentsearch;

public interface VoiceRecognitionDelegate {
    boolean isVoiceRecognitionAvailable();

    void openSpeechRecognizer();
}
