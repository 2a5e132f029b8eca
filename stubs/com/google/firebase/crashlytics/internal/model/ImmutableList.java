/*
 * Plain stand-in (not rebuilt) for Firebase Crashlytics' internal ImmutableList, which no registry
 * here serves and which BillingManager uses as a list of billing flow parameters: an unmodifiable
 * java.util.List with the static c(...) (the real from(E...)) the code calls. Named in the README.
 */
package com.google.firebase.crashlytics.internal.model;

import java.util.AbstractList;
import java.util.RandomAccess;

public final class ImmutableList<E> extends AbstractList<E> implements RandomAccess {
    private final E[] elements;

    private ImmutableList(E[] elements) {
        this.elements = elements;
    }

    @SafeVarargs
    public static <E> ImmutableList<E> c(E... elements) {
        return new ImmutableList<>(elements.clone());
    }

    @Override
    public E get(int index) {
        return elements[index];
    }

    @Override
    public int size() {
        return elements.length;
    }
}
