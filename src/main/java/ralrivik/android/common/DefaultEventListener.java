/*
 * Generic one-method callback that hands a single value of type T to its listener.
 */
package ralrivik.android.common;

public interface DefaultEventListener<T> {
    void onEvent(T t);
}
