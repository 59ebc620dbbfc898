/*
 * Runs submitted tasks one at a time, in submission order, on the delegate. execute queues a task,
 * and each task's completion hook clears running and starts the next queued task.
 */
package net.alromex.util;

import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

public class ChannelExecutor implements Executor {

  private Executor delegate;

  private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

  private Runnable running;

  private Object lock = new Object();

  public ChannelExecutor(Executor delegate) {
    this.delegate = delegate;
  }

  private void scheduleNext() {
    synchronized (lock) {
      if (null == running) {
        Runnable task = queue.poll();
        if (null != task) {
          // The FutureTask wrapper makes done() fire when the task ends, even if it throws, so the
          // chain of tasks keeps going.
          running = new FutureTask<Object>(task, queue) {
            @Override
            protected void done() {
              running = null;
              scheduleNext();
            }
          };
          delegate.execute(running);
        }
      }
    }
  }

  @Override
  public void execute(Runnable command) {
    queue.add(command);
    scheduleNext();
  }


}
