package scala.concurrent;

/**
 * Stand-in for the Scala library's Future, which can't be had here: a type only.
 */
public interface Future<T> {}
