/*
 * Exposes a native video player to the web page as Capacitor methods. On attach it puts a
 * PlayerHostView at index 0 of the WebView's parent, which draws it behind the WebView, and makes
 * the WebView background transparent so the video shows through. It then binds the view to the
 * ExoPlayer of a lazily created PlayerManager, whose payloads reach page listeners under the name
 * "event". Rects arrive in page units and are scaled by display density. Every view and player
 * step runs through runOnMain. The fields surface, manager and rectPx are shared between calls,
 * and detach clears the first two so the next attach rebuilds them.
 */
package tech.lorromex.iptv.avplayer;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

/**
 * Native video player plugin. UI work is routed through Activity.runOnUiThread
 * when an Activity is available.
 */
@CapacitorPlugin(name = "AVPlayer")
public class AVPlayerPlugin extends Plugin {

    private static final String TAG = "AVPlayer";

    private PlayerManager manager;
    private PlayerHostView surface;
    /**
     * Set only once and never cleared, so after detach the WebView stays transparent.
     */
    private boolean webViewMadeTransparent = false;
    /** The rect that the page last gave by attach or setRect, in px; toggleFullScreen returns to it. */
    private int[] rectPx;

    @Override
    public void load() {
        // no-op: manager is lazy on first attach
    }

    @PluginMethod
    public void attach(PluginCall call) {
        // Arguments are checked on the calling thread, so a bad call is rejected before any UI
        // work is queued.
        String streamUrl = call.getString("streamUrl");
        if (streamUrl == null) { call.reject("Missing streamUrl"); return; }
        int[] px = parseRect(call);
        if (px == null) { call.reject("Missing rect"); return; }
        // Optional; the manager seeks only when this is above zero, so null or 0 starts from the
        // beginning.
        Double resumeFromSec = call.getDouble("resumeFromSec");
        runOnMain(() -> {
            try {
                // Throws IllegalStateException when the WebView or its parent is missing; the
                // catch below turns this into a rejection.
                ensureSurface(px);
                rectPx = px;
                // The manager survives repeated attach calls until detach; each manager.attach
                // releases the previous ExoPlayer and builds a new one.
                if (manager == null) {
                    manager = new PlayerManager(getContext(), payload -> notifyListeners("event", payload));
                }
                manager.attach(streamUrl, resumeFromSec);
                // Because each attach builds a fresh player, this rebinds the host view to the new
                // instance.
                if (manager.getPlayer() != null && surface != null) {
                    surface.attach(manager.getPlayer());
                }
                call.resolve();
            } catch (RuntimeException e) {
                Log.e(TAG, "attach failed", e);
                call.reject(e.getMessage() != null ? e.getMessage() : "attach failed");
            }
        });
    }

