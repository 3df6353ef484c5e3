/*
 * Runs one Robolectric test that calls the overloads of a helper class with platform objects and
 * checks what comes back: something whose build() gives non-null, the same reader back for an
 * ArrayReader, ClassCastException for a string, a JobInfo.TriggerContentUri holding the given Uri
 * and flag, and reads through one three-byte ArrayReader whose position carries from each
 * assertion to the next.
 */
package androidx.webkit.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.job.JobInfo;
import android.media.MediaParser;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {

    /** Reads from a fixed array, as a parser's input would. */
    private static final class ArrayReader implements MediaParser.InputReader {
        private final byte[] data = {1, 2, 3};
        private int position;

        @Override
        public int read(byte[] buffer, int offset, int readLength) {
            if (position == data.length) return -1;
            // Copies no more than what is left: at position 2 a request for 4 gives n = 1.
            int n = Math.min(readLength, data.length - position);
            System.arraycopy(data, position, buffer, offset, n);
            position += n;
            return n;
        }

        @Override
        public long getPosition() {
            return position;
        }

        @Override
        public long getLength() {
            return data.length;
        }
    }

    @Test
    public void eachCallReachesItsPlatformClass() throws Exception {
        assertNotNull(ApiHelperForN$$ExternalSyntheticApiModelOutline0.m().build());

        ArrayReader reader = new ArrayReader();
        // Casting to Object selects the overload that takes Object, not the one that takes the
        // reader.
        assertSame(reader, ApiHelperForN$$ExternalSyntheticApiModelOutline0.m((Object) reader));
        assertThrows(ClassCastException.class, () -> ApiHelperForN$$ExternalSyntheticApiModelOutline0.m((Object) "x"));

        Uri uri = Uri.parse("content://media/video");
        JobInfo.TriggerContentUri trigger = ApiHelperForN$$ExternalSyntheticApiModelOutline0.m(
                uri, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS);
        assertEquals(uri, trigger.getUri());
        assertEquals(JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS, trigger.getFlags());

        // No read has happened yet, so the reader's position is 0 and its length 3.
        assertEquals(3, ApiHelperForN$$ExternalSyntheticApiModelOutline0.m(reader));
        byte[] buffer = new byte[4];
        // Two bytes at offset 1 into a zeroed four-byte buffer give {0, 1, 2, 0}, and position
        // becomes 2.
        assertEquals(2, ApiHelperForN$$ExternalSyntheticApiModelOutline0.m(reader, buffer, 1, 2));
        assertArrayEquals(new byte[] {0, 1, 2, 0}, buffer);
        // Only byte 3 remains, so a request for 4 returns 1.
        assertEquals(1, ApiHelperForN$$ExternalSyntheticApiModelOutline0.m(reader, buffer, 0, 4));
        assertEquals(-1, ApiHelperForN$$ExternalSyntheticApiModelOutline0.m(reader, buffer, 0, 4));
    }
}
