/*
 * A single shared instrumentation that reports itself disabled; create always returns that one
 * instance, and the private constructor allows no other.
 */
package cinnamon.instrument.java.future;

public final class NoJavaFutureInstrumentation extends JavaFutureInstrumentation {
  private static final JavaFutureInstrumentation INSTANCE = new NoJavaFutureInstrumentation();
  public static JavaFutureInstrumentation create() { return INSTANCE; }
  private  NoJavaFutureInstrumentation() {}

  @Override
  public boolean enabled() { return false; }
}
