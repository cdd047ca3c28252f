// Stand-in for the class-reloading host agent (see README).
package org.zeroturnaround.javarebel;

public class IntegrationFactory {

  private static final Integration instance = new Integration();

  public static Integration getInstance() {
    return instance;
  }
}
