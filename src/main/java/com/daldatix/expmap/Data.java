package com.daldatix.expmap;

import java.util.Set;

/**
 * Map entry.
 *
 * @param <K> key type.
 * @param <V> value type.
 */
class Data<K, V> implements Comparable<Data<K, V>> {

    /**
     * Expiration time.
     */
    private long expire;

    /**
     * Expiration timeout.
     */
    private long timeout;

    /**
     * Unique entry number.
     */
    private int number;

    /**
     * Key.
     */
    private K key;

    /**
     * Value.
     */
    private V value;

    /**
     * For search purposes.
     */
    Data() {
        // Probe with the current time and the largest number, so every entry whose expire is at or
        // before now sorts below it.
        this.expire = System.currentTimeMillis();
        this.number = Integer.MAX_VALUE;
    }

    /**
     * Create data object.
     *
     * @param t          Entry's expiration timeout.
     * @param k          Entry's key.
     * @param v          Entry's value.
     * @param expiration Set used to generate unique entry number.
     */
    Data(long t, K k, V v, Set<Data<K, V>> expiration) {
        this.timeout = t;
        this.key = k;
        this.value = v;
        this.expire = System.currentTimeMillis() + timeout;
        // Number starts at 0 and is bumped until no entry with the same expire and number exists;
        // e.g. two entries expiring at 1000 get numbers 0 and 1. This must run before the entry
        // joins the set, or it would find itself.
        while (expiration.contains(this))
            number++;
    }

    /**
     * Update data object.
     *
     * @param expiration Set used to generate unique entry number.
     */
    void updateExpiration(Set<Data<K, V>> expiration) {
        this.expire = System.currentTimeMillis() + timeout;
        // Reset before probing, since the old number may no longer be the lowest free one.
        this.number = 0;
        while (expiration.contains(this))
            number++;
    }

    /**
     * Get value.
     *
     * @return Entry's value.
     */
    V getValue() {
        return value;
    }

    /**
     * Set value.
     *
     * @param v Entry's value.
     */
    void setValue(V v) {
        this.value = v;
    }

    /**
     * Get key.
     *
     * @return Entry's key.
     */
    K getKey() {
        return key;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Data<K, V> other) {
        if (this.expire < other.expire) return -1;
        if (this.expire > other.expire) return 1;
        // Subtraction is safe here because numbers stay small, while the probe's MAX_VALUE is only
        // compared against them.
        return this.number - other.number;
    }
}