    @PluginMethod
    public void detach(PluginCall call) {
        runOnMain(() -> {
            if (manager != null) manager.detach();
            if (surface != null) {
                surface.detach();
                // Removing the view makes the next ensureSurface create a fresh one; rectPx is
                // kept.
                ViewGroup parent = (ViewGroup) surface.getParent();
                if (parent != null) parent.removeView(surface);
                surface = null;
            }
            manager = null;
            call.resolve();
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        // Before attach, or after detach, these calls resolve without doing anything.
        runOnMain(() -> { if (manager != null) manager.play(); call.resolve(); });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        runOnMain(() -> { if (manager != null) manager.pause(); call.resolve(); });
    }

    @PluginMethod
    public void seek(PluginCall call) {
        // Seconds; the manager multiplies by 1000, so 12.5 becomes 12500 ms.
        Double sec = call.getDouble("sec");
        if (sec == null) { call.reject("Missing sec"); return; }
        runOnMain(() -> { if (manager != null) manager.seek(sec); call.resolve(); });
    }

    @PluginMethod
    public void setRect(PluginCall call) {
        int[] px = parseRect(call);
        if (px == null) { call.reject("Missing rect"); return; }
        runOnMain(() -> {
            // Before attach the rect is neither stored nor applied.
            if (surface == null) { call.resolve(); return; }
            rectPx = px;
            applyRect(surface, px);
            call.resolve();
        });
    }

    @PluginMethod
    public void toggleFullScreen(PluginCall call) {
        runOnMain(() -> {
            // Switches the video between the page's last rect and the whole of the WebView's
            // parent. Before any attach there is nothing to switch.
            if (surface == null) { call.resolve(); return; }
            int full = ViewGroup.LayoutParams.MATCH_PARENT;
            // Full screen is recognised by a MATCH_PARENT (-1) width. For example, {0, 0, -1, -1}
            // fills the parent with zero margins, and the next toggle restores rectPx.
            boolean isFull = surface.getLayoutParams().width == full;
            applyRect(surface, isFull ? rectPx : new int[] {0, 0, full, full});
            call.resolve();
        });
    }

    @PluginMethod
    public void enablePictureInPicture(PluginCall call) {
        // Defaults to true; passing false only resolves and does not leave picture-in-picture
        // mode.
        boolean enabled = call.getBoolean("enabled", true);
        runOnMain(() -> {
            if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Activity activity = getActivity();
                if (activity != null) {
                    // Uses a fixed 16:9 aspect ratio whatever the stream's real size.
                    PictureInPictureParams params = new PictureInPictureParams.Builder()
                            .setAspectRatio(new Rational(16, 9))
                            .build();
                    // Failure is only logged; the call still resolves.
                    try { activity.enterPictureInPictureMode(params); }
                    catch (IllegalStateException | IllegalArgumentException e) {
                        Log.w(TAG, "PiP enter failed", e);
                    }
                }
            }
            call.resolve();
        });
    }

    // ── Helpers ────────────────────────────────────────────────────────

    private void runOnMain(Runnable r) {
        // With no Activity the runnable runs at once on the calling thread.
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(r);
        else r.run();
    }

    /** Returns [x, y, w, h] in physical px, already multiplied by display density. */
    private int[] parseRect(PluginCall call) {
        // Returns null when the rect object is absent, lacks any of the four keys, or holds a
        // non-numeric value. Math.round rounds to the nearest pixel: w = 360 at density 2.75 gives
        // 990, and x = 10.4 at density 2.625 gives 27.3, which rounds to 27.
        JSObject rect = call.getObject("rect");
        if (rect == null) return null;
        if (!rect.has("x") || !rect.has("y") || !rect.has("w") || !rect.has("h")) return null;
        int[] out = new int[4];
        float density = getDensity();
        try {
            out[0] = (int) Math.round(rect.getDouble("x") * density);
            out[1] = (int) Math.round(rect.getDouble("y") * density);
            out[2] = (int) Math.round(rect.getDouble("w") * density);
            out[3] = (int) Math.round(rect.getDouble("h") * density);
        } catch (JSONException e) { return null; }
        return out;
    }

    private float getDensity() {
        // Takes density from the WebView's resources when possible, falling back to the plugin
        // context.
        WebView webView = getBridge().getWebView();
        if (webView != null) {
            return webView.getResources().getDisplayMetrics().density;
        }
        return getContext().getResources().getDisplayMetrics().density;
    }

    private void ensureSurface(int[] px) {
        WebView webView = getBridge().getWebView();
        if (webView == null) throw new IllegalStateException("WebView not ready");
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent == null) throw new IllegalStateException("WebView has no parent");

        // Without a transparent background the WebView would paint over the video view behind it.
        if (!webViewMadeTransparent) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            webViewMadeTransparent = true;
        }

        if (surface == null) {
            surface = new PlayerHostView(getContext());
            // The first rect is set directly here; later attaches only move and resize the
            // existing view.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px[2], px[3]);
            lp.leftMargin = px[0];
            lp.topMargin = px[1];
            surface.setLayoutParams(lp);
            parent.addView(surface, 0);
        } else {
            applyRect(surface, px);
        }
    }

    private void applyRect(View v, int[] px) {
        // Existing FrameLayout params are reused so their other settings survive; anything else is
        // replaced. Assigning new params makes the parent lay the view out again at its new size
        // and position.
        ViewGroup.LayoutParams raw = v.getLayoutParams();
        FrameLayout.LayoutParams lp;
        if (raw instanceof FrameLayout.LayoutParams) {
            lp = (FrameLayout.LayoutParams) raw;
        } else {
            lp = new FrameLayout.LayoutParams(px[2], px[3]);
        }
        lp.width = px[2];
        lp.height = px[3];
        lp.leftMargin = px[0];
        lp.topMargin = px[1];
        v.setLayoutParams(lp);
    }
}
