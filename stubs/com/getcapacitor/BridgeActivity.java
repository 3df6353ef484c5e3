// Stand-in for Capacitor's BridgeActivity: shows the page's WebView and registers the app's plugins.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Extends Activity; Capacitor's BridgeActivity extends AppCompatActivity.
 */
public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout parent = new FrameLayout(this);
        // No page is loaded here; Capacitor loads the app's web assets into this WebView.
        WebView webView = new WebView(this);
        parent.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(parent);
        bridge = new Bridge(this, webView);
        // The app lists its plugins in this asset; each entry with a classpath is registered.
        try (InputStream in = getAssets().open("capacitor.plugins.json")) {
            JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                String classpath = list.getJSONObject(i).optString("classpath", null);
                if (classpath != null) bridge.registerPlugin(Class.forName(classpath).asSubclass(Plugin.class));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot register the app's plugins", e);
        }
    }

    public Bridge getBridge() {
        return bridge;
    }
}
