/*
 * Exercises SoftValueMap through its raw Map-style API: the previous-value results of put and
 * remove, the entry-set iterator, and the createValue hook that a subclass uses to fill a key
 * missing on get.
 */
package app.meltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SoftValueMapTest {

    @Test
    public void keepsReplacesAndRemovesValues() {
        SoftValueMap map = new SoftValueMap();
        // put returns the previous value: null for a new key, then "1" when the value is replaced.
        assertNull(map.put("a", "1"));
        assertEquals("1", map.put("a", "2"));
        assertEquals("2", map.get("a"));
        assertTrue(map.containsKey("a"));
        assertEquals(1, map.size());
        assertEquals("2", map.remove("a"));
        assertFalse(map.containsKey("a"));
        assertTrue(map.isEmpty());
    }

    @Test
    public void entryIteratorAskedTwiceBeforeNextSkipsNoEntry() {
        SoftValueMap map = new SoftValueMap();
        map.put("a", "1");
        map.put("b", "2");
        Iterator entries = map.entrySet().iterator();
        Set<Object> keys = new HashSet<>();
        // Calling hasNext twice before each next checks that hasNext does not advance the
        // iterator; if it did, one of the two entries would be skipped and only one key would be
        // collected.
        while (entries.hasNext() && entries.hasNext()) {
            keys.add(((Map.Entry) entries.next()).getKey());
        }
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), keys);
    }

    @Test
    public void missIsFilledByCreateValueAndCached() {
        // A one-element array lets the anonymous subclass count calls, since a captured local must
        // be effectively final.
        final int[] made = new int[1];
        SoftValueMap map = new SoftValueMap() {
            @Override
            protected Object createValue(Object key) {
                made[0]++;
                return "v" + key;
            }
        };
        // The first get misses and calls createValue("x"), giving "vx"; the second get finds the
        // stored value, so the count stays at 1.
        assertEquals("vx", map.get("x"));
        assertEquals("vx", map.get("x"));
        assertEquals(1, made[0]);
    }
}
