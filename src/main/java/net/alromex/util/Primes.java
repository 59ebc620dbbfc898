/*
 * Searches upward over odd numbers for the next prime.
 */
package net.alromex.util;

/**
 * Prime numbers for hash table sizes.
 */
public final class Primes {

  private Primes() {
  }

  /** @return the smallest prime that is at least n (and at least 3) */
  public static int nextPrime(int n) {
    // The | 1 makes p odd, e.g. 10 becomes 11 and 11 stays 11.
    int p = Math.max(n, 3) | 1;
    while (!isPrime(p)) {
      p += 2;
    }
    return p;
  }

  private static boolean isPrime(int n) {
    // The long product keeps d * d from overflowing near Integer.MAX_VALUE.
    for (int d = 3; (long) d * d <= n; d += 2) {
      if (n % d == 0) {
        return false;
      }
    }
    return true;
  }
}
