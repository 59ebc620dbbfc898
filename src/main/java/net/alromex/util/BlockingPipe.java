package net.alromex.util;

import java.util.Objects;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A bounded queue that can be terminated either immediately or
 * once all queued entries have been taken.
 */

public class BlockingPipe<E> {

  private transient Node<E> head;
  private transient Node<E> tail;

  private transient int count;

  private transient int emptied;

  private boolean closing;
  private boolean terminated;

  private final ReentrantLock lock;
  private final Condition notEmpty;
  private final Condition notFull;

  private final int capacity;

  public BlockingPipe(int cap) {
    lock = new ReentrantLock();
    notEmpty = lock.newCondition();
    notFull  = lock.newCondition();
    if (cap <= 0) {
      throw new IllegalArgumentException();
    }
    capacity = cap;
  }

  /**
   * New entries go in at the head and leave from the tail. Each node's next points toward the
   * newer end, so dequeue reads oldest first. Returns false when full, so put can wait.
   */
  private boolean enqueue(E c) {
    int len = count;
    if (len >= capacity) {
      return false;
    }

    count = len+1;

    Node<E> h = head;
    Node newHead = new Node<E>(c, null, h);
    head = newHead;
    if (tail == null) {
      tail = newHead;
    } else {
      h.next = newHead;
    }
    // One entry was added, so one waiting taker is enough to wake.
    notEmpty.signal();
    return true;
  }

  /**
   * Drops queued entries and wakes every waiter, so blocked put and take calls see terminated and
   * return.
   */
  private void markTerminated() {
    terminated = true;
    tail = null;
    head = null;
    count = 0;
    notEmpty.signalAll();
    notFull.signalAll();
  }

  /**
   * Removes the oldest entry. Return of null means the pipe is empty.
   *
   * @return entry or null
   */
  private E dequeue() {
    Node<E> t = tail;
    if (t == null) {
      return null;
    } else {
      Node<E> next = t.next;
      tail = next;
      if (next == null) {
        // there is only one item of work
        head = null;
      } else {
        // there is more than one item queued
        next.prev = null;
      }
      count--;
      // A slot is now free, so wake one waiting putter.
      notFull.signal();
      return t.item;
    }
  }


  /**
   * Empties the pipe without terminating it. Dropped entries are not added to processedCount.
   */
  public void clear() {
    lock.lock();
    try {
      tail = null;
      head = null;
      count = 0;
      notFull.signalAll();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Counts only entries handed out by take.
   */
  public int processedCount() {
    lock.lock();
    try {
      return emptied;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Null is rejected because take returns null to mean terminated. Blocks while the pipe is full.
   * If the pipe is or becomes terminated, this returns without queuing the entry.
   */
  public void put(E c) throws InterruptedException {
    Objects.requireNonNull(c);
    lock.lock();
    try {
      boolean finished = false;
      while (!terminated && !finished) {
        finished = enqueue(c);
        if (!finished) {
          notFull.await();
        }
      }
    } finally {
      lock.unlock();
    }
  }

  public int size() {
    lock.lock();
    try {
      return count;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Get the next queued entry, or wait for one to be submitted.
   * Returns null once the pipe is terminated.
   *
   * @return next entry, or null when terminated
   * @throws InterruptedException when thread is being killed.
   */
  public E take() throws InterruptedException {
    lock.lock();
    E found = null;
    try {
      while (!terminated) {
        found = dequeue();
        if (found != null) {
          break;
        }
        // Closing with nothing left: the first taker to see this terminates the pipe, which also
        // releases the other waiting takers.
        if (closing) {
          markTerminated();
          return null;
        } else {
          notEmpty.await();
        }
      }
      if (found != null) {
        emptied++;
      }
      return found;
    } finally {
      lock.unlock();
    }
  }

  public void terminate() {
    lock.lock();
    try {
      markTerminated();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Queued entries can still be taken. The pipe terminates when a take finds it empty, or at once
   * if it is empty now.
   */
  public void terminateWhenEmpty() {
    lock.lock();
    try {
      closing = true;
      if (count == 0) {
        markTerminated();
      }
    } finally {
      lock.unlock();
    }
  }

  public boolean isTerminated() {
    return terminated;
  }


  /**
   * True does not prove the entry was queued, because a terminated pipe returns from put without
   * adding it.
   */
  public boolean putNoInterrupt(E c) {
    try {
      put(c);
      return true;
    } catch (InterruptedException ex) {
      return false;
    }
  }


  /**
   * Null means either terminated or interrupted while waiting.
   */
  public E takeNoInterrupt() {
    try {
      return take();
    } catch (InterruptedException ex) {
      return null;
    }
  }


  static final class Node<E> {
    E item;
    Node<E> next;
    Node<E> prev;

    Node(E x, Node<E> n, Node<E> p) {
      item = x;
      next = n;
      prev = p;
    }
  }
}
