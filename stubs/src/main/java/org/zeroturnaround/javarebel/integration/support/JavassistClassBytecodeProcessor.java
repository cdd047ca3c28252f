// Stand-in for the class-reloading host agent (see README): hands a processor the class as a
// javassist CtClass in a pool over the class's loader; on failure the class loads unchanged.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Host");

  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
    try {
      ClassPool cp = new ClassPool();
      cp.appendClassPath(new LoaderClassPath(cl));
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      log.info("Processed '" + classname + "' with {}", getClass().getName());
      return ctClass.toBytecode();
    } catch (Throwable t) {
      log.error("Could not process '" + classname + "' with " + getClass().getName(), t);
      return bytecode;
    }
  }

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;
}
