/*
 * Runs one ExoPlayer per attach and reports what it does as JSObject payloads through the
 * EventEmitter. attach tears down any previous player, builds and prepares a new one that starts
 * on its own, and starts a one-second progress ticker on the main looper. The listener maps state
 * changes, play/pause changes and errors to payloads with a "kind" and optional fields. The
 * readyEmitted flag limits "ready" to once per attach. detach stops the ticker and releases the
 * player, after which getPlayer returns null.
 */
package tech.lorromex.iptv.avplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.JSObject;

/**
 * Owns a single ExoPlayer instance and translates its callbacks into
 * `event` payloads passed to the EventEmitter.
 */
public class PlayerManager {

    private static final String TAG = "AVPlayer.Manager";
    private static final long PROGRESS_INTERVAL_MS = 1000L;

    private final Context appContext;
    private final EventEmitter emitter;
    /**
     * The progress ticker is posted to the main looper and reads the player there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private Runnable progressRunnable;
    /**
     * Reset on every attach, so "ready" fires once per stream even when buffering and ready states
     * alternate.
     */
    private boolean readyEmitted = false;

    public interface EventEmitter {
        void emit(JSObject payload);
    }

    public PlayerManager(Context context, EventEmitter emitter) {
        // Players are built from the application context, not the one passed in.
        this.appContext = context.getApplicationContext();
        this.emitter = emitter;
    }

    public ExoPlayer getPlayer() { return player; }

    public void attach(String streamUrl, Double resumeFromSec) {
        // Stops the old ticker and player first, so only one player and one tick chain exist.
        teardown();

        readyEmitted = false;
        emit("loading", null, null, null, null);

        ExoPlayer created = new ExoPlayer.Builder(appContext).build();
        // Playback begins by itself once preparation finishes.
        created.setPlayWhenReady(true);
        created.addListener(listener);
        created.setMediaItem(MediaItem.fromUri(Uri.parse(streamUrl)));
        created.prepare();

        // For example, 90.5 s becomes seekTo(90500); the seek is queued on the prepared player.
        if (resumeFromSec != null && resumeFromSec > 0) {
            created.seekTo((long) (resumeFromSec * 1000));
        }

        player = created;
        startProgressTicker();
    }

    public void detach() {
        teardown();
    }

    public void play() { if (player != null) player.play(); }
    public void pause() { if (player != null) player.pause(); }
    public void seek(double sec) {
        // The cast truncates toward zero: 1.2345 s becomes 1234 ms.
        if (player != null) player.seekTo((long) (sec * 1000));
    }

    private void teardown() {
        stopProgressTicker();
        if (player != null) {
            // A throwing release is only logged; the reference is still cleared below.
            try {
                player.removeListener(listener);
                player.stop();
                player.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "ExoPlayer release threw", e);
            }
            player = null;
        }
    }

    private void startProgressTicker() {
        stopProgressTicker();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Once teardown clears the player, a leftover tick ends the chain without
                // rescheduling.
                if (player == null) return;
                long posMs = player.getCurrentPosition();
                if (posMs != C.TIME_UNSET) {
                    // Position is sent in seconds: 61500 ms becomes 61.5.
                    emit("progress", null, null, null, posMs / 1000.0);
                }
                // Each tick schedules the next; stopProgressTicker breaks the chain with
                // removeCallbacks.
                mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        };
        mainHandler.postDelayed(progressRunnable, PROGRESS_INTERVAL_MS);
    }

    private void stopProgressTicker() {
        if (progressRunnable != null) {
            mainHandler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            switch (state) {
                case Player.STATE_BUFFERING:
                    emit("loading", null, null, null, null);
                    break;
                case Player.STATE_READY:
                    if (!readyEmitted) {
                        readyEmitted = true;
                        // The duration goes from ms to seconds; when it is unknown (C.TIME_UNSET),
                        // "ready" is sent without durationSec.
                        Double durSec = (player != null && player.getDuration() != C.TIME_UNSET)
                                ? player.getDuration() / 1000.0 : null;
                        emit("ready", durSec, null, null, null);
                    }
                    break;
                case Player.STATE_ENDED:
                    emit("ended", null, null, null, null);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Whenever playback stops playing for any reason, including buffering or ending, a
            // "paused" event is sent.
            emit(isPlaying ? "playing" : "paused", null, null, null, null);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            String message = error.getMessage() != null ? error.getMessage() : "Playback failed";
            // The numeric ExoPlayer error code is sent as a string.
            String code = String.valueOf(error.errorCode);
            emit("error", null, message, code, null);
        }
    };

    /**
     * "kind" is always set; each null argument is left out of the payload rather than sent as
     * null.
     */
    private void emit(String kind, Double durationSec, String message, String code, Double positionSec) {
        JSObject payload = new JSObject();
        payload.put("kind", kind);
        if (durationSec != null) payload.put("durationSec", durationSec);
        if (message != null) payload.put("message", message);
        if (code != null) payload.put("code", code);
        if (positionSec != null) payload.put("positionSec", positionSec);
        emitter.emit(payload);
    }
}
