package org.jboss.weld.bootstrap;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helpers that WeldBootstrap's redeployBeans calls.
 */
public class WeldHelper {

  /** The entries whose key is one of the archives to redeploy. */
  public static <K, V> Set<Map.Entry<K, V>> filterBeanDeploymentsEntrySet(Set<Map.Entry<K, V>> entrySet, Set<?> toRedeploy) {
    Set<Map.Entry<K, V>> result = new LinkedHashSet<Map.Entry<K, V>>();
    for (Map.Entry<K, V> entry : entrySet) {
      if (toRedeploy.contains(entry.getKey())) {
        result.add(entry);
      }
    }
    return result;
  }

  public static void markBdasAsProcessed(Map<?, ?> beanDeployments) {
    for (Object bda : beanDeployments.keySet()) {
      if (bda instanceof JrBeanDeploymentArchive) {
        ((JrBeanDeploymentArchive) bda).__processed();
      }
    }
  }
}
