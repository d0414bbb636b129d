package scala.concurrent;

/**
 * Stand-in for the Scala library's ExecutionContext, which can't be had here: a type only.
 */
public interface ExecutionContext {}
