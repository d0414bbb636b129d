package scala.concurrent.impl;

/**
 * Stand-in for the Scala library's Promise as the weaving host leaves it: a Future carrying one
 * metadata slot.
 */
public interface Promise<T> extends scala.concurrent.Future<T> {
  Object cnmMetadata();

  void cnmMetadata_$eq(Object metadata);

  class DefaultPromise<T> implements Promise<T> {
    private volatile Object cnmMetadata;

    @Override
    public Object cnmMetadata() { return cnmMetadata; }

    @Override
    public void cnmMetadata_$eq(Object metadata) { cnmMetadata = metadata; }
  }
}
