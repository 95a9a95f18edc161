/*
 * Maps audio focus changes onto the car session's playback. A can-duck loss only marks the session
 * ducked. A transient loss pauses playback and remembers to resume it. A permanent loss pauses,
 * gives the focus request back and clears all focus state. A regain clears ducking and resumes
 * only if a transient loss did the pausing. With no session, every event is ignored.
 */
package app.carlink.media;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.obtevan.myandroidauto.carlink.CarLinkService;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final CarLinkService service;

    public AudioFocusListener(CarLinkService service) {
        this.service = service;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        CarLinkService carLinkService = this.service;
        CarSession carSession = carLinkService.carSession;
        if (carSession == null) {
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            carSession.ducked = true;
            return;
        }
        // AUDIOFOCUS_LOSS_TRANSIENT: the resume flag is set only when this code actually paused
        // playback, so a later gain never restarts audio the user had stopped.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (carSession.isPlaying()) {
                carSession.pause();
                carLinkService.resumeOnFocusGain = true;
            }
            return;
        }
        // AUDIOFOCUS_LOSS: clearing audioFocusRequest lets the periodic task request focus again
        // once playback to the car resumes.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (carSession.isPlaying()) {
                carSession.pause();
            }
            if (Build.VERSION.SDK_INT >= 26) {
                AudioFocusRequest request = carLinkService.audioFocusRequest;
                if (request != null) {
                    carLinkService.audioManagerHolder.getValue().abandonAudioFocusRequest(request);
                }
            }
            carLinkService.audioFocusRequest = null;
            carLinkService.resumeOnFocusGain = false;
            carSession.ducked = false;
            return;
        }
        // AUDIOFOCUS_GAIN: the flag is cleared before resume so a repeated gain cannot resume
        // twice.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            carSession.ducked = false;
            if (carLinkService.resumeOnFocusGain) {
                carLinkService.resumeOnFocusGain = false;
                carSession.resume();
            }
        }
    }
}
