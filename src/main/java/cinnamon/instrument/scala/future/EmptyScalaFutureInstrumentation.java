/*
 * No-op base for Scala Future instrumentations. Every void hook does nothing and every
 * state-returning hook returns EMPTY_CONTEXT, so a subclass overrides only the hooks it needs.
 * enabled() stays true unless a subclass overrides it.
 */
package cinnamon.instrument.scala.future;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public abstract class EmptyScalaFutureInstrumentation extends ScalaFutureInstrumentation {
  @Override
  public void futureCreated(Future<?> future) {}

  @Override
  public Object futureCompleting(Future<?> future) { return EMPTY_CONTEXT; }

  @Override
  public Object futureRunnableScheduled(Future<?> future, ExecutionContext executionContext) { return EMPTY_CONTEXT; }

  @Override
  public Object futureRunnableStarted(Future<?> future, ExecutionContext executionContext, Object state) { return EMPTY_CONTEXT; }

  @Override
  public void futureRunnableCompleted(Future<?> future, ExecutionContext executionContext, Object state) {}

  @Override
  public Object futureCallbackAdded(Future<?> future, ExecutionContext executionContext) { return EMPTY_CONTEXT; }

  @Override
  public Object futureCallbackScheduled(Future<?> future, ExecutionContext executionContext, Object addedState, Object completingState) { return EMPTY_CONTEXT; }

  @Override
  public Object futureCallbackStarted(Future<?> future, ExecutionContext executionContext, Object state) { return EMPTY_CONTEXT; }

  @Override
  public void futureCallbackCompleted(Future<?> future, ExecutionContext executionContext, Object state) {}
}
