package app.handler;

import n4.w_2;

import r4.d_2;

/**
 * Both methods take and return untyped values, so callers must cast.
 */
public interface Handler2 {
    void accept( Object  q );
    Object  process(Object  o, d_2<? super w_2> $completion);
}
