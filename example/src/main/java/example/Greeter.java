/*
 * Builds a greeting that carries the next number from the application-wide counter.
 */
package example;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class Greeter {

  @Inject
  private Counter counter;

  public String greet() {
    return "Hello, visitor #" + counter.next();
  }
}
