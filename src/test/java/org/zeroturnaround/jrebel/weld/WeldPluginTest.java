/*
 * Checks the plug-in end to end. Each test builds a fresh web app in a temporary folder, with
 * Hello and Greeting in WEB-INF/classes and Extra in a separate source directory, and starts Jetty
 * on it. It then asserts on Weld's bean manager, the archive's rescan flag and captured standard
 * error. A change is made by moving a class file's last-modified time forward and asking the
 * reloader to check. The log buffer is static and spans all tests, so each test reads only what
 * was written since its own setup.
 */
package org.zeroturnaround.jrebel.weld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.enterprise.context.Conversation;
import javax.enterprise.inject.spi.Bean;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.environment.servlet.Listener;
import org.jboss.weld.manager.BeanManagerImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Boots Weld by its servlet Listener in Jetty, under the stand-in host agent that starts the
 * plug-in (see the surefire argLine). The web app's classes are copies of those in the app package.
 */
public class WeldPluginTest {

  /**
   * Package prefix of the app classes; with a simple name it gives the binary name for loading
   * and, with dots turned to slashes, the class-file path.
   */
  private static final String APP = "org.zeroturnaround.jrebel.weld.app.";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Standard error since the first test, which is when Weld's classes load and are patched. */
  private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

  private int logStart;
  private Server server;
  private WebAppContext context;
  private File webInf;

  @Before
  public void start() throws Exception {
    // The web app root is the folder above WEB-INF, which is what WebAppContext is given below.
    webInf = new File(tmp.newFolder("webapp"), "WEB-INF");
    File sources = tmp.newFolder("sources");
    copyClass("Greeting", new File(webInf, "classes"));
    copyClass("Hello", new File(webInf, "classes"));
    // Extra is placed outside WEB-INF/classes, so it can only become a bean through the
    // source-directory scan.
    copyClass("Extra", sources);
    write("beans.xml", "<beans/>");
    write("web.xml", "<web-app><listener><listener-class>" + Listener.class.getName() + "</listener-class></listener></web-app>");
    // Lists one real directory and one that does not exist. It is set before server.start so it is
    // in place while the web app boots.
    System.setProperty("rebel.dirs", sources + File.pathSeparator + new File(tmp.getRoot(), "missing"));
    // Marks where this test's output begins in the shared log; testLog returns only what follows.
    logStart = log.toString().length();
    server = new Server();
    context = new WebAppContext(webInf.getParent(), "/");
    server.setHandler(context);
    server.start();
  }

  @After
  public void stop() throws Exception {
    server.stop();
  }

  @BeforeClass
  public static void captureLog() {
    final PrintStream stderr = System.err;
    // Installed once for the class, before the first server starts, and never removed; every byte
    // goes both to the buffer and to the real standard error.
    System.setErr(new PrintStream(new OutputStream() {
      public void write(int b) {
        log.write(b);
        stderr.write(b);
      }
    }, true));
  }

  private String testLog() {
    return log.toString().substring(logStart);
  }

  @Test
  public void processorsAreAppliedWhenWeldBoots() throws Exception {
    reference(appClass("Hello"));
    for (String name : new String[] { "org.jboss.weld.bootstrap.WeldBootstrap", "org.jboss.weld.bean.proxy.ProxyFactory",
        "org.jboss.weld.environment.servlet.deployment.URLScanner", "org.jboss.weld.environment.servlet.deployment.WebAppBeanDeploymentArchive" }) {
      // Searches the whole log rather than testLog, because Weld's classes load and are patched
      // only under whichever test first starts a server.
      assertTrue(name, log.toString().contains("Processed '" + name + "'"));
    }
    assertFalse(log.toString().contains("Could not process"));
  }

  @Test
  public void beanTypesAndTheirSupertypesAreRecorded() throws Exception {
    WeldReloader reloader = reloader();
    assertNotNull(reloader);
    assertTrue(reloader.bootstrap.jrHasBeanClass(appClass("Hello")));
    assertTrue(reloader.bootstrap.jrHasBeanClass(appClass("Greeting")));
    // The test class is neither a bean type nor above one, so it must give false.
    assertFalse(reloader.bootstrap.jrHasBeanClass(getClass()));
  }

  @Test
  public void addedBeanClassBecomesBeanOnReload() throws Exception {
    JrBeanDeploymentArchive bda = archive();
    // Right after boot the snapshot matches the disk, so no rescan is due yet.
    assertFalse(bda.needsRescan());
    copyClass("Later", new File(webInf, "classes"));
    // A new .class path under WEB-INF/classes is enough to flag the archive, before any reload
    // event.
    assertTrue(bda.needsRescan());

    // Reloading Hello makes WeldReloader rescan the flagged archive and redeploy it, so Later
    // becomes a bean and the flag is cleared afterwards.
    reportReloaded("Hello");
    assertEquals(1, manager().getBeans(appClass("Later")).size());
    assertTrue(testLog().contains("Not firing event"));
    assertFalse(bda.needsRescan());
  }

