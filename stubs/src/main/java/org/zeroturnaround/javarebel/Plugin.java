// Stand-in for the class-reloading host agent (see README): a plug-in that the agent starts.
package org.zeroturnaround.javarebel;

public interface Plugin {

  void preinit();
}
