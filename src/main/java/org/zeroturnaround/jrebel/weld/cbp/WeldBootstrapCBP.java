/*
 * Patches Weld's bootstrap so that a WeldReloader can drive redeployment. The first startContainer
 * call creates the reloader and registers it as a service. Event fire calls in the deployment
 * lifecycle are suppressed during a reload unless REFIRE_EVENTS is set. After deployBeans, the
 * class hierarchy of every deployed AbstractBean type is recorded in _beanClasses. The
 * JrWeldBootstrap methods expose deployments, contexts and bean classes, and redeployBeans repeats
 * deployment for a given subset.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.jboss.weld.JrWeldBootstrap;
import org.jboss.weld.bean.AbstractBean;
import org.jboss.weld.bootstrap.WeldHelper;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld.WeldReloader;

public class WeldBootstrapCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.bootstrap.spi");
    cp.importPackage("org.jboss.weld.context");
    cp.importPackage("org.jboss.weld.context.api");
    cp.importPackage("org.jboss.weld.context.beanstore");
    cp.importPackage("org.jboss.weld.manager");
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("javax.enterprise.context");
    cp.importPackage("javax.enterprise.context.spi");
    cp.importPackage("org.jboss.weld.resources.spi");
    cp.importPackage("org.jboss.weld.environment.servlet.deployment");
    cp.importPackage("org.jboss.weld");

    // Created lazily in startContainer. It is volatile so that other threads read the fully
    // assigned reloader.
    ctClass.addField(CtField.make("private volatile " + WeldReloader.class.getName() + " _reloader;", ctClass));
    ctClass.addField(CtField.make("private final Collection _beanClasses = Collections.synchronizedSet(new HashSet());", ctClass));
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Weld\");", ctClass));

    // Order matters: both patches run before implementJrWeldBootstrap copies deployBeans, so
    // redeployBeans inherits the fire guard and the bean-class collection.
    patchEventFiringMethods(ctClass);
    patchDeployBeansMethod(ctClass);

    implementJrWeldBootstrap(cp, ctClass);

    // The null check means only the first startContainer call creates and registers the reloader.
    // $2 is the method's second argument, whose services receive it keyed by its class.
    ctClass.getDeclaredMethod("startContainer").insertBefore(
      "if (_reloader == null) {" +
      "  _reloader = new " + WeldReloader.class.getName() + " (this);"+
      "  $2.getServices().add(_reloader.getClass(), _reloader);" +
      "}");
  }

  private void patchEventFiringMethods(CtClass ctClass) throws NotFoundException, CannotCompileException {
    String[] methodNames = new String[]{
      "deployBeans",
      "startInitialization",
      "validateBeans",
      "shutdown"
    };
    // A method that cannot be found is logged, and the loop goes on with the rest.
    for (int i = 0; i < methodNames.length; i++) {
      String methodName = methodNames[i];
      try {
        CtMethod method = ctClass.getDeclaredMethod(methodName);
        method.instrument(
          new ExprEditor() {
            public void edit(MethodCall m)
                            throws CannotCompileException {
              if (m.getMethodName().equals("fire")) {
                // The # form is Javassist's syntax for a static call. The logged text carries the
                // class that declares the called fire method, fixed at patch time.
                m.replace(
                  "if (_reloader.REFIRE_EVENTS || !" + WeldReloader.class.getName() + "#isReloading()) {" +
                  "  $_ = $proceed($$);" +
                  "} else {" +
                  "  jrLog.info(\"Not firing event of type " + m.getClassName() + " during reloading\");" +
                  "}");
              }
            }
          });
      } catch (NotFoundException e) {
        log.error(null, e);
      }
    }
  }

  private void implementJrWeldBootstrap(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrWeldBootstrap.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
      "public Deployment jrGetDeployment() {" +
      "  return this.deployment;" +
      "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "public Map getBeanDeployments() {" +
      "  return beanDeployments;" +
      "}", ctClass));
    // Membership is checked against the collected hierarchies, so a superclass of a deployed bean
    // type also counts.
    ctClass.addMethod(CtNewMethod.make(
      "public boolean jrHasBeanClass(Class c) {" +
      "  return _beanClasses.contains(c);" +
      "}", ctClass));
    ctClass.addMethod(CtMethod.make(
      "public BeanManagerImpl getDeploymentManager() {" +
      "  return deploymentManager;" +
      "}", ctClass));
    ctClass.addMethod(CtMethod.make(
      "public Collection getBeanClasses() {" +
      "  return _beanClasses;" +
      "}", ctClass)); 
    addJrGetContextsMethod(ctClass);

    
    addRedeployBeansMethod(cp, ctClass);
  }

  /**
   * When a contexts field exists, contexts are read from its ContextHolder entries. Otherwise they
   * come from the values of the deployment manager's context map. Either way a new HashSet is
   * returned, so duplicates collapse.
   */
  private void addJrGetContextsMethod(CtClass ctClass) throws CannotCompileException {
    String methodBody;
    try{
      ctClass.getDeclaredField("contexts");
      methodBody = "  Set result = new HashSet();" +
            "  for (Iterator iter = this.contexts.iterator(); iter.hasNext(); ) {" +
            "    ContextHolder contextHolder = (ContextHolder) iter.next();" +
            "    Context context = contextHolder.getContext();" +
            "    result.add(context);" +
            "  }" +
            "  return result;";
    } catch (NotFoundException e) {
      methodBody = "  Set result = new HashSet();" +
            "  for (Iterator iter = deploymentManager.getContexts().values().iterator(); iter.hasNext(); ) {" +
            "    Context context = (Context) iter.next();" +
            "    result.add(context);" +
            "  }" +
            "  return result;";
    }
    ctClass.addMethod(CtNewMethod.make("public Collection jrGetContexts() {" + methodBody + "}", ctClass));
  }

  /**
   * Builds redeployBeans(Set) from deployBeans. The added Set is $1, which is stored in a local so
   * that the entrySet replacement can read it.
   */
  private void addRedeployBeansMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod original = ctClass.getDeclaredMethod("deployBeans");
    CtMethod copy = CtNewMethod.copy(original, ctClass, null);
    copy.setName("redeployBeans");
    copy.addParameter(cp.get("java.util.Set"));
    copy.addLocalVariable("toRedeploy", cp.get("java.util.Set"));
    ctClass.addMethod(copy);
    copy.insertBefore("{ toRedeploy = $1; }");
    copy.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Every entrySet call in the copy is filtered, whatever map it is called on, so only
        // entries matching toRedeploy are processed.
        if (m.getMethodName().equals("entrySet")) {
          m.replace("$_ = " + WeldHelper.class.getName() + ".filterBeanDeploymentsEntrySet($proceed($$), toRedeploy);");
        }
      }
    });
    // Runs only when the copy returns normally: it marks the bean deployments as processed and
    // then ends initialization.
    copy.insertAfter(
      WeldHelper.class.getName() + ".markBdasAsProcessed(beanDeployments);" +
      "this.endInitialization();");
  }

  /**
   * Runs after deployBeans returns normally. For example, a bean of type B extends A contributes
   * B's full hierarchy, A included, unless B is already present. Holding the bootstrap's lock
   * keeps concurrent runs from interleaving in this loop.
   */
  private void patchDeployBeansMethod(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("deployBeans").insertAfter(
      "{" +
      "  synchronized (this) {" +
      "    for (Iterator i = beanDeployments.values().iterator(); i.hasNext(); ) {" +
      "      BeanDeployment bd = (BeanDeployment) i.next();" +
      "      BeanDeployerEnvironment bde = bd.getBeanDeployer().getEnvironment();" +
      "      for (Iterator i2 = bde.getBeans().iterator(); i2.hasNext(); ) {" +
      "        Object bean = i2.next();" +
      "        if (bean instanceof " + AbstractBean.class.getName() + ") {" +
      "          Class c = ((" + AbstractBean.class.getName() + ")bean).getType();" +
      "          if (!_beanClasses.contains(c))" +
      "            _beanClasses.addAll(ClassReflectionUtil.getClassHierarchy(c));" +
      "        }" +
      "      }" +
      "    }" +
      "  }" +
      "}");
  }
}
