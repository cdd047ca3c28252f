// Stand-in for the class-reloading host agent (see README): writes to standard error, and fills
// "{}" in a message with its argument.
package org.zeroturnaround.javarebel;

public class Logger {

  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public void info(String message) {
    log("INFO", message, null);
  }

  public void info(String message, Object arg) {
    log("INFO", message.replace("{}", String.valueOf(arg)), null);
  }

  public void warn(String message, Object arg) {
    log("WARN", message.replace("{}", String.valueOf(arg)), null);
  }

  public void error(String message, Throwable t) {
    log("ERROR", message, t);
  }

  public void error(Throwable t) {
    log("ERROR", String.valueOf(t), t);
  }

  public boolean isTraceEnabled() {
    return false;
  }

  public void trace(String message) {
    log("TRACE", message, null);
  }

  private void log(String level, String message, Throwable t) {
    System.err.println("[host] " + level + " " + name + ": " + message);
    if (t != null) {
      t.printStackTrace();
    }
  }
}
