/*
 * Holds one lazily created LocalPlayback and one SonosPlayback per application instance.
 */
package app.galladex.android;

import android.app.Application;

public final class GalladexApplication extends Application {
    private LocalPlayback playback;
    private SonosPlayback sonos;

    LocalPlayback playback() {
        if (playback == null) {
            playback = new LocalPlayback(this);
        }
        return playback;
    }

    SonosPlayback sonosPlayback() {
        if (sonos == null) {
            // Sonos gets a callback that reports local playback as active while it is PLAYING or
            // LOADING.
            sonos = new SonosPlayback(this, null, () -> {
                LocalPlayback.State state = playback().state();
                return state == LocalPlayback.State.PLAYING
                    || state == LocalPlayback.State.LOADING;
            });
        }
        return sonos;
    }
}
