package com.daldatix.expmap;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Set of Map keys.
 * <p/>
 * Implement semanics imposed by map.
 */
class KeySet<K, V> extends AbstractSet<K> {

    /**
     * Parent map.
     */
    private ExpirationMap<K, V> map;

    /*
     * Construct a key set.
     */
    KeySet(ExpirationMap<K, V> m) {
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
     * @see java.util.AbstractCollection#contains(java.lang.Object)
     */
    @Override
    public boolean contains(Object key) {
        return map.containsKey(key);
    }

    /*
     * (non-Javadoc)
     * @see java.util.AbstractCollection#remove(java.lang.Object)
     */
    @Override
    public boolean remove(Object key) {
        synchronized (map) {
            // The check and the removal run under one lock, so the result matches what was
            // removed.
            boolean result = map.containsKey(key);
            map.remove(key);
            return result;
        }
    }

    /*
     * (non-Javadoc)
     * @see java.util.AbstractCollection#iterator()
     */
    public Iterator<K> iterator() {
        return new KeySetIterator();
    }

    /**
     * Key set iterator.
     */
    private class KeySetIterator implements Iterator<K> {
        /**
         * List of keys to iterate on.
         * As we cannot rely on the content instance content (entries are constantly added/removed
         * when using map), we need to have a copy of the current contents.
         */
        private List<K> keys;

        /**
         * Index to iterate.
         */
        private int current;

        /**
         * Is pointing on a "defined" key value?
         */
        private boolean defined;

        /**
         * Has just returned a "valid" key value?
         */
        private boolean returned;

        /**
         * Current iteration key value.
         */
        private K key;

        /**
         * Key last returned by next.
         */
        private K lastKey;

        /**
         * Construct the iterator.
         */
        private KeySetIterator() {
            synchronized (map) {
                map.expire();
                // Copy of the keys after expiry, so later changes cannot break iteration.
                keys = new ArrayList<K>(map.getContent().keySet());
            }
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {
            synchronized (map) {
                // This has already been defined
                if (defined) return true;
                // current only moves forward, so each snapshot key is checked at most once.
                while (current < keys.size()) {
                    // Get new key, and check it's still present in the map.
                    key = keys.get(current++);
                    // containsKey expires entries first, so keys that have timed out since the
                    // snapshot are skipped.
                    if (map.containsKey(key)) {
                        // Caches the found key so repeated hasNext calls return the same one.
                        defined = true;
                        return true;
                    }
                }
                return false;
            }
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#next()
         */
        public K next() {
            synchronized (map) {
                if (!hasNext()) {
                    // A failed next also ends any right to remove.
                    returned = false;
                    throw new NoSuchElementException();
                } else {
                    defined = false;
                    returned = true;
                    return lastKey = key;
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#remove()
         */
        public void remove() {
            synchronized (map) {
                if (!returned)
                    throw new IllegalStateException();
                else {
                    // Remove last returned value
                    map.remove(lastKey);
                    // Only one remove is allowed per next call.
                    returned = false;
                }
            }
        }
    }
}
