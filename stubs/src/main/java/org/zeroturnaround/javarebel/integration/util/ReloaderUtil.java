// Stand-in for the class-reloading host agent (see README). A class is reloadable when its class
// file comes from a directory, not a jar, or when the host defined it as reloadable.
package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.Collection;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Reloader;

public class ReloaderUtil {

  public static boolean isReloadableClassHierarchy(Class<?> klass) {
    for (Class<?> c : ClassReflectionUtil.getClassHierarchy(klass)) {
      if (IntegrationFactory.getInstance().isReloadableClass(c)
          || Reloader.classFile(c.getProtectionDomain(), c.getName().replace('.', '/')) != null) {
        return true;
      }
    }
    return false;
  }

  /** Those of the classes whose hierarchy is reloadable. */
  public static Collection<Class<?>> getReloadableClassHierarchies(Collection<Class<?>> classes) {
    Collection<Class<?>> result = new ArrayList<Class<?>>();
    for (Class<?> klass : classes) {
      if (isReloadableClassHierarchy(klass)) {
        result.add(klass);
      }
    }
    return result;
  }
}
