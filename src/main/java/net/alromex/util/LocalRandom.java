/*
 * Gives each thread its own xorshift generator through a ThreadLocal, and each generator seeds
 * itself lazily from one Random that all threads share.
 */
package net.alromex.util;

import java.util.Random;

public class LocalRandom {

  private static final Random seeder = new FastRandom();
  private static final ThreadLocal<LocalRandom> threadInstance = new ThreadLocal<>();
  
  private long state = 0;

  public static LocalRandom getThreadLocalRandom() {
    LocalRandom instance = threadInstance.get();
    if (instance == null) {
      instance = new LocalRandom();
      threadInstance.set(instance);
    }
    return instance;
  }
  
  // xorshift step
  public final int nextInt(int bound) {
    // A zero state stays zero under these shifts, so zero also marks a generator that has not been
    // seeded.
    if (state == 0) {
      reseed();
    }
    long l = state;
    l ^= l << 21;
    l ^= l >>> 35;
    l ^= l << 4;
    state = l;
    return (int) (Math.abs(l) % bound);
  }

  protected void reseed() {
    setState( seeder.nextLong() );
  }
  
  protected void setState(long v) {
    state = v;
  }
  
  public final float nextInvFloat(int bound) {
    // nextInt yields 0 to bound-1, so the results run 1, 1/2 … 1/bound; with bound 4, a draw of 3
    // gives 0.25.
    return 1f / (nextInt(bound)+1);
  }
  
}
