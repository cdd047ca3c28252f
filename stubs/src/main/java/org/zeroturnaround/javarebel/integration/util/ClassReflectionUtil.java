// Stand-in for the class-reloading host agent (see README).
package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;
import java.util.LinkedHashSet;

public class ClassReflectionUtil {

  /** The class, its superclasses and all the interfaces they implement. */
  public static Collection<Class<?>> getClassHierarchy(Class<?> klass) {
    Collection<Class<?>> result = new LinkedHashSet<Class<?>>();
    addHierarchy(klass, result);
    return result;
  }

  private static void addHierarchy(Class<?> klass, Collection<Class<?>> result) {
    if (klass != null && result.add(klass)) {
      addHierarchy(klass.getSuperclass(), result);
      for (Class<?> i : klass.getInterfaces()) {
        addHierarchy(i, result);
      }
    }
  }
}
