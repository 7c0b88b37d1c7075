/*
 * When the owner's video is prepared, applies the preloader config and then starts playback
 * through the owner's video view. Looping and muting both default to on when their keys are
 * absent.
 */
package unnamed;

import android.media.MediaPlayer;

import org.json.JSONObject;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final PreloaderView owner;

    public VideoPreparedListener(PreloaderView owner) {
        this.owner = owner;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        JSONObject config = owner.preloaderConfig;
        mediaPlayer.setLooping(config.optBoolean("videoLooped", true));
        if (config.optBoolean("videoMuted", true)) {
            mediaPlayer.setVolume(0.0f, 0.0f);
        }
        owner.videoView.start();
    }
}
