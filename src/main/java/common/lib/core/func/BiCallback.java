/*
 * Callback that takes two untyped arguments and returns a result of type T.
 */
package common.lib.core.func;

public interface BiCallback<T> {
    T call(Object first, Object second);
}