  @Test
  public void changedBeansXmlIsParsedAgainOnReload() throws Exception {
    JrBeanDeploymentArchive bda = archive();
    write("beans.xml", "<beans><alternatives><class>" + APP + "Hello</class></alternatives></beans>");
    // Pushed 2 seconds ahead so the time differs from the recorded one even when the rewrite lands
    // within the file system's time resolution.
    new File(webInf, "beans.xml").setLastModified(System.currentTimeMillis() + 2000);
    assertTrue(bda.needsRescan());

    reportReloaded("Hello");
    BeansXml beansXml = ((BeanDeploymentArchive) bda).getBeansXml();
    assertEquals(APP + "Hello", beansXml.getEnabledAlternativeClasses().get(0).getValue());
  }

  @Test
  public void existingSourceDirectoryIsScannedAndMissingOneSkipped() throws Exception {
    // Extra can only come from the existing rebel.dirs entry, and the missing entry must leave no
    // trace in the log.
    assertEquals(1, manager().getBeans(appClass("Extra")).size());
    assertFalse(testLog().contains("missing"));
  }

  @Test
  public void proxyOfReloadableBeanIsRedefinedOnReload() throws Exception {
    Object hello = reference(appClass("Hello"));
    // Hello's client proxy must be a reloadable class, while the proxy of the built-in
    // Conversation bean must not be.
    assertTrue(IntegrationFactory.getInstance().isReloadableClass(hello.getClass()));
    assertFalse(IntegrationFactory.getInstance().isReloadableClass(reference(Conversation.class).getClass()));

    reportReloaded("Hello");
    assertTrue(testLog().contains("Regenerating class '" + hello.getClass().getName() + "'"));
    assertTrue(testLog().contains("static initialiser of '" + hello.getClass().getName() + "'"));
    assertFalse(testLog().contains("ERROR"));
    // The proxy instance created before the reload must still work after its class was
    // regenerated.
    assertEquals("Hello, you", hello.getClass().getMethod("greet", String.class).invoke(hello, "you"));
  }

  private Object reference(Class<?> type) {
    // resolve picks the one bean among the candidates; for a normal-scoped bean such as Hello,
    // getReference gives its client proxy.
    Bean<?> bean = manager().resolve(manager().getBeans(type));
    return manager().getReference(bean, type, manager().createCreationalContext(bean));
  }

  private void reportReloaded(String name) {
    File classFile = new File(webInf, "classes/" + (APP + name).replace('.', '/') + ".class");
    // Adds 2 seconds so the change check sees a new time; the assertions after reportReloaded rely
    // on the listeners having run when checkForChanges returns.
    classFile.setLastModified(classFile.lastModified() + 2000);
    ReloaderFactory.getInstance().checkForChanges();
  }

  private WeldReloader reloader() {
    return manager().getServices().get(WeldReloader.class);
  }

  private JrBeanDeploymentArchive archive() {
    for (BeanDeploymentArchive bda : reloader().bootstrap.getBeanDeployments().keySet()) {
      if (bda instanceof JrBeanDeploymentArchive) {
        return (JrBeanDeploymentArchive) bda;
      }
    }
    // Reached only when no archive implements JrBeanDeploymentArchive; callers then fail on the
    // null.
    return null;
  }

  private BeanManagerImpl manager() {
    // Weld's servlet Listener stores its bean manager under this attribute; the cast gives access
    // to getServices.
    return (BeanManagerImpl) context.getServletContext().getAttribute(Listener.BEAN_MANAGER_ATTRIBUTE_NAME);
  }

  private Class<?> appClass(String name) throws ClassNotFoundException {
    // Loads through the web app's class loader, the one the deployed beans come from.
    return context.getClassLoader().loadClass(APP + name);
  }

  private void copyClass(String name, File dir) throws Exception {
    String path = (APP + name).replace('.', '/') + ".class";
    File target = new File(dir, path);
    target.getParentFile().mkdirs();
    // Copies the compiled class from the test classpath into the same package path under dir,
    // replacing any file already there.
    Files.copy(new File(getClass().getResource("/" + path).toURI()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  private void write(String name, String content) throws Exception {
    webInf.mkdirs();
    Files.write(new File(webInf, name).toPath(), content.getBytes("UTF-8"));
  }
}
