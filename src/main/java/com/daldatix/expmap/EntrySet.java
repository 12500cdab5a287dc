package com.daldatix.expmap;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang.ObjectUtils;

/**
 * Set of Map entries.
 *
 * @param <K> key type.
 * @param <V> value type.
 */
class EntrySet<K, V> extends AbstractSet<Map.Entry<K, V>> {

    /**
     * Parent map.
     */
    private ExpirationMap<K, V> map;

    /*
     * Construct an entry set.
     */
    EntrySet(ExpirationMap<K, V> m) {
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
    public Iterator<Map.Entry<K, V>> iterator() {
        return new EntryIterator();
    }

    /**
     * Entry set iterator.
     */
    private class EntryIterator implements Iterator<Map.Entry<K, V>> {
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
         * Next entry data when cached.
         */
        private Data<K, V> nextData;

        /**
         * Entry was just removed.
         */
        private boolean removed;

        /**
         * Create the iterator.
         */
        private EntryIterator() {
            synchronized (map) {
                nextIndex = -1;
                currentIndex = -1;
                // Drop expired entries first so the snapshot starts with live keys only.
                map.expire();
                // The keys are copied so that later puts and expiry cannot break iteration;
                // entries added after this point are never visited.
                keys = new ArrayList<K>(map.getContent().keySet());
            }
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {
            synchronized (map) {
                // A look-ahead is already cached, so repeated hasNext calls do not skip entries.
                if (nextIndex >= 0) return true;
                for (nextIndex = currentIndex + 1; nextIndex < keys.size(); ++nextIndex) {
                    K key = keys.get(nextIndex);
                    // getData expires entries, so a key in the snapshot may be gone by now and is
                    // skipped.
                    nextData = map.getData(key);
                    if (nextData != null) return true;
                }
                nextIndex = -1;
                return false;
            }
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#next()
         */
        public Map.Entry<K, V> next() {
            synchronized (map) {
                // hasNext fills nextData and nextIndex; next relies on that.
                if (!hasNext()) throw new NoSuchElementException();
                currentIndex = nextIndex;
                nextIndex = -1;
                removed = false;
                return new Entry(nextData);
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
                // Removes by key through the map, so both content and the expiration order stay in
                // step.
                map.remove(keys.get(currentIndex));
                removed = true;
            }
        }

        /**
         * Map entry used by iterator.
         */
        private class Entry implements Map.Entry<K, V> {
            /**
             * Data associated to entry.
             */
            private Data<K, V> data;

            /**
             * Create entry.
             *
             * @param d data store with entry.
             */
            private Entry(Data<K, V> d) {
                data = d;
            }

            /*
             * Get entry key.
             */
            public K getKey() {
                return data.getKey();
            }

            /*
             * (non-Javadoc)
             * @see java.util.Map.Entry#getValue()
             */
            public V getValue() {
                return data.getValue();
            }

            /*
             * (non-Javadoc)
             * @see java.util.Map.Entry#setValue(java.lang.Object)
             */
            public V setValue(V v) {
                V result = data.getValue();
                // Writes straight into the stored Data, so the map sees the new value; the expiry
                // time is left unchanged.
                data.setValue(v);
                return result;
            }

            /*
             * (non-Javadoc)
             * @see java.lang.Object#equals(java.lang.Object)
             */
            public boolean equals(Object o) {
                if (o instanceof Map.Entry) {
                    Map.Entry<?, ?> other = (Map.Entry<?, ?>) o;
                    // Matches the Map.Entry contract, so entries compare equal with those of other
                    // Map types.
                    return ObjectUtils.equals(getKey(), other.getKey()) && ObjectUtils.equals(getValue(), other.getValue());
                } else {
                    return false;
                }
            }

            /*
             * (non-Javadoc)
             * @see java.lang.Object#hashCode()
             */
            public int hashCode() {
                K key = getKey();
                V value = getValue();
                // Map.Entry hash formula; the map's hashCode is the sum of these.
                return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
            }

            /*
             * (non-Javadoc)
             * @see java.lang.Object#toString()
             */
            public String toString() {
                return getKey() + " - " + getValue();
            }
        }
    }
}
