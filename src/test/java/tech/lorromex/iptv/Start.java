package tech.lorromex.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's start: MainActivity under Robolectric, with the page's part played from the file of
 * calls named by -Dcalls, one a line: "AVPlayer.method {json}" or "wait SECONDS". Not part of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final long SLICE_MS = 50;

    /** Lets appMs of app time pass in slices, with a little real time for the player's threads. */
    public static void pass(long appMs) throws InterruptedException {
        for (long t = 0; t < appMs; t += SLICE_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(SLICE_MS));
            Thread.sleep(5);
        }
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        ViewGroup parent = (ViewGroup) bridge.getWebView().getParent();
        bridge.addListener("AVPlayer", "event", payload -> System.out.println("event " + payload));
        Set<View> shown = new HashSet<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split(" ", 2);
            if (words[0].isEmpty()) continue;
            System.out.println("> " + line);
            if (words[0].equals("wait")) {
                pass((long) (Double.parseDouble(words[1]) * 1000));
            } else {
                String[] target = words[0].split("\\.");
                bridge.call(target[0], target[1], words.length > 1 ? words[1] : "{}",
                        (resolved, message) -> System.out.println(resolved ? "resolve" : "reject " + message));
                pass(SLICE_MS);
            }
            StringBuilder screen = new StringBuilder("screen:");
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // The display's part: a new video surface gets its texture once it is laid out.
                if (child instanceof TextureView && shown.add(child)) {
                    ((TextureView) child).getSurfaceTextureListener().onSurfaceTextureAvailable(
                            new SurfaceTexture(0), child.getWidth(), child.getHeight());
                }
                screen.append(String.format(" %s %d,%d %dx%d;", child.getClass().getSimpleName(),
                        child.getLeft(), child.getTop(), child.getWidth(), child.getHeight()));
            }
            System.out.println(screen + " pip=" + activity.isInPictureInPictureMode());
        }
    }
}
