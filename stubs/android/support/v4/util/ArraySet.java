/*
 * Stand-in for the Android support library's ArraySet: a Set kept in an ArrayList (insertion
 * order, equals-based membership).
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArraySet<E> extends AbstractSet<E> {
    private final List<E> items = new ArrayList<>();

    public ArraySet() {
    }

    @Override
    public boolean add(E e) {
        if (items.contains(e)) {
            return false;
        }
        return items.add(e);
    }

    @Override
    public Iterator<E> iterator() {
        // The library's iterates in hash-code order, not insertion order.
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
