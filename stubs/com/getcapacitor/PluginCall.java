// Stand-in for Capacitor's PluginCall: the data of one page call, and its resolve or reject.
package com.getcapacitor;

import org.json.JSONException;

public class PluginCall {

    /** Receives the answer: resolved, or rejected with its message. */
    public interface Callback {
        void done(boolean resolved, String message);
    }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public Double getDouble(String key) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public JSObject getObject(String key) {
        try {
            return new JSObject(data.getJSONObject(key).toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * Hands the answer straight to the Java callback; Capacitor instead sends it back to the
     * page's JavaScript through the WebView.
     */
    public void resolve() {
        callback.done(true, null);
    }

    public void reject(String message) {
        callback.done(false, message);
    }
}
