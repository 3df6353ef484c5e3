/*
 * Gives static access to Android platform types by building a tracing config builder or job
 * content-trigger URI, or by casting to and reading from a media parser input reader. The methods
 * share no state and need no call order.
 */
package androidx.webkit.internal;

import android.app.job.JobInfo;
import android.media.MediaParser;
import android.net.Uri;
import android.webkit.TracingConfig;

public final class ApiHelperForN$$ExternalSyntheticApiModelOutline0 {
    public static void ensureLoaded() {
    }

    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static MediaParser.InputReader m(Object obj) {
        // A non-null object of another type throws ClassCastException here, while null passes
        // through unchanged.
        return (MediaParser.InputReader) obj;
    }

    public static JobInfo.TriggerContentUri m(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static int m(MediaParser.InputReader inputReader, byte[] buffer, int offset, int length) throws java.io.IOException {
        // Reads at most length bytes into buffer from offset, returning -1 at end of input.
        return inputReader.read(buffer, offset, length);
    }
}
