// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** A fixed-size list that refuses nulls; cleared slots go back to the default value. */
public class NonNullList<E> extends java.util.AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    protected NonNullList(List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    /** withSize(size, defaultValue). */
    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        Object[] values = new Object[size];
        Arrays.fill(values, defaultValue);
        return new NonNullList<>(Arrays.asList((E[]) values), defaultValue);
    }

    @Override public E get(int i) { return list.get(i); }

    @Override public E set(int i, E value) { return list.set(i, Objects.requireNonNull(value)); }

    @Override public int size() { return list.size(); }

    @Override public void clear() {
        for (int i = 0; i < size(); i++) list.set(i, defaultValue);
    }
}
