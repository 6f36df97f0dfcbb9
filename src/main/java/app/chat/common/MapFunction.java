/*
 * An RxJava Function under this name, adding no methods of its own.
 */
package app.chat.common;

import io.reactivex.functions.Function;

public interface MapFunction<T, R> extends Function<T, R> {
}
