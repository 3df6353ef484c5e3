/*
 * Starts MainActivity under Robolectric and checks that the bridge's WebView sits inside a view
 * group and that a call of AVPlayer's play with no data resolves.
 */
package tech.lorromex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheWebViewAndRegistersAVPlayer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        assertTrue(webView.getParent() instanceof ViewGroup);
        List<String> answers = new ArrayList<>();
        activity.getBridge().call("AVPlayer", "play", "{}", (resolved, message) -> answers.add(resolved + " " + message));
        // Resolving reports true with a null message, hence "true null"; the list is read right
        // after call returns, so the answer must already have come.
        assertEquals(List.of("true null"), answers);
    }
}
