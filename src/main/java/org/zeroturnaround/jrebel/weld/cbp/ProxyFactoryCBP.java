/*
 * Rewrites a Weld proxy factory so that the proxy classes it generates are defined as reloadable
 * through JRebel and are rebuilt when their bean type, interfaces or superclass change. At
 * creation time, createProxyClass routes each toClass call to __define, which defines the class as
 * reloadable and has __register record this factory as a dependency listener for it. On a class
 * event, onClassEvent rebuilds the proxy name and calls __redefineProxyClass, which redefines the
 * existing class in place and reinitializes it. process must add __toBytecode before any source
 * that calls it, and must copy createProxyClass before instrumenting it, so the copy still holds
 * the plain toClass call.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.CodeAttribute;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

public class ProxyFactoryCBP extends JavassistClassBytecodeProcessor{

  /**
   * Shared by the method definition and by every snippet that calls it, so the generated names
   * always agree.
   */
  private static final String methodToBytecode = "__toBytecode";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the Javassist compiler resolve the short names used in the injected source, such as
    // IntegrationFactory, ReloaderFactory, Logger, WeakUtil and ByteArrayOutputStream.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("java.net");

    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.util.bytecode");
    cp.importPackage("org.jboss.weld.serialization.spi");
    
    // The interface's methods are only added by implementClassEventListener, the last step of
    // process.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    addToBytecodeMethod(ctClass);
    addRedefineProxyClassMethod(cp, ctClass);
    defineAndRegister(cp, ctClass);
    implementClassEventListener(cp, ctClass);
  }

  private void addRedefineProxyClassMethod(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod original = ctClass.getDeclaredMethod("createProxyClass");
    // The copy gets one extra trailing parameter, the already loaded proxy class. onClassEvent
    // calls it as (proxyClassName, klass), so the new parameter is $2.
    CtMethod copy = CtNewMethod.copy(original, "__redefineProxyClass", ctClass, null);
    copy.addParameter(cp.get("java.lang.Class"));
    copy.addLocalVariable("_klass", cp.get("java.lang.Class"));
    // The class is kept in a local because, inside the toClass replacement below, $1 and $2 refer
    // to the toClass call's arguments and not to this method's parameters.
    copy.insertBefore("_klass = $2;");
    ctClass.addMethod(copy);
    CodeAttribute ca = copy.getMethodInfo().getCodeAttribute();
    // The generic local-variable table is copied from createProxyClass and is not adjusted for the
    // added parameter and local, so it is dropped rather than left describing the old frame.
    ca.getAttributes().remove(ca.getAttribute("LocalVariableTypeTable"));
    copy.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Here $1 is the ClassFile handed to toClass. Its bytes replace the body of _klass, and
        // the copy then returns null at once, so no new class is defined and nothing after toClass
        // runs.
        if (m.getMethodName().equals("toClass")) {
          m.replace(
            "{" +
            "  byte[] bytecode = " + methodToBytecode + "($1);" +
            "  IntegrationFactory.getInstance().redefineReloadableClass(_klass, bytecode, false);" +
            "  ReloaderFactory.getInstance().reinitClass(_klass);" +
            "  $_ = null;" +
            "  return null;" +
            "}");
        }
      }
    });
  }

  private void defineAndRegister(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String methodIsReloadable = "__isReloadable";
    String methodRegister = "__register";
    String methodDefine = "__define";

    // Maps each proxy class to its factory. Because WeakHashMap holds keys weakly and values
    // strongly, each factory stays reachable as long as its proxy class does. The map is static
    // and synchronized, so all factory instances share it.
    CtField f = new CtField(cp.get(Map.class.getName()), "__listeners", ctClass);
    f.setModifiers(Modifier.STATIC);
    ctClass.addField(f, "Collections.synchronizedMap(new WeakHashMap());");
    // True when the bean type's hierarchy is reloadable, or when at least one additional interface
    // has a reloadable hierarchy. Otherwise the proxy is left to the normal define path.
    ctClass.addMethod(CtNewMethod.make(
      "private boolean " + methodIsReloadable + "() {" +
      "  return " + ReloaderUtil.class.getName() + ".isReloadableClassHierarchy(getBeanType()) " +
      "  || !" + ReloaderUtil.class.getName() + ".getReloadableClassHierarchies(getAdditionalInterfaces()).isEmpty();" +
      "}",
      ctClass));
    // A reload of any dependency triggers onClassEvent on this factory. The dependencies are the
    // bean type's interfaces, the proxy's own interfaces, the bean type itself and the proxy's
    // superclass.
    ctClass.addMethod(CtNewMethod.make(
      "private void " + methodRegister + "(Class klass) {" +
      "  Logger log = LoggerFactory.getLogger(\"Weld\");" +
      "  log.info(\"Registering class '\" + klass.getName() + \"'\");" +

      "  Class beanType = getBeanType();" +
      "  List dependencies = new ArrayList();" +
      "  dependencies.addAll(Arrays.asList(beanType.getInterfaces()));" +
      "  dependencies.addAll(Arrays.asList(klass.getInterfaces()));" +
      "  dependencies.add(beanType);" +
      "  dependencies.add(klass.getSuperclass());" +
      "  __listeners.put(klass, this);" +
      "  ReloaderFactory.getInstance().addDependencyReloadListener(klass, (Class[])dependencies.toArray(new Class[dependencies.size()]), WeakUtil.weakCEL(this));" +
      "}",
      ctClass));
    // Returns null in three cases: the proxy is not reloadable, the definition returned null, or
    // anything was thrown. Every Throwable is caught and logged, so the caller can fall back to
    // the original toClass.
    ctClass.addMethod(CtNewMethod.make(
      "private Class " + methodDefine + "(javassist.bytecode.ClassFile cf, ClassLoader cl, java.security.ProtectionDomain pd) {" +

      "  Logger log = LoggerFactory.getLogger(\"Weld\");" +
      
      "  String name = cf.getName();" +
      "  Class result = null;" +
      "  try {" +
      "    if (" + methodIsReloadable + "()) {" +
      "      byte[] bytecode = " + methodToBytecode + "(cf);" +
      "      result = IntegrationFactory.getInstance().defineReloadableClass(cl, name, bytecode, pd, false);" +
      "      if (result != null) {" +
      "        " + methodRegister + "(result);" +
      "      } else {" +
      "        log.warn(\"Could not define reloadable class '{}'\", name);" +
      "      }" +

      "    } else if (log.isTraceEnabled()) {" +
      "      log.trace(\"Skipping '\" + name + \"'\");" +
      "    }" +
      "  } catch (Throwable t) {" +
      "    log.error(\"Could not define reloadable class '\" + name + \"'\", t);" +
      "  }" +
      "  return result;" +
      "}",
      ctClass));
    ctClass.getDeclaredMethod("createProxyClass").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("toClass")) {
          // The arguments ($1 class file, $2 loader, $3 protection domain) go to __define first.
          // The original toClass runs only when that yields null, so non-reloadable or failed
          // proxies are still defined normally.
          m.replace(
            "{" +
            "  Class result = " + methodDefine + "($1, $2, $3);" +
            "  if (result == null) {" +
            "    result = $proceed($$);" +
            "  }" +
            "  $_ = result;" +
            "}");
        }
      }
    });
  }
  
  private void implementClassEventListener(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Every event type is handled the same way. The name is rebuilt as the base proxy name plus
    // "_$$_Weld" and the suffix: base "a.Foo" with suffix "Proxy" gives "a.Foo_$$_WeldProxy",
    // while a name already ending that way is kept. A name starting with "java" gets that first
    // occurrence replaced, so "java.util.X..." becomes "org.jboss.weld.util.X...". Failures are
    // logged and not rethrown.
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
      "  if (getBeanType() == null) {" +
      "    return;" +
      "  }" +
      "  Logger log = LoggerFactory.getLogger(\"Weld\");" +
      "  log.info(\"Regenerating class '{}'\", klass.getName());" +
      "  String suffix = \"_$$_Weld\" + getProxyNameSuffix();" +
      "  String proxyClassName = getBaseProxyName();" + 
      "  if (!proxyClassName.endsWith(suffix)) {" +
      "    proxyClassName = proxyClassName + suffix;" +
      "  }" +
      "  if (proxyClassName.startsWith(\"java\")) {" +
      "    proxyClassName = proxyClassName.replaceFirst(\"java\", \"org.jboss.weld\");" +
      "  }" +
      "  try {" +
      "    __redefineProxyClass(proxyClassName, klass);" +
      "  } catch (Throwable t) {" +
      "    log.error(t);" +
      "  }" +
      "}",
      ctClass
    ));
    // The listener reports the default priority raised by 97.
    ctClass.addMethod(CtNewMethod.make(
      "public int priority() {" +  
      "   return ClassEventListener.PRIORITY_DEFAULT + 97; " +
      "}", 
    ctClass));    
  }
    
  /**
   * Serializes a Javassist ClassFile into a byte array. The stream is closed in finally, and any
   * IOException from write propagates to the caller.
   */
  private void addToBytecodeMethod(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
      "private static byte[] " + methodToBytecode + "(javassist.bytecode.ClassFile cf) {" +
      "  ByteArrayOutputStream barray = new ByteArrayOutputStream();" +
      "  DataOutputStream out = new DataOutputStream(barray);" +
      "  try {" +
      "    cf.write(out);" +
      "  } finally {" +
      "    out.close();" +
      "  }" +
      "  return barray.toByteArray();" +
      "}",
      ctClass));
  }
  
}
