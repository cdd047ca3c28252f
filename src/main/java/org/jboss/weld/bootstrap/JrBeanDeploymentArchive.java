package org.jboss.weld.bootstrap;

/**
 * The methods that WebAppBeanDeploymentArchiveCBP adds to the web-app bean deployment archive.
 */
public interface JrBeanDeploymentArchive {

  /** Called after a redeploy: only later changes make a rescan needed. */
  void __processed();

  /** Scans the archive's directories again, and parses beans.xml again where it can. */
  void __rescan();

  /** True once beans.xml or the set of class files changed, until the next rescan. */
  boolean needsRescan();
}
