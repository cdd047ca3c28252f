package org.jboss.weld;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.spi.Context;

import org.jboss.weld.bootstrap.api.Bootstrap;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.jboss.weld.manager.BeanManagerImpl;

/**
 * The methods that WeldBootstrapCBP adds to WeldBootstrap.
 */
public interface JrWeldBootstrap {

  Deployment jrGetDeployment();

  /** The bootstrap's bean deployments, keyed by their archives. */
  Map<BeanDeploymentArchive, ?> getBeanDeployments();

  /** True for the type of every deployed bean and for the classes and interfaces above it. */
  boolean jrHasBeanClass(Class<?> c);

  BeanManagerImpl getDeploymentManager();

  Collection<Class<?>> getBeanClasses();

  Collection<Context> jrGetContexts();

  /** Deploys the beans again, of the given archives only. */
  Bootstrap redeployBeans(Set<BeanDeploymentArchive> toRedeploy);
}
