package scala.concurrent.impl;

import cinnamon.instrument.scala.future.ScalaFutureInstrumentation;

/**
 * Stand-in for the Promise module as the weaving host leaves it. When first loaded it builds the
 * Java and the Scala Future instrumentation and keeps the Scala one.
 */
public final class Promise$ {
  public static final Promise$ MODULE$ = new Promise$();

  private final ScalaFutureInstrumentation cnmInstrumentation = ScalaFutureInstrumentation.initialize();

  private Promise$() {}

  public ScalaFutureInstrumentation cnmInstrumentation() { return cnmInstrumentation; }

  public <T> scala.concurrent.Future<T> cnmDisableContext(scala.concurrent.Future<T> future) { return future; }
}
