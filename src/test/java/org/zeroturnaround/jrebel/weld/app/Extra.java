package org.zeroturnaround.jrebel.weld.app;

/** Lies in a source directory of the host, beside WEB-INF/classes. */
public class Extra {
}
