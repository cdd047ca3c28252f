/*
 * Implemented by Hello, so it counts as a supertype of a bean.
 */
package org.zeroturnaround.jrebel.weld.app;

public interface Greeting {

  String greet(String name);
}
