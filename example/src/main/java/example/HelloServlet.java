/*
 * Answers each GET in plain text. It writes a numbered greeting and then the sorted names of the
 * bean classes in this package that the container's BeanManager reports.
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;
import java.util.TreeSet;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.util.AnnotationLiteral;
import javax.enterprise.inject.Any;
import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Greets through an injected bean and lists the example's bean classes that Weld knows. */
public class HelloServlet extends HttpServlet {

  @Inject
  private Greeter greeter;

  @Inject
  private BeanManager manager;

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // A TreeSet keeps the names sorted and drops duplicates, so each class appears once in name
    // order even if several beans share it.
    Set<String> beanClasses = new TreeSet<String>();
    // Object.class with the Any qualifier matches every bean whatever its qualifiers, so the
    // filter below sees them all.
    for (Bean<?> bean : manager.getBeans(Object.class, new AnnotationLiteral<Any>() {})) {
      // Package objects are compared by reference, not by name.
      if (bean.getBeanClass().getPackage() == HelloServlet.class.getPackage()) {
        beanClasses.add(bean.getBeanClass().getName());
      }
    }
    response.setContentType("text/plain");
    PrintWriter out = response.getWriter();
    out.println(greeter.greet());
    out.println("Bean classes: " + beanClasses);
  }
}
