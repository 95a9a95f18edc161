/*
 * Handles text-to-speech completion callbacks by recording each finished utterance id as ready and
 * trimming the ready set to 12 ids. Each evicted id is dropped from both id sets and its WAV file
 * is deleted.
 */
package app.carlink.media;

import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import app.collections.CollectionUtils;

public final class SpeechProgressListener extends UtteranceProgressListener {
    public final SpeechSynthesizer synthesizer;

    public SpeechProgressListener(SpeechSynthesizer synthesizer) {
        this.synthesizer = synthesizer;
    }

    @Override
    public final void onDone(String str) {
        String id = str;
        if (id != null) {
            SpeechSynthesizer synthesizer = this.synthesizer;
            Collection<String> collection = synthesizer.readyIds;
            collection.add(id);

            Set<String> ready = synthesizer.readyIds;
            // Holding the set's own monitor keeps the size check and each removal together against
            // other onDone calls.
            synchronized (ready) {
                // Bound the cache both on disk and in memory.
                while (synthesizer.readyIds.size() > 12) {
                    Set<String> ready2 = synthesizer.readyIds;
                    String oldest = (String) CollectionUtils.first(ready2);
                    synthesizer.readyIds.remove(oldest);
                    // pendingIds is guarded by the synthesizer's monitor, as in its synchronized
                    // synthesize; removing the id lets that text be rendered again.
                    synchronized (synthesizer) {
                        synthesizer.pendingIds.remove(oldest);
                    }
                    new File(synthesizer.cacheDir, oldest + ".wav").delete();
                }
            }
        }
    }

    @Override
    public final void onError(String str) {
        if (str != null) {
            synchronized (synthesizer) {
                synthesizer.pendingIds.remove(str);
            }
        }
    }

    @Override
    public final void onStart(String str) {
    }
}
