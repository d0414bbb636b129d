/*
 * Holds the installed Java Future instrumentation in one volatile static slot that set writes and
 * get reads. A subclass reports itself enabled with no dependencies unless it overrides enabled or
 * dependencies.
 */
package cinnamon.instrument.java.future;

import java.util.Collections;
import java.util.List;

public abstract class JavaFutureInstrumentation {
  /**
   * Being volatile, an instance stored by set on one thread is seen by get on any other thread.
   */
  private static volatile JavaFutureInstrumentation INSTALLED;

  /**
   * Installs what InitializeJavaFutureInstrumentation.initialize() built.
   */
  public static void set(JavaFutureInstrumentation instrumentation) {
    INSTALLED = instrumentation;
  }

  /**
   * The installed instrumentation, or null before initialize().
   */
  public static JavaFutureInstrumentation get() {
    return INSTALLED;
  }

  public boolean enabled() { return true; }

  public List<String> dependencies() { return Collections.emptyList(); }

  public static final class DisabledException extends Exception {
    public DisabledException(String msg) {
      super(msg);
    }
  }
}
