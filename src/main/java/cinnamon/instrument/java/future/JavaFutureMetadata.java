package cinnamon.instrument.java.future;

/**
 * Handed to a Java Future instrumentation's create method. DEFAULT is given when it is the only one.
 */
public class JavaFutureMetadata {
  public final static JavaFutureMetadata DEFAULT = new JavaFutureMetadata();
}
