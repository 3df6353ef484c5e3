/*
 * Draws an ExoPlayer's video into a TextureView by wrapping its texture in a Surface. The player
 * can arrive through attach before or after the texture is ready, and whichever comes second calls
 * setVideoSurface. When the texture is destroyed, the player is unbound and the Surface released.
 * The view is not clickable, not focusable and declines touches.
 */
package tech.lorromex.iptv.avplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Video surface added as a sibling of the WebView inside its parent. The
 * surface is bound to an ExoPlayer via setVideoSurface once the texture is
 * available.
 */
public class PlayerHostView extends TextureView implements TextureView.SurfaceTextureListener {

    private ExoPlayer player;
    private Surface surface;

    public PlayerHostView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
        setOpaque(true);
        setClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    public void attach(ExoPlayer newPlayer) {
        // Re-attaching the same player is a no-op; a different one first unbinds the old player
        // from this surface.
        if (player == newPlayer) return;
        if (player != null) {
            player.clearVideoSurface(surface);
        }
        player = newPlayer;
        if (surface != null) newPlayer.setVideoSurface(surface);
    }

    public void detach() {
        if (player != null && surface != null) {
            player.clearVideoSurface(surface);
        }
        player = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // If attach already ran, the waiting player is bound here.
        surface = new Surface(texture);
        if (player != null) player.setVideoSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The player is unbound before the Surface is released.
        if (player != null) player.clearVideoSurface(surface);
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
