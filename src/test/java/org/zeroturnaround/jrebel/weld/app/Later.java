package org.zeroturnaround.jrebel.weld.app;

/** Added to WEB-INF/classes while the web app runs. */
public class Later {
}
