// Stand-in for the class-reloading host agent (see README).
package org.zeroturnaround.javarebel;

public class LoggerFactory {

  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
