// Stand-in for the class-reloading host agent (see README).
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ClassEventListener;

public class WeakUtil {

  /** A listener that holds the given one weakly, so registering it keeps nothing alive. */
  public static ClassEventListener weakCEL(ClassEventListener listener) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(listener);
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        ClassEventListener l = ref.get();
        if (l != null) {
          l.onClassEvent(eventType, klass);
        }
      }

      public int priority() {
        ClassEventListener l = ref.get();
        return l == null ? PRIORITY_DEFAULT : l.priority();
      }
    };
  }
}
