/*
 * Stand-in for androidx.media3's Consumer: a callback that takes one value (the text parsers hand each
 * CuesWithTiming to one).
 */
package androidx.media3.common.util;

public interface Consumer<T> {
    void accept(T t);
}
