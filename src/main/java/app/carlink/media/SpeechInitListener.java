/*
 * Marks the owning synthesizer ready when text-to-speech starts with status 0, the success code,
 * and then tries UK English.
 */
package app.carlink.media;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

public final class SpeechInitListener implements TextToSpeech.OnInitListener {
    public final SpeechSynthesizer synthesizer;

    public SpeechInitListener(SpeechSynthesizer synthesizer) {
        this.synthesizer = synthesizer;
    }

    @Override
    public final void onInit(int status) {
        SpeechSynthesizer synthesizer = this.synthesizer;
        synthesizer.ttsReady = status == 0;
        if (synthesizer.ttsReady) {
            try {
                // A failed language switch is ignored and leaves ttsReady set.
                synthesizer.tts.setLanguage(Locale.UK);
            } catch (Exception unused) {
            }
        }
    }
}
