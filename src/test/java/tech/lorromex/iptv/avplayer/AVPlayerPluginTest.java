/*
 * Drives the AVPlayer plugin through the Bridge as the page does, on a three-second local clip at
 * xhdpi, where each unit of the page's rect becomes 2 px. Each test starts a fresh MainActivity in
 * start(), gathers every AVPlayer event into events, and reads a method's answer through call().
 * await() moves app time on with Start.pass until an event of a kind is there, so tests that wait
 * on playback rely on the player running under Robolectric. One test works on PlayerHostView and
 * two ExoPlayers directly, and one points the player at a local HTTP server with no handlers.
 */
package tech.lorromex.iptv.avplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.util.Size;
import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import tech.lorromex.iptv.MainActivity;
import tech.lorromex.iptv.Start;

/** AVPlayer called through the bridge as the page calls it, on a 3 s clip, at density 2. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AVPlayerPluginTest {

    /**
     * A file URI, so the clip is read from test resources under the working directory.
     */
    private static final String CLIP = Paths.get("src/test/resources/clip.mp4").toUri().toString();
    /**
     * At density 2 this rect is expected at 20,40 with size 320x180 in px.
     */
    private static final String RECT = "\"rect\":{\"x\":10,\"y\":20,\"w\":160,\"h\":90}";

    private MainActivity activity;
    private ViewGroup parent;
    /**
     * Event payloads in order of arrival; tests clear it so that later checks see only what
     * follows a step.
     */
    private final List<JSObject> events = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        parent = (ViewGroup) activity.getBridge().getWebView().getParent();
        activity.getBridge().addListener("AVPlayer", "event", events::add);
    }

    /** Returns "resolved", or the rejection's message. */
    private String call(String method, String json) throws Exception {
        List<String> answer = new ArrayList<>();
        // answer.get(0) throws IndexOutOfBoundsException unless the plugin resolved or rejected
        // before call returned.
        activity.getBridge().call("AVPlayer", method, json, (resolved, message) -> answer.add(resolved ? "resolved" : message));
        return answer.get(0);
    }

    private String attach(String streamUrl, String more) throws Exception {
        // Gives {"streamUrl":...,"rect":{...}} followed by more, which must start with a comma
        // when not empty.
        return call("attach", "{\"streamUrl\":\"" + streamUrl + "\"," + RECT + more + "}");
    }

    /** Lets app time pass until an event of this kind has come, and returns the first one. */
    private JSObject await(String kind) throws Exception {
        // Checks the events, then passes 50 ms of app time, for up to 20 s of wall-clock time;
        // events from before the call count as well.
        for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline; Start.pass(50)) {
            for (JSObject event : events) if (kind.equals(event.optString("kind"))) return event;
        }
        throw new AssertionError("No " + kind + " in " + events);
    }

    private static void assertFrame(View view, int x, int y, int w, int h) {
        // Reads the layout params, not laid-out bounds, so the expected values are margins and
        // sizes in px, or MATCH_PARENT.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(List.of(x, y, w, h), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
    }

    @Test
    public void attachPlaysBelowTheTransparentWebViewAtTheRectInPx() throws Exception {
        assertEquals("resolved", attach(CLIP, ",\"resumeFromSec\":2"));
        // The video surface is at index 0 and the WebView at index 1, so the page draws over the
        // video.
        assertSame(activity.getBridge().getWebView(), parent.getChildAt(1));
        assertFrame(parent.getChildAt(0), 20, 40, 320, 180);
        assertEquals(Color.TRANSPARENT, shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
        // The resume point shows up as progress at 2 s or later.
        assertTrue(await("progress").getDouble("positionSec") >= 2);

        events.clear();
        // Attaching again keeps two children, and with no resume point progress comes before 2 s.
        assertEquals("resolved", attach(CLIP, ""));
        assertEquals(2, parent.getChildCount());
        assertTrue(await("progress").getDouble("positionSec") < 2);
    }

    @Test
    public void hostViewBindsEachNewPlayerOnceItsTextureIsAvailable() {
        ExoPlayer first = new ExoPlayer.Builder(activity).build();
        ExoPlayer second = new ExoPlayer.Builder(activity).build();
        PlayerHostView view = new PlayerHostView(activity);
        view.attach(first);
        // Binding waits for a texture; it comes while the first player is attached, so attaching
        // the second is what has to unbind the first.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 32, 32);
        view.attach(second);
        // A player's surface size drops to zero only when the surface bound to it is cleared.
        assertEquals(Size.ZERO, first.getSurfaceSize());
        view.detach();
        assertEquals(Size.ZERO, second.getSurfaceSize());
    }

    @Test
    public void eventsFollowPlaybackToTheEnd() throws Exception {
        attach(CLIP, "");
        // ready carries the clip's length, about 3 s.
        assertEquals(3.0, await("ready").getDouble("durationSec"), 0.1);
        call("seek", "{\"sec\":1}");
        await("ended");
        await("paused");
        // kinds keeps arrival order: loading first, a single ready, at least two progress, and
        // playing before ended.
        List<String> kinds = events.stream().map(e -> e.optString("kind")).collect(Collectors.toList());
        assertEquals("loading", kinds.get(0));
        assertEquals(1, Collections.frequency(kinds, "ready"));
        assertTrue(Collections.frequency(kinds, "progress") >= 2);
        assertTrue(kinds.indexOf("playing") < kinds.indexOf("ended"));
    }

    @Test
    public void playPauseAndSeekDriveThePlayer() throws Exception {
        attach(CLIP, "");
        await("playing");
        assertEquals("resolved", call("pause", "{}"));
        assertEquals("resolved", call("seek", "{\"sec\":2}"));
        // Cleared after the seek, so the progress awaited next reports the paused position,
        // exactly 2 s.
        events.clear();
        assertEquals(2.0, await("progress").getDouble("positionSec"), 0.001);
        assertEquals("resolved", call("play", "{}"));
        await("playing");
        // A seek without sec rejects with this message instead of throwing.
        assertEquals("Missing sec", call("seek", "{}"));
    }

    @Test
    public void setRectMovesTheSurfaceAndIsIgnoredBeforeAttach() throws Exception {
        // Before attach there is no surface, so setRect resolves and the parent still holds only
        // the WebView.
        assertEquals("resolved", call("setRect", "{" + RECT + "}"));
        assertEquals(1, parent.getChildCount());
        attach(CLIP, "");
        assertEquals("resolved", call("setRect", "{\"rect\":{\"x\":0,\"y\":5,\"w\":100,\"h\":50}}"));
        // x 0, y 5, w 100, h 50 doubled give 0,10 and 200x100.
        assertFrame(parent.getChildAt(0), 0, 10, 200, 100);
        assertEquals("Missing rect", call("setRect", "{}"));
    }

    @Test
    public void toggleFullScreenSwitchesBetweenTheParentAndTheRect() throws Exception {
        // With nothing attached the toggle still resolves.
        assertEquals("resolved", call("toggleFullScreen", "{}"));
        attach(CLIP, "");
        assertEquals("resolved", call("toggleFullScreen", "{}"));
        // Full screen fills the parent; the next toggle puts back the attached rect.
        assertFrame(parent.getChildAt(0), 0, 0, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        assertEquals("resolved", call("toggleFullScreen", "{}"));
        assertFrame(parent.getChildAt(0), 20, 40, 320, 180);
    }

    @Test
    public void detachRemovesTheSurfaceAndSilencesThePlayer() throws Exception {
        attach(CLIP, "");
        await("playing");
        events.clear();
        assertEquals("resolved", call("detach", "{}"));
        assertEquals(1, parent.getChildCount());
        // Two seconds of app time without any event show the detached player no longer reports.
        Start.pass(2000);
        assertEquals(List.of(), events);

        attach(CLIP, "");
        // A new attach after detach puts a PlayerHostView back at index 0 and the player reaches
        // ready again.
        assertTrue(parent.getChildAt(0) instanceof PlayerHostView);
        assertEquals(3.0, await("ready").getDouble("durationSec"), 0.1);
    }

    @Test
    public void pictureInPictureIsEnteredOnlyWhenEnabled() throws Exception {
        assertEquals("resolved", call("enablePictureInPicture", "{\"enabled\":false}"));
        assertFalse(activity.isInPictureInPictureMode());
        // With enabled left out the call turns picture-in-picture on.
        assertEquals("resolved", call("enablePictureInPicture", "{}"));
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void badAttachArgumentsRejectWithoutTouchingThePlayer() throws Exception {
        assertEquals("Missing streamUrl", call("attach", "{" + RECT + "}"));
        assertEquals("Missing rect", call("attach", "{\"streamUrl\":\"" + CLIP + "\"}"));
        // A rect without h counts as missing.
        assertEquals("Missing rect", call("attach", "{\"streamUrl\":\"" + CLIP + "\",\"rect\":{\"x\":0,\"y\":0,\"w\":1}}"));
        // A second later there is still no surface and no event, so none of these attaches started
        // playback.
        Start.pass(1000);
        assertEquals(1, parent.getChildCount());
        assertEquals(List.of(), events);
    }

    @Test
    public void unreadableStreamsReportErrors() throws Exception {
        attach(Paths.get("src/test/resources/none.mp4").toUri().toString(), "");
        assertEquals("2005", await("error").getString("code"));
        // Port 0 takes a free port; with no context created the server answers each request with
        // 404, so the stream fails with a different code from the missing file, and with a
        // message.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            events.clear();
            attach("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4", "");
            JSObject error = await("error");
            assertEquals("2004", error.getString("code"));
            assertFalse(error.getString("message").isEmpty());
        } finally {
            // In finally so a failed assertion still closes the server; 0 means no wait for open
            // exchanges.
            server.stop(0);
        }
    }
}
