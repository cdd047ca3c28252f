// Stand-in for the class-reloading host agent (see README): a source directory of a class loader.
package org.zeroturnaround.javarebel;

import java.io.File;

public class RebelSource {

  private final File dir;

  public RebelSource(File dir) {
    this.dir = dir;
  }

  public File getDir() {
    return dir;
  }
}
