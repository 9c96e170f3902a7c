/*
 * Keeps an ordered, growable list of entries behind Iterable, with bounds-checked reads, single
 * and bulk adding, removal by position, and two in-place rewrites that only subclasses can call:
 * filtering by a Guava predicate and random shuffling. Every operation works on the one backing
 * list, so iteration follows insertion order until filter or shuffle trims or reorders it.
 */
package com.bradebex.vcemobileandroid.reader;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class EntryCollection<T> implements Iterable<T> {

    private final List<T> entries;


    public EntryCollection() {
        entries = new ArrayList<T>();
    }


    @Override
    public Iterator<T> iterator() {
        return entries.iterator();
    }


    public boolean isEmpty() {
        return size() == 0;
    }

    public int size() {
        return entries.size();
    }

    public T get(int position) {
        // Out-of-range positions are reported as IllegalArgumentException, not the list's own
        // IndexOutOfBoundsException.
        if (position < 0 || position >= size()) {
            throw new IllegalArgumentException("Position value should be between 0 and size() - 1.");
        }

        return entries.get(position);
    }

    public void add(final T entry) {
        // Only this single-entry add rejects null; the bulk adds do not check the elements they
        // copy.
        if (entry == null) {
            throw new IllegalArgumentException("Entry cannot be null.");
        }
        entries.add(entry);
    }

    public void add(final EntryCollection<T> coll) {
        add(coll.entries);
    }

    public void add(final Collection<T> coll) {
        if (coll == null) {
            throw new IllegalArgumentException("Collection cannot be null.");
        }
        entries.addAll(coll);
    }

    public void remove(int position) {
        entries.remove(position);
    }

    public void removeAll() {
        // Removing from the last index down means no removal shifts a position that is still to be
        // visited.
        for (int i = size() - 1; i >= 0; i--) {
            remove(i);
        }
    }

    protected void filter(Predicate<T> predicate) {
        if (predicate == null) {
            throw new IllegalArgumentException("Predicate cannot be null.");
        }

        Collection<T> filteredCollection = Collections2.filter(entries, predicate);

        // Collections2.filter returns a live view over entries, so it must be copied before
        // clearing; clearing first would empty the view and lose every kept entry.
        List<T> filteredEntries = new ArrayList<T>();
        filteredEntries.addAll(filteredCollection);

        entries.clear();
        entries.addAll(filteredEntries);
    }

    protected void shuffle() {
        Collections.shuffle(entries);
    }

}
