// Stand-in for the class-reloading host agent (see README): runs the registered processors on
// classes as they load, defines and redefines reloadable classes, and lists the source directories
// given in the system property rebel.dirs.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class Integration implements ClassFileTransformer {

  private final Map<String, ClassBytecodeProcessor> processors = new ConcurrentHashMap<String, ClassBytecodeProcessor>();
  private final Set<Class<?>> reloadable = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Class<?>, Boolean>()));

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    processors.put(className, processor);
  }

  public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain pd, byte[] bytecode) {
    if (className == null || redefined != null) {
      return null;
    }
    ReloaderFactory.getInstance().track(Reloader.classFile(pd, className));
    String name = className.replace('/', '.');
    ClassBytecodeProcessor processor = processors.get(name);
    return processor == null ? null : processor.process(loader, name, bytecode);
  }

  public Class<?> defineReloadableClass(ClassLoader cl, String name, byte[] bytecode, ProtectionDomain pd, boolean unused) throws Exception {
    Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
    define.setAccessible(true);
    Class<?> result = (Class<?>) define.invoke(cl, name, bytecode, 0, bytecode.length, pd);
    reloadable.add(result);
    return result;
  }

  public void redefineReloadableClass(Class<?> klass, byte[] bytecode, boolean unused) throws Exception {
    Agent.instrumentation.redefineClasses(new ClassDefinition(klass, bytecode));
  }

  public boolean isReloadableClass(Class<?> klass) {
    return reloadable.contains(klass);
  }

  /**
   * This stub reads the directories only from the rebel.dirs system property and gives every class
   * loader the same list, whereas JRebel takes a loader's sources from its rebel.xml
   * configuration.
   */
  public RebelSource[] getRebelSources(ClassLoader cl) {
    List<RebelSource> result = new ArrayList<RebelSource>();
    for (String dir : System.getProperty("rebel.dirs", "").split(File.pathSeparator)) {
      if (!dir.isEmpty()) {
        result.add(new RebelSource(new File(dir)));
      }
    }
    return result.toArray(new RebelSource[result.size()]);
  }
}
