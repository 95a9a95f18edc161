/*
 * Renders text to WAV files in a speech cache folder through the platform TextToSpeech engine, one
 * file per sanitised id. SpeechInitListener sets ttsReady once the engine starts, and synthesize
 * queues renders only after that. SpeechProgressListener then moves finished ids into readyIds and
 * evicts the oldest.
 */
package app.carlink.media;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.obtevan.myandroidauto.carlink.CarLinkService;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import app.io.FileUtils;
import app.text.StringUtils;

/**
 * Renders text through the phone's text-to-speech into WAV files in the cache's
 * "speech" folder, one file per id.
 */
public final class SpeechSynthesizer {

    public volatile boolean ttsReady;
    public final TextToSpeech tts;

    public final File cacheDir;

    public final HashSet<String> pendingIds;

    public final Set<String> readyIds;

    public SpeechSynthesizer(CarLinkService service) {
        File speechDir = new File(service.getCacheDir(), "speech");
        // The folder is wiped on every construction, so no file from an earlier instance survives.
        FileUtils.deleteRecursively(speechDir);
        speechDir.mkdirs();
        cacheDir = speechDir;

        // Synchronized and insertion-ordered because completion callbacks both add to it and evict
        // from it.
        Set<String> synchronizedSet = Collections.synchronizedSet(new LinkedHashSet<>());
        readyIds = synchronizedSet;
        pendingIds = new HashSet<>();

        tts = new TextToSpeech(service.getApplicationContext(), new SpeechInitListener(this));
        tts.setOnUtteranceProgressListener(new SpeechProgressListener(this));
    }

    /** Replaces every character other than letters, digits, '_' and '-' with '_'. */
    public static String toSafeFileName(String str) {
        String safeFileName = Pattern.compile("[^A-Za-z0-9_-]").matcher(str).replaceAll("_");
        return safeFileName;
    }

    public final synchronized void synthesize(String id, String text) {
        // Sanitised first so the id in pendingIds, the file name and the utterance id all match;
        // "a/b c" becomes "a_b_c".
        id = toSafeFileName(id);
        if (!ttsReady) return;
        if (StringUtils.isBlank(text)) return; // nothing to say
        // Each id is rendered only once while it is tracked.
        if (!pendingIds.add(id)) return;
        try {
            tts.synthesizeToFile(text, new Bundle(), new File(cacheDir, id.concat(".wav")), id);
        } catch (Exception ignored) {
            pendingIds.remove(id);
        }
    }
}
