/*
 * When the host calls preinit, registers with the host's Integration one bytecode processor for
 * each of four Weld classes. Each is keyed by the class's fully qualified name.
 */
package org.zeroturnaround.jrebel.weld;

import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.weld.cbp.ProxyFactoryCBP;
import org.zeroturnaround.jrebel.weld.cbp.URLScannerCBP;
import org.zeroturnaround.jrebel.weld.cbp.WebAppBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld.cbp.WeldBootstrapCBP;

/**
 * The plug-in class that the host starts. It registers the processors that patch Weld's classes
 * as they load.
 */
public class WeldPlugin implements Plugin {

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    // WeldBootstrapCBP gives WeldBootstrap the JrWeldBootstrap methods that WeldReloader uses to
    // find and redeploy beans.
    integration.addIntegrationProcessor("org.jboss.weld.bootstrap.WeldBootstrap", new WeldBootstrapCBP());
    integration.addIntegrationProcessor("org.jboss.weld.bean.proxy.ProxyFactory", new ProxyFactoryCBP());
    integration.addIntegrationProcessor("org.jboss.weld.environment.servlet.deployment.URLScanner", new URLScannerCBP());
    // WebAppBeanDeploymentArchiveCBP adds the JrBeanDeploymentArchive methods through which
    // WeldReloader learns which archives need a rescan.
    integration.addIntegrationProcessor("org.jboss.weld.environment.servlet.deployment.WebAppBeanDeploymentArchive", new WebAppBeanDeploymentArchiveCBP());
  }
}
