// Stand-in for the class-reloading host agent (see README): patches a class as it loads.
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {

  byte[] process(ClassLoader cl, String classname, byte[] bytecode);
}
