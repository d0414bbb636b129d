/*
 * Wraps the Java Future members, in dependency order, as one installed JavaFutureInstrumentation
 * and adds no behavior of its own.
 */
package cinnamon.instrument.java.future;

import java.util.List;

public final class JavaFutureEnsemble extends JavaFutureInstrumentation {
  /**
   * The members in dependency order.
   */
  public final List<JavaFutureInstrumentation> instrumentations;

  public JavaFutureEnsemble(List<JavaFutureInstrumentation> instrumentations) {
    this.instrumentations = instrumentations;
  }
}
