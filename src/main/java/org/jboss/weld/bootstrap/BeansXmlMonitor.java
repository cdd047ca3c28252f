package org.jboss.weld.bootstrap;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the last-modified times of beans.xml files.
 */
public class BeansXmlMonitor {

  private final Map<File, Long> lastModified = new ConcurrentHashMap<File, Long>();

  /** Monitors each of the URLs that is a file. */
  public void addMonitoredResources(Iterable<URL> urls) {
    for (URL url : urls) {
      if ("file".equals(url.getProtocol())) {
        try {
          File file = new File(url.toURI());
          lastModified.put(file, file.lastModified());
        } catch (URISyntaxException e) {
          // not a file that can be watched
        }
      }
    }
  }

  /** True when a monitored file changed since it was added or last reported. */
  public boolean isBeansXmlModified() {
    boolean modified = false;
    for (Map.Entry<File, Long> entry : lastModified.entrySet()) {
      long time = entry.getKey().lastModified();
      if (time != entry.getValue()) {
        entry.setValue(time);
        modified = true;
      }
    }
    return modified;
  }
}
