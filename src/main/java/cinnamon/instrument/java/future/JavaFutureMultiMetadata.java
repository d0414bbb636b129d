package cinnamon.instrument.java.future;

/**
 * Given to each member of an ensemble: its index among the enabled members, and their count.
 */
public final class JavaFutureMultiMetadata extends JavaFutureMetadata {
  public final int index;
  public final int size;

  public JavaFutureMultiMetadata(int index, int size) {
    this.index = index;
    this.size  = size;
  }
}
