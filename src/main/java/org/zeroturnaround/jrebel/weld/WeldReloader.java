package org.zeroturnaround.jrebel.weld;

import java.util.HashSet;
import java.util.Set;

import org.jboss.weld.JrWeldBootstrap;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.jboss.weld.bootstrap.api.Service;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Redeploys the beans of a Weld bootstrap when the host reports a reloaded bean class, or when a
 * bean deployment archive needs a rescan. It is one of the deployment's services.
 */
public class WeldReloader implements Service, ClassEventListener {

  /** Whether Weld's container events are fired during a redeploy too. */
  public static final boolean REFIRE_EVENTS = Boolean.getBoolean("rebel.weld.refire_events");

  private static final Logger log = LoggerFactory.getLogger("Weld");

  private static volatile boolean reloading;

  final JrWeldBootstrap bootstrap;

  private volatile boolean shutDown;

  public WeldReloader(JrWeldBootstrap bootstrap) {
    this.bootstrap = bootstrap;
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));
  }

  public static boolean isReloading() {
    return reloading;
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    if (shutDown) {
      return;
    }
    Set<BeanDeploymentArchive> toRedeploy = new HashSet<BeanDeploymentArchive>();
    for (BeanDeploymentArchive bda : bootstrap.getBeanDeployments().keySet()) {
      if (bda instanceof JrBeanDeploymentArchive && ((JrBeanDeploymentArchive) bda).needsRescan()) {
        toRedeploy.add(bda);
      }
    }
    boolean beanClass = bootstrap.jrHasBeanClass(klass);
    if (!beanClass && toRedeploy.isEmpty()) {
      return;
    }
    synchronized (WeldReloader.class) {
      reloading = true;
      try {
        for (BeanDeploymentArchive bda : toRedeploy) {
          ((JrBeanDeploymentArchive) bda).__rescan();
        }
        if (beanClass) {
          for (BeanDeploymentArchive bda : bootstrap.getBeanDeployments().keySet()) {
            if (bda.getBeanClasses().contains(klass.getName())) {
              toRedeploy.add(bda);
            }
          }
        }
        log.info("Redeploying the beans of {} bean deployment archive(s)", toRedeploy.size());
        bootstrap.redeployBeans(toRedeploy);
      } finally {
        reloading = false;
      }
    }
  }

  public int priority() {
    return PRIORITY_DEFAULT;
  }

  /** Called when the container shuts down: its beans are not redeployed any more. */
  public void cleanup() {
    shutDown = true;
  }
}
