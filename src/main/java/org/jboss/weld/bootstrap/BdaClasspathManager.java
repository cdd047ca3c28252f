/*
 * Detects added or removed class files in the registered directories. It compares the set of
 * .class paths found under them with the snapshot taken at the last reset. Only paths are
 * compared, so a rewritten class file that keeps its path is not a change.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells when class files were added to or removed from the directories of a bean archive.
 */
public class BdaClasspathManager {

  private final CopyOnWriteArrayList<File> dirs = new CopyOnWriteArrayList<File>();
  private volatile Set<String> seen = new HashSet<String>();

  public void addDir(File dir) {
    dirs.addIfAbsent(dir);
    reset();
  }

  public void reset() {
    seen = classFiles();
  }

  public boolean needsRescan() {
    return !seen.equals(classFiles());
  }

  private Set<String> classFiles() {
    Set<String> result = new HashSet<String>();
    for (File dir : dirs) {
      addClassFiles(dir, result);
    }
    return result;
  }

  private static void addClassFiles(File dir, Set<String> result) {
    File[] files = dir.listFiles();
    // listFiles gives null for a path that is missing or not a directory, which then adds nothing.
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          addClassFiles(file, result);
        } else if (file.getName().endsWith(".class")) {
          result.add(file.getPath());
        }
      }
    }
  }
}
