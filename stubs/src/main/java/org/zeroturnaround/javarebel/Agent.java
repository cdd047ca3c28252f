// Stand-in for the class-reloading host agent (see README): the agent's entry point. Its argument
// names the plug-in class, which is created and started before the application's main class.
package org.zeroturnaround.javarebel;

import java.lang.instrument.Instrumentation;

public class Agent {

  static Instrumentation instrumentation;

  public static void premain(String pluginClass, Instrumentation inst) throws Exception {
    instrumentation = inst;
    inst.addTransformer(IntegrationFactory.getInstance());
    ((Plugin) Class.forName(pluginClass).newInstance()).preinit();

    Thread checker = new Thread("class-change-check") {
      public void run() {
        while (true) {
          try {
            Thread.sleep(1000);
            ReloaderFactory.getInstance().checkForChanges();
          } catch (Throwable t) {
            LoggerFactory.getLogger("Host").error(t);
          }
        }
      }
    };
    checker.setDaemon(true);
    checker.start();
  }
}
