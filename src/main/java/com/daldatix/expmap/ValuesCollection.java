package com.daldatix.expmap;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Collection of map values.
 *
 * @param <K> key type.
 * @param <V> value type.
 */
class ValuesCollection<K, V> extends AbstractCollection<V> {

    /**
     * Parent map.
     */
    private ExpirationMap<K, V> map;

    /*
     * Construct a values collection.
     */
    ValuesCollection(ExpirationMap<K, V> m) {
        map = m;
    }

    /*
     * (non-Javadoc)
     * @see java.util.AbstractCollection#size()
     */
    public int size() {
        return map.size();
    }

    /*
     * (non-Javadoc)
     * @see java.util.AbstractCollection#iterator()
     */
    public Iterator<V> iterator() {
        return new ValuesIterator();
    }

    /**
     * Values iterator.
     */
    private class ValuesIterator implements Iterator<V> {
        /**
         * List of keys to iterate on.
         * <p/>
         * As we cannot rely on the content of the original key set (entries
         * are constantly added/removed when using map), we need to use a copy
         * of its current contents.
         */
        private List<K> keys;

        /**
         * Index of current entry.
         */
        private int currentIndex;

        /**
         * Index of next entry.
         */
        private int nextIndex;

        /**
         * Next value when cached.
         */
        private V nextValue;

        /**
         * Entry was just removed.
         */
        private boolean removed;

        /**
         * Create the iterator.
         */
        private ValuesIterator() {
            synchronized (map) {
                nextIndex = -1;
                currentIndex = -1;
                map.expire();
                // Snapshot of keys taken after expiry; values are looked up again as iteration
                // goes on.
                keys = new ArrayList<K>(map.getContent().keySet());
            }
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {
            synchronized (map) {
                if (nextIndex >= 0) return true;
                for (nextIndex = currentIndex + 1; nextIndex < keys.size(); ++nextIndex) {
                    K key = keys.get(nextIndex);
                    // getData expires entries, so a value that timed out after the snapshot is
                    // skipped.
                    Data<K, V> data = map.getData(key);
                    if (data != null) {
                        // The value is cached now, so next returns it even if the entry expires
                        // before next is called.
                        nextValue = data.getValue();
                        return true;
                    }
                }
                nextIndex = -1;
                return false;
            }
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#next()
         */
        public V next() {
            synchronized (map) {
                if (!hasNext()) throw new NoSuchElementException();
                currentIndex = nextIndex;
                nextIndex = -1;
                removed = false;
                return nextValue;
            }
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#remove()
         */
        public void remove() {
            synchronized (map) {
                // Remove is allowed once per next call, and never before the first.
                if (currentIndex < 0 || removed)
                    throw new IllegalStateException();
                // Removes by the snapshot key, which also clears that key's entry from the
                // expiration order.
                map.remove(keys.get(currentIndex));
                removed = true;
            }
        }
    }
}
