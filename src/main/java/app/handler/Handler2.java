/*
 * Declares a handler that accepts an object and processes one with a Kotlin continuation.
 */
package app.handler;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface Handler2 {
    void accept( Object  q );
    Object  process(Object  o, Continuation<? super Unit> $completion);
}
