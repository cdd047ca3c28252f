/*
 * Hands out increasing numbers, starting at 1, from one counter shared across the application.
 */
package example;

import java.util.concurrent.atomic.AtomicInteger;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class Counter {

  private final AtomicInteger count = new AtomicInteger();

  public int next() {
    return count.incrementAndGet();
  }
}
