/*
 * Patches Weld's servlet web-app bean deployment archive so that its annotation scan covers
 * WEB-INF/classes and JRebel source directories. It records the scanner, directories, URLs and
 * bootstrap used by the first scan. It patches either the (ServletContext, Bootstrap) constructor
 * or, failing that, scan(ServletContext). It adapts every generated call to whether
 * URLScanner.scanDirectories takes one or three arguments. The added JrBeanDeploymentArchive
 * methods then let a caller check needsRescan, repeat the scan with __rescan, and clear classpath
 * tracking with __processed.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import javax.servlet.ServletContext;

import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebAppBeanDeploymentArchiveCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.environment.servlet.deployment");
    cp.importPackage("org.jboss.weld.environment.servlet.util");

    // These fields are filled during the first scan and reused by __rescan. _bootstrap is set only
    // when the constructor form is patched.
    ctClass.addField(CtField.make(
      "private org.jboss.weld.bootstrap.api.Bootstrap _bootstrap;",
      ctClass));
    ctClass.addField(CtField.make("private Set _urls;", ctClass));
    ctClass.addField(CtField.make("private URLScanner _scanner;", ctClass));
    ctClass.addField(CtField.make("private File[] _files;", ctClass));
    ctClass.addField(CtField.make("private final BeansXmlMonitor _beansXmlMonitor = new BeansXmlMonitor();", ctClass));
    ctClass.addField(CtField.make("private final BdaClasspathManager classpathManager = new BdaClasspathManager();", ctClass));
    // A sticky flag: needsRescan sets it, and only __rescan clears it.
    ctClass.addField(CtField.make("private boolean _needsRescan = false;", ctClass));

    CtClass scannerClass = cp.getCtClass("org.jboss.weld.environment.servlet.deployment.URLScanner");
    // A count of 3 selects the (files, classes, urls) call form here and in __rescan. Any other
    // count uses the single-argument form.
    int scanArgCount = scannerClass.getDeclaredMethod("scanDirectories").getParameterTypes().length;
    CtBehavior scanBehavior = null;
    boolean bootstrapAvailable = false;
    // The constructor is preferred. Only when it is the one patched is a Bootstrap available to
    // capture.
    try {
      scanBehavior = ctClass.getDeclaredConstructor(
        cp.get(
          new String[]{
            ServletContext.class.getName(),
            "org.jboss.weld.bootstrap.api.Bootstrap" }));
      bootstrapAvailable = true;
    } catch (NotFoundException e) {
    }
    if (scanBehavior == null) {
      try {
        scanBehavior = ctClass.getDeclaredMethod("scan", cp.get(
          new String[]{ ServletContext.class.getName()}));
      } catch (NotFoundException e) {

      }      
    }
    // Nothing has been changed at this point, so the class keeps its original behavior and does
    // not gain the JrBeanDeploymentArchive interface.
    if (scanBehavior == null) {
      log.info("Skipped patching WebAppBeanDeploymentArchive, no suitable constructor or method.");
      return;
    }
    
    if (bootstrapAvailable) {
      scanBehavior.insertBefore("_bootstrap = $2;");
      // __rescan assigns beansXml again, so it may not stay final.
      CtField beansXml = ctClass.getDeclaredField("beansXml");
      beansXml.setModifiers(Modifier.clear(beansXml.getModifiers(), Modifier.FINAL));
    }
    // The servlet context is copied into a local because, inside the scanDirectories replacement,
    // $1 denotes that call's own first argument.
    scanBehavior.addLocalVariable("_servletContext", cp.get(ServletContext.class.getName()));
    scanBehavior.insertBefore("_servletContext = $1;");

    scanBehavior.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // The call's result is kept, and its target ($0) is stored so that __rescan can call
        // scanDirectories on the same scanner.
        if ("scanResources".equals(m.getMethodName())) {
          m.replace(
            "{" +
            "  $_ = $proceed($$);" +
            "  _scanner = $0;" +              
            "}");        
        } else if ("scanDirectories".equals(m.getMethodName())) {
          // The directory arguments passed to the call are replaced by WEB-INF/classes, when it
          // resolves to a real directory, followed by each existing JRebel source directory. For
          // example, a web-app with two source folders yields three files. Each directory is also
          // registered with classpathManager. With three arguments, the classes and URL set pass
          // through unchanged, and the URLs are saved and watched for beans.xml changes.
          m.replace(
            "{" +
            "  List list = new ArrayList();" +
            "  File webInfClasses = Servlets.getRealFile(_servletContext, \"/WEB-INF/classes\");" +
            "  if (webInfClasses != null && webInfClasses.isDirectory()) {" +
            "    list.add(webInfClasses);" +
            "    classpathManager.addDir(webInfClasses);" +
            "  }" +
            "  RebelSource[] rebelSources = IntegrationFactory.getInstance().getRebelSources(Reflections.getClassLoader());" +
            "  if (rebelSources != null) {" +
            "    for (int j = 0; j < rebelSources.length; j++) {" +
            "      RebelSource rebelSource = rebelSources[j];" +
            "      File dir = rebelSource.getDir();" +
            "      if (dir != null && dir.isDirectory()) {" +
            "        LoggerFactory.getLogger(\"Weld\").info(" +
            "            \"Scanning JRebel folder '{}' for annotated classes\", dir);" +
            "        list.add(dir);" +
            "        classpathManager.addDir(dir);" +
            "      }" +
            "    }" +
            "  }" +
            "  File[] files = (File[])list.toArray(new File[list.size()]);" +
            "  _files = files;" + 

                (scanArgCount == 3 ?
                   "_urls = $3; $_ = $proceed(files, $2, $3);" +
                   "this._beansXmlMonitor.addMonitoredResources(_urls);" :
                   "$_ = $proceed(files);" +
                   "this._beansXmlMonitor.addMonitoredResources(this.beansXml);"
                 ) +
            "}");        
        }
      }
    });    

    implementJrBeanDeploymentArchive(cp, ctClass, scanArgCount, bootstrapAvailable);
  }

  private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass, int scanArgCount, boolean bootstrapAvailable) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));
    // Clears classpathManager's tracked state, and thus its part of the needsRescan answer.
    ctClass.addMethod(CtNewMethod.make(
      "public void __processed() {" + 
      "  classpathManager.reset();" + 
      "}", 
      ctClass
      ));
    
    // Repeats the captured scan with the same arguments. If no files were captured, it only logs.
    // With a captured bootstrap and URL set, beans.xml is re-parsed from _urls.
    ctClass.addMethod(CtNewMethod.make(
      "public void __rescan() {" + 
      "  _needsRescan = false;" + 
      "  Logger jrLog = LoggerFactory.getLogger(\"Weld\");" + 
      "  if (_files != null) {" + 
      "    jrLog.info(\"Scanning classpath for annotations\");" + (
           scanArgCount == 3 
           ? 
           "    _scanner.scanDirectories(_files, this.classes, _urls);" :
           "    _scanner.scanDirectories(_files);") +
      "  } else {" +
      "    jrLog.info(\"No directories to scan for annotations\");" +
      "  }" +
      (bootstrapAvailable && scanArgCount == 3 ? "  this.beansXml = _bootstrap.parse(_urls);" : "") +  
      "}", 
      ctClass
      ));
    // The three sources are ORed into the latched flag. Once it is true, the monitors are no
    // longer queried, and it stays true until __rescan runs.
    ctClass.addMethod(CtNewMethod.make(
      "public boolean needsRescan() {" + 
      "  _needsRescan = _needsRescan || _beansXmlMonitor.isBeansXmlModified() || classpathManager.needsRescan();" + 
      "  return _needsRescan;" + 
      "}", 
      ctClass
      ));
    
  }

  
}
