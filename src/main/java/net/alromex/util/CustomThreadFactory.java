/*
 * Creates threads in the constructing thread's group, named prefix-factory-thread. A shared
 * multiset counts factories per prefix, so factories that share a prefix still give distinct
 * names.
 */
package net.alromex.util;

import com.google.common.collect.ConcurrentHashMultiset;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomThreadFactory implements ThreadFactory {
  private final ThreadGroup         group;

  private final AtomicInteger       threadNumber = new AtomicInteger(1);

  private final String              namePrefix;

  private final boolean             daemon;

  private static final ConcurrentHashMultiset<String>  sanitizer    = ConcurrentHashMultiset.create();


  public CustomThreadFactory(String namePrefix) {
    this(namePrefix, false);
  }

  public CustomThreadFactory(String namePrefix, boolean daemon) {
    this.group = Thread.currentThread().getThreadGroup();

    // The multiset's add returns the count before adding. The first "io" factory gets "io-0-" and
    // its threads are "io-0-1", "io-0-2"; the second factory gets "io-1-".
    this.namePrefix = namePrefix + '-' + sanitizer.add(namePrefix, 1) + '-';
    this.daemon = daemon;
  }

  @Override
  public Thread newThread(Runnable task) {
    Thread result = new Thread(group, task, namePrefix + threadNumber.getAndIncrement(), 0);

    result.setDaemon(daemon);
    return result;
  }
}
