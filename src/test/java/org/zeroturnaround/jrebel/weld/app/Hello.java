/*
 * Application-scoped bean whose reload drives the reload tests.
 */
package org.zeroturnaround.jrebel.weld.app;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class Hello implements Greeting {

  public String greet(String name) {
    return "Hello, " + name;
  }
}
