/*
 * Registers a proxy listener on the source in the constructor and keeps only a weak reference to
 * the real listener. Subclass proxies call getListener on each event; the first call that finds
 * the target collected detaches the proxy and forgets the source.
 */
package net.alromex.util;

import java.lang.ref.WeakReference;

/**
 * Registers a listener on a source while holding the real listener only weakly, so the source
 * does not keep it alive. The registered proxy (from {@link #createListener()}) forwards to
 * {@link #getListener()}; once the real listener has been collected, the proxy is detached.
 *
 * @param <C> source type
 * @param <L> listener type
 */
public abstract class WeakListenerProxy<C, L> {

  private final WeakReference<L> target;
  private C source;
  private final L proxy;

  protected WeakListenerProxy(L listener, C source) {
    this.target = new WeakReference<>(listener);
    this.source = source;
    // createListener runs from the constructor, before subclass fields are set, so it must not
    // rely on them.
    this.proxy = createListener();
    attachListener(source, proxy);
  }

  protected abstract void attachListener(C source, L listener);

  protected abstract void detachListener(C source, L listener);

  /** @return the listener registered on the source, which forwards to getListener() */
  protected abstract L createListener();

  /**
   * @return the real listener, or null once it has been collected (the proxy is then detached)
   */
  protected L getListener() {
    L l = target.get();
    if (l == null && source != null) {
      detachListener(source, proxy);
      // Clearing source makes the detach happen only once.
      source = null;
    }
    return l;
  }
}
