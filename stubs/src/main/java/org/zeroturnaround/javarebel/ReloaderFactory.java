// Stand-in for the class-reloading host agent (see README).
package org.zeroturnaround.javarebel;

public class ReloaderFactory {

  private static final Reloader instance = new Reloader();

  public static Reloader getInstance() {
    return instance;
  }
}
