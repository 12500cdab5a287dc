package com.daldatix.objects;

/**
 * A mutable holder of one value.
 */
public class ObjectWrapper<T> {
    private T value;

    public ObjectWrapper(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
