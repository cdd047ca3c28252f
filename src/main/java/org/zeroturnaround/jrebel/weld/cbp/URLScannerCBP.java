/*
 * Makes URLScanner.handleArchiveByFile return immediately while WeldReloader reports that a reload
 * is in progress.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld.WeldReloader;

public class URLScannerCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // A bare return in inserted code compiles only because the patched method returns nothing.
    ctClass.getDeclaredMethod("handleArchiveByFile").insertBefore(
      "{" +
      "  if (" + WeldReloader.class.getName() + ".isReloading()) {" + // skip archive handling while reloading
      "    return;" +
      "  }" +
      "}");
   }

}
