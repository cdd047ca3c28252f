// Stand-in for the class-reloading host agent (see README). It does not reload classes itself: it
// reports loaded classes whose class files in a directory have a new last-modified time.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Reloader {

  private static final Logger log = LoggerFactory.getLogger("Host");

  private final Map<File, Long> lastModified = new ConcurrentHashMap<File, Long>();
  private final List<ClassEventListener> listeners = new CopyOnWriteArrayList<ClassEventListener>();
  private final List<Object[]> dependencyListeners = new CopyOnWriteArrayList<Object[]>();

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  /** The listener is told of the given class when any of the dependencies is reloaded. */
  public void addDependencyReloadListener(Class<?> klass, Class<?>[] dependencies, ClassEventListener listener) {
    dependencyListeners.add(new Object[] { klass, Arrays.asList(dependencies), listener });
  }

  /** A running JVM cannot run a static initialiser again, so this only logs. */
  public void reinitClass(Class<?> klass) {
    log.info("Not re-running the static initialiser of '{}'", klass.getName());
  }

  /** Reports each loaded class whose class file changed since it loaded or was last reported. */
  public synchronized void checkForChanges() {
    for (Class<?> klass : Agent.instrumentation.getAllLoadedClasses()) {
      File file = classFile(klass.getProtectionDomain(), klass.getName().replace('.', '/'));
      Long seen = file == null ? null : lastModified.get(file);
      if (seen != null && seen != file.lastModified()) {
        track(file);
        fire(klass);
      }
    }
  }

  private void fire(Class<?> reloaded) {
    List<Object[]> calls = new ArrayList<Object[]>();
    for (ClassEventListener listener : listeners) {
      calls.add(new Object[] { listener, reloaded });
    }
    for (Object[] dependency : dependencyListeners) {
      if (((List<?>) dependency[1]).contains(reloaded)) {
        calls.add(new Object[] { dependency[2], dependency[0] });
      }
    }
    Collections.sort(calls, new Comparator<Object[]>() {
      public int compare(Object[] a, Object[] b) {
        return ((ClassEventListener) b[0]).priority() - ((ClassEventListener) a[0]).priority();
      }
    });
    log.info("Class '{}' changed", reloaded.getName());
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(reloaded.getClassLoader());
    try {
      for (Object[] call : calls) {
        ((ClassEventListener) call[0]).onClassEvent(ClassEventListener.EVENT_RELOADED, (Class<?>) call[1]);
      }
    } finally {
      thread.setContextClassLoader(previous);
    }
  }

  void track(File classFile) {
    if (classFile != null) {
      lastModified.put(classFile, classFile.lastModified());
    }
  }

  /** The class file of a class that loads from a directory, or null. */
  public static File classFile(ProtectionDomain pd, String internalName) {
    CodeSource source = pd == null ? null : pd.getCodeSource();
    URL location = source == null ? null : source.getLocation();
    if (location == null || !"file".equals(location.getProtocol()) || !location.getPath().endsWith("/")) {
      return null;
    }
    try {
      File file = new File(new File(location.toURI()), internalName + ".class");
      return file.isFile() ? file : null;
    } catch (URISyntaxException e) {
      return null;
    }
  }
}
