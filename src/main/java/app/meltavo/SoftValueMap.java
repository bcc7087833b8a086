/*
 * A map whose values are held through soft references, so the garbage collector may drop them
 * under memory pressure while their keys stay in the backing HashMap until cleaned. Each value is
 * wrapped in a SoftValue that remembers its key and is registered with a shared queue. get, put,
 * remove, clear and entry-set removal first drain that queue and delete entries whose values were
 * collected. Wrappers replaced or removed by the map are marked cleared, so if they later reach
 * the queue they are not taken for live entries. Iteration skips collected values and hands out
 * entries that hold strong references, and a subclass can override createValue to fill misses in
 * get.
 */
package app.meltavo;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class SoftValueMap extends AbstractMap {

    /**
     * Every SoftValue created by this map registers here, and the collector enqueues it after
     * clearing its referent.
     */
    private ReferenceQueue queue = new ReferenceQueue();
    /**
     * Created on the first call to entrySet and reused afterwards.
     */
    private Set entries = null;
    /**
     * Maps each key to its SoftValue, or to null when null was put.
     */
    private Map map = new HashMap();

    private static class SoftValue extends SoftReference {
        /**
         * Sentinel key meaning the map has discarded the wrapper; compared by identity.
         */
        private static Object clearedMarker = new Object();
        /**
         * Kept so expungeStaleEntries can remove the entry once the value is collected; replaced
         * by clearedMarker when the map discards the wrapper.
         */
        private Object key;
        /**
         * Static, so it is shared by every map: raised for each wrapper the map discards and
         * lowered when such a wrapper is drained from a queue.
         */
        private static int clearCount = 0;

        private SoftValue(Object k, Object v, ReferenceQueue q) {
            super(v, q); key = k;
        }

        /**
         * A null value produces no wrapper, so null is stored in the backing map.
         */
        private static SoftValue create(Object key, Object value, ReferenceQueue queue) {
            if (value == null) return null;
            else return new SoftValue(key, value, queue);
        }

        /**
         * Clears the referent and detaches the key, so this wrapper no longer owns any map entry.
         */
        private void markCleared() {
            this.clear();
            this.key = clearedMarker;
            clearCount++;
        }

        /**
         * False once the map has discarded the wrapper through markCleared.
         */
        private boolean isLive() {
            return (key != clearedMarker);
        }

        /**
         * Returns null for a null wrapper or a collected value. The value is read before the
         * optional clearing, so put and remove still return the old value.
         */
        private static Object unwrap(Object o, boolean doClear) {
            if (o == null) return null;
            SoftValue sv = (SoftValue)o;
            Object rval = sv.get();
            if (doClear) sv.markCleared();
            return rval;
        }
    }

    /**
     * Removes entries whose values the collector has cleared, until the queue is empty.
     */
    private void expungeStaleEntries() {
        for (;;) {
            SoftValue sv = (SoftValue)queue.poll();
            if (sv == null) return;
            // Only live wrappers remove their key. A wrapper replaced by put or remove was marked
            // cleared, so it cannot delete a newer value stored under the same key.
            if (sv.isLive()) {
                // Remove the entry
                map.remove(sv.key);
                continue;
            }

            SoftValue.clearCount--;
        }
    }

    /**
     * Equality that treats two nulls as equal; used by MapEntry.equals.
     */
    private static boolean equalsNullable(Object x, Object y) {
        if (x == null) return (y == null);
        else return x.equals(y);
    }

    // --- collections views ---------------------------------------------
    private class EntrySet extends AbstractSet {
        /**
         * A live view of the backing map's entries, whose values are SoftValue wrappers.
         */
        Set entries;

        EntrySet() { entries = map.entrySet(); }

        /**
         * The iterator looks one entry ahead: hasNext skips collected values and caches the next
         * entry, and next calls hasNext itself when nothing is cached.
         */
        public Iterator iterator() {
            return new Iterator() {
                Iterator delegate = entries.iterator();
                MapEntry nextEntry = null;
                public boolean hasNext() {
                    if (nextEntry != null) return true;
                    while (delegate.hasNext()) {
                        Map.Entry e = (Map.Entry)delegate.next();
                        SoftValue sv = (SoftValue)e.getValue();
                        Object v = null;
                        // An entry with a null wrapper, from putting null, is kept with value
                        // null, while one whose referent is gone is skipped. Reading v here also
                        // pins the value strongly in the MapEntry.
                        if ((sv == null) || ((v = sv.get()) != null)) {
                            nextEntry = new MapEntry(e, v);
                            return true;
                        }
                    }
                    return false;
                }

                public Object next() {
                    if (nextEntry == null && !hasNext())
                        throw new NoSuchElementException();
                    MapEntry rval = nextEntry;
                    nextEntry = null;
                    return rval;
                }

                public void remove() {
                    delegate.remove();
                }
            };
        }

        public boolean isEmpty() {
            return !(iterator().hasNext());
        }

        /**
         * Counts by full iteration, so it is linear in map size and leaves out collected values
         * that have not yet been drained.
         */
        public int size() {
            int j = 0;
            for (Iterator i = iterator(); i.hasNext(); i.next()) j++;
            return j;
        }

        /**
         * Only MapEntry objects handed out by this view can be removed; they are matched against
         * the backing map through the wrapped entry.
         */
        public boolean remove(Object o) {
            expungeStaleEntries();
            if (o instanceof MapEntry) {
                MapEntry mapEntry = (MapEntry)o;
                return entries.remove(mapEntry.entry);
            }
            return false;
        }
    }

    private class MapEntry implements Map.Entry {
        private Map.Entry entry;
        private Object value; // Strong reference to value, to prevent GC

        MapEntry(Map.Entry e, Object v) {
            entry = e;
            value = v;
        }

        public Object getKey() {
            return entry.getKey();
        }

        public Object getValue() {
            return value;
        }

        /**
         * Wraps the new value in a fresh SoftValue and returns the previous value, marking the old
         * wrapper as discarded.
         */
        public Object setValue(Object newValue) {
            Object v = entry.setValue(SoftValue.create(entry.getKey(), newValue, queue));
            return SoftValue.unwrap(v, true);
        }

        /**
         * Compares by key and the strongly held value, and hashCode XORs the key and value hashes
         * with 0 for null, both as Map.Entry specifies.
         */
        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry))
                return false;
            Map.Entry e = (Map.Entry)o;
            return (equalsNullable(entry.getKey(), e.getKey())) &&
                    (equalsNullable(value, e.getValue()));
        }

        public int hashCode() {
            Object k;
            return ((((k = getKey()) == null) ? 0 : k.hashCode()) ^
                    ((value == null) ? 0 : value.hashCode()));
        }
    }

    // --- methods ---------------------------------------------------------
    protected Object createValue(Object key) {
        // Returns null, so get reports a miss; a subclass that returns non-null gets that value
        // stored and returned.
        return null;
    }

    public void clear() {
        // Drains the queue first, then drops every entry.
        expungeStaleEntries();
        map.clear();
    }

    /**
     * Does not drain the queue. Returns true only while the value is still reachable, so a key
     * mapped to null or to a collected value counts as absent.
     */
    public boolean containsKey(Object key) {
        Object rval = map.get(key);
        rval = SoftValue.unwrap(rval, false);
        return rval != null;
    }

    public Set entrySet() {
        if (entries == null) entries = new EntrySet();
        return entries;
    }

    public Object get(Object key) {
        expungeStaleEntries();
        Object result = null;
        // get rval from map, making sure to unpack from SV as necessary
        SoftValue rval = (SoftValue)map.get(key);

        if (rval == null) {
            // we get here if NO object with the given key was ever put in
            // or the vale was GC'ed
            result = createValue(key);
            if (result != null) {
                // the subclass explicitly told us to insert the value into the
                // map, so do it
                map.put(key, SoftValue.create(key, result, queue));
                return result;
            }
        }

        // A wrapper whose value was collected but not yet drained yields null here, without a call
        // to createValue.
        result = SoftValue.unwrap(rval, false);

        return result;
    }

    /**
     * Empty when iteration finds no entry with a reachable or null value, even if the backing map
     * still holds collected ones.
     */
    public boolean isEmpty() {
        return entrySet().isEmpty();
    }

    /**
     * Returns the previous value if it was still reachable, otherwise null; a null value is stored
     * as a null wrapper.
     */
    public Object put(Object key, Object value) {
        expungeStaleEntries();
        // make sure we pack the value in a SoftValue
        SoftValue val = SoftValue.create(key, value, queue);
        SoftValue rval = (SoftValue)map.put(key, val);
        // check to make sure there was something there before
        return SoftValue.unwrap(rval, true);
    }

    public Object remove(Object key) {
        expungeStaleEntries();
        // remove the value from the map, unpacking as needed
        return SoftValue.unwrap(map.remove(key), true);
    }

    /**
     * Counts by iteration, so only entries with reachable or null values are included.
     */
    public int size() {
        return entrySet().size();
    }
}
