// Stand-in for Capacitor's Plugin: the base of a native plugin that the Bridge registers.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {

    Bridge bridge;
    final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    public void load() {}

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** Hands the payload to each of the page's listeners for this event. */
    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) {
            listener.accept(data);
        }
    }
}
