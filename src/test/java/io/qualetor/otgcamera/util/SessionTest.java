/*
 * Checks how Session stores the PRIF duration in the .session preferences under
 * KEY_PRIF_FILTER_DURATION, how HashStorage.Buffer stages puts and removes until apply, and which
 * values HashStorage's typed getters give back.
 */
package io.qualetor.otgcamera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void prifDurationIsStoredInSessionFileAndCleared() {
        // A new Session for each read, so values come from the stored preferences and not from one
        // object's fields; with nothing set the duration is 0.
        assertEquals(0f, new Session(mContext).getPRIFDuration(), 0f);

        new Session(mContext).setPRIFDuration(2.5f);
        assertEquals(2.5f, new Session(mContext).getPRIFDuration(), 0f);
        assertTrue(mContext.getSharedPreferences(".session", Context.MODE_PRIVATE)
                .contains("KEY_PRIF_FILTER_DURATION"));

        new Session(mContext).clear();
        assertEquals(0f, new Session(mContext).getPRIFDuration(), 0f);
    }

    @Test
    public void bufferStagesUntilApplyAndClearDropsStaged() {
        HashStorage storage = new HashStorage(mContext, "buffered");
        HashStorage.Buffer buffer = storage.buffer().put("count", 3).put("name", "a");
        // Staged puts change nothing until apply, so count still reads 0.
        assertEquals(0, storage.getInt("count"));

        buffer.apply();
        assertEquals(3, storage.getInt("count"));
        assertEquals("a", storage.getString("name"));

        // clear drops both the staged put and the staged remove, so the apply that follows changes
        // nothing.
        buffer.put("count", 4).remove("name").clear();
        buffer.apply();
        assertEquals(3, storage.getInt("count"));
        assertEquals("a", storage.getString("name"));

        // A direct put applies what the buffer staged before it
        buffer.remove("name");
        // This direct put also applies the remove staged just above, so name reads as the
        // empty-string default.
        storage.put("count", 5);
        assertEquals("", storage.getString("name"));
    }

    @Test
    public void valueOfAnotherTypeGivesDefaultAndDoublesStayExact() {
        HashStorage storage = new HashStorage(mContext, "typed");
        storage.put("text", "abc");
        // 0.1 + 0.2 is 0.30000000000000004, which a float cannot hold; the exact compare below
        // shows doubles keep full precision.
        storage.put("ratio", 0.1 + 0.2);
        storage.put("flag", true);
        storage.put("big", Long.MAX_VALUE);

        // A stored string read as a number gives the default passed in.
        assertEquals(7, storage.getInt("text", 7));
        assertEquals(1.5, storage.getDouble("text", 1.5), 0.0);
        assertEquals(0.1 + 0.2, storage.getDouble("ratio"), 0.0);
        // A stored double read as a long gives the default 9, not a truncated 0.
        assertEquals(9L, storage.getLong("ratio", 9L));
        assertEquals("", storage.getString("ratio"));
        // Without a default, a value of another type reads as 0 for float and false for boolean.
        assertEquals(0f, storage.getFloat("flag"), 0f);
        assertEquals(false, storage.getBoolean("big"));
        // Long.MAX_VALUE comes back exactly, so longs are not narrowed on the way through.
        assertEquals(Long.MAX_VALUE, storage.getLong("big"));
        assertEquals(2.0, storage.getDouble("missing", 2.0), 0.0);
    }
}
