package com.daldatix.expmap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.ObjectUtils;

/**
 * Map with expiration timeouts for its entries.
 * <p/>
 * Implementation is thread-safe.
 *
 * @param <K> key type.
 * @param <V> value type.
 */
public class ExpirationMap<K, V> implements Map<K, V> {

    /**
     * Map contents.
     */
    private Map<K, Data<K, V>> content;

    /**
     * Ordered set on expiration time.
     */
    private SortedSet<Data<K, V>> expiration;

    /**
     * Default expiration timeout.
     */
    private long defaultTimeout;

    /**
     * Create an expiration map.
     */
    public ExpirationMap() {
        content = new HashMap<>();
        // Entries are ordered by expiry time, then number, so the earliest to expire come first
        // for expire().
        expiration = new TreeSet<>();
    }

    /**
     * Instantiates a new expiration map.
     *
     * @param timeout the expiration timeout.
     */
    public ExpirationMap(long timeout) {
        this();
        setTimeout(timeout);
    }

    /**
     * Set expiration timeout (in milliseconds).
     *
     * @param timeout the expiration timeout.
     */
    public synchronized void setTimeout(long timeout) {
        // Only affects entries put or read afterwards; existing Data keep the timeout they were
        // created with.
        this.defaultTimeout = timeout;
    }

    /**
     * Get expiration timeout (in milliseconds).
     *
     * @return the expiration timeout.
     */
    public synchronized long getTimeout() {
        return defaultTimeout;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#clear()
     */
    @Override
    public synchronized void clear() {
        content.clear();
        // Both structures must be cleared together, since every live entry sits in each.
        expiration.clear();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    @Override
    public synchronized boolean containsKey(Object key) {
        expire();
        return content.containsKey(key);
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    @Override
    public synchronized boolean containsValue(Object value) {
        expire();
        for (Data<K, V> data : content.values()) {
            if (ObjectUtils.equals(value, data.getValue())) return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#entrySet()
     */
    @Override
    public synchronized Set<Entry<K, V>> entrySet() {
        return new EntrySet<K, V>(this);
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#equals(java.lang.Object)
     */
    @Override
    public synchronized boolean equals(Object other) {
        if (other instanceof Map) {
            // Compares through entry sets, so only unexpired entries count and any Map type can be
            // equal.
            return this.entrySet().equals(((Map<?, ?>) other).entrySet());
        } else {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#get(java.lang.Object)
     */
    @Override
    public synchronized V get(Object key) {
        expire();
        Data<K, V> data = content.get(key);
        if (data == null) {
            return null;
        } else {
            // The entry must leave the sorted set before its expire changes, or the TreeSet can no
            // longer find it.
            expiration.remove(data);
            // Reading an entry pushes its expiry back by its timeout, so entries that are read
            // often stay.
            data.updateExpiration(expiration);
            expiration.add(data);
            return data.getValue();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#hashCode()
     */
    @Override
    public synchronized int hashCode() {
        expire();
        int result = 0;
        // The entry iterator takes this map's lock again, which is fine because Java locks can be
        // re-entered.
        for (Entry<K, V> entry : entrySet())
            result += entry.hashCode();
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#isEmpty()
     */
    @Override
    public synchronized boolean isEmpty() {
        expire();
        return content.isEmpty();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#keySet()
     */
    @Override
    public synchronized Set<K> keySet() {
        return new KeySet<K, V>(this);
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public synchronized V put(K key, V value) {
        expire();
        // Puts always start a fresh timeout and give a new Data, even when the key is already
        // present.
        return onlyPut(key, value);
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#putAll(java.util.Map)
     */
    @Override
    public synchronized void putAll(Map<? extends K, ? extends V> m) {
        // One expire pass covers the whole batch, and the lock holds until all entries are in.
        expire();
        for (Entry<? extends K, ? extends V> entry : m.entrySet()) {
            onlyPut(entry.getKey(), entry.getValue());
        }
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#remove(java.lang.Object)
     */
    @Override
    public synchronized V remove(Object key) {
        expire();
        Data<K, V> previous = content.remove(key);
        // Keep the sorted set in step; a stale Data left there would later remove a newer entry
        // with the same key.
        if (previous != null) expiration.remove(previous);
        return previous == null ? null : previous.getValue();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#size()
     */
    @Override
    public synchronized int size() {
        expire();
        return content.size();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#values()
     */
    @Override
    public synchronized Collection<V> values() {
        return new ValuesCollection<K, V>(this);
    }

    /**
     * Get internal content (with expired entries still present).
     *
     * @return internal content.
     */
    synchronized Map<K, Data<K, V>> getContent() {
        // Returns the live map, not a copy; callers must hold the lock and copy it before
        // iterating.
        return content;
    }

    /**
     * Get internal (non-expired) data.
     *
     * @param key entry's key.
     * @return entry's data, or null when absent.
     */
    synchronized Data<K, V> getData(K key) {
        expire();
        return content.get(key);
    }

    /**
     * Put entry in map.
     *
     * @param key   entry's key.
     * @param value entry's value.
     * @return Previous value for entry with requested key.
     */
    private V onlyPut(K key, V value) {
        Data<K, V> previous = content.get(key);
        // Remove the old Data from the sorted set before adding the new one; content.put replaces
        // it by key.
        if (previous != null) expiration.remove(previous);
        Data<K, V> data = new Data<K, V>(defaultTimeout, key, value, expiration);
        content.put(key, data);
        expiration.add(data);
        return previous == null ? null : previous.getValue();
    }

    /**
     * Expire old entries.
     */
    void expire() {
        // headSet holds only entries that sort below the probe, which means expire at or before
        // now.
        Iterator<Data<K, V>> iterator = expiration.headSet(new Data<K, V>()).iterator();
        while (iterator.hasNext()) {
            Data<K, V> data = iterator.next();
            content.remove(data.getKey());
            // Removing through the view iterator also removes from the sorted set.
            iterator.remove();
        }
    }
}
