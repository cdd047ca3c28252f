// Stand-in for the class-reloading host agent (see README): told of reloaded classes.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {

  int EVENT_RELOADED = 1;

  int PRIORITY_DEFAULT = 0;

  void onClassEvent(int eventType, Class<?> klass);

  /** Listeners with a higher priority are told first. */
  int priority();
}
