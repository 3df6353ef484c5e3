package androidx.webkit.internal;

import android.app.job.JobInfo;
import android.media.MediaParser;
import android.net.Uri;
import android.webkit.TracingConfig;

/**
 * Each method uses a newer platform class, so callers must check the device API level first.
 */
public final /* synthetic */ class ApiHelperForN$$ExternalSyntheticApiModelOutline0 {
    public static void ensureLoaded() {
    }

    public static /* synthetic */ TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static /* synthetic */ MediaParser.InputReader m(Object obj) {
        // Throws ClassCastException for a non-InputReader; null passes through.
        return (MediaParser.InputReader) obj;
    }

    public static /* synthetic */ JobInfo.TriggerContentUri m(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    public static /* synthetic */ long m(MediaParser.InputReader inputReader) {
        // Is -1 when the input length is unknown.
        return inputReader.getLength();
    }

    public static /* synthetic */ int m(MediaParser.InputReader inputReader, byte[] bArr, int i, int i2) throws java.io.IOException {
        // Reads at most i2 bytes into bArr from offset i, returning -1 at end of input.
        return inputReader.read(bArr, i, i2);
    }
}
