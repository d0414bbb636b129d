/*
 * Argument-free singleton no-op that reports itself disabled, matching the empty argument list the
 * fallback factories pass.
 */
package cinnamon.instrument.scala.future;

public final class NoScalaFutureInstrumentation extends EmptyScalaFutureInstrumentation {
  private static final ScalaFutureInstrumentation INSTANCE = new NoScalaFutureInstrumentation();
  public static ScalaFutureInstrumentation create() { return INSTANCE; }
  private  NoScalaFutureInstrumentation() {}

  @Override
  public boolean enabled() { return false; }
}
