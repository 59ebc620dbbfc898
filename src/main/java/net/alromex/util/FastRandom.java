/*
 * Advances its state by an xorshift step set with compare-and-set, so each successful call
 * consumes one step. next(bits) returns the top bits of the low 32.
 */
package net.alromex.util;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class FastRandom extends Random {

  private final AtomicLong seed = new AtomicLong();

  public FastRandom() {
    this(System.nanoTime());
  }

  @Override
  public long nextLong() {
    long old, nxt;
    do {
      old = seed.get();
      long temp0 = old ^ (old << 21);  // XOR with left-shifted value
      long temp1 = temp0 ^ (temp0 >>> 35);  // XOR with right-shifted value
      nxt = temp1 ^ (temp1 << 4);  // XOR with left-shifted value
    } while (!seed.compareAndSet(old, nxt));
    return nxt;
  }

  @Override
  protected int next(int bits) {
    int result = (int) nextLong();
    return result >>> (32-bits);
  }

  public FastRandom(long x) {
    // Under xorshift a zero state stays zero, so a zero seed becomes 1.
    seed.set( (x == 0)? 1 : x);
  }

}
