/*
 * Turns a blocking deque into a last-in first-out work queue: offer puts the task at the head,
 * where take reads.
 */
package net.alromex.android.util;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Work queue that hands out the newest task first, so that the loads asked for last (the rows
 * now on screen) run before older ones.
 */
public class TaskQueue<E> extends LinkedBlockingDeque<E> {

    @Override
    public boolean offer(E e) {
        return offerFirst(e);
    }
}
