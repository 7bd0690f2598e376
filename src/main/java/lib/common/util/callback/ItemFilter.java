/*
 * Predicate that returns true for items to keep.
 */
package lib.common.util.callback;

public interface ItemFilter<T> {
    boolean accept(T item);
}
