/*
 * Test instrumentations that log every hook call into one shared list and return a state naming
 * the member and the hook. A test can thus check the order in which the hooks reach the members,
 * and that each member gets its own earlier state back. First depends on Second. The nested
 * Disabled's factory always throws DisabledException, to drive the fallback paths.
 */
package cinnamon.instrument.scala.future;

import cinnamon.shaded.typesafe.config.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Records each hook with the state it receives, and returns "Name hook" as its own state.
 */
public abstract class Recording extends ScalaFutureInstrumentation {
  /**
   * Static and shared by every instance and test, so a test must clear it before recording, as the
   * ensemble test does.
   */
  public static final List<String> LOG = new ArrayList<>();
  /**
   * Public so that tests can check which metadata the factory handed over.
   */
  public final ScalaFutureMetadata metadata;

  Recording(ScalaFutureMetadata metadata) { this.metadata = metadata; }

  /**
   * The state logged is the one received, and the one returned names this hook: First's
   * runnableScheduled logs "First runnableScheduled null" and returns "First runnableScheduled",
   * which First's runnableStarted then logs as its state.
   */
  private Object record(String hook, Object state) {
    final String name = getClass().getSimpleName();
    LOG.add(name + " " + hook + " " + state);
    return name + " " + hook;
  }

  @Override public void futureCreated(Future<?> future) { record("created", null); }
  @Override public Object futureCompleting(Future<?> future) { return record("completing", null); }
  @Override public Object futureRunnableScheduled(Future<?> future, ExecutionContext ec) { return record("runnableScheduled", null); }
  @Override public Object futureRunnableStarted(Future<?> future, ExecutionContext ec, Object state) { return record("runnableStarted", state); }
  @Override public void futureRunnableCompleted(Future<?> future, ExecutionContext ec, Object state) { record("runnableCompleted", state); }
  @Override public Object futureCallbackAdded(Future<?> future, ExecutionContext ec) { return record("callbackAdded", null); }
  /**
   * Joins the two states with a slash, giving for example "First callbackAdded/First completing".
   */
  @Override public Object futureCallbackScheduled(Future<?> future, ExecutionContext ec, Object added, Object completing) { return record("callbackScheduled", added + "/" + completing); }
  @Override public Object futureCallbackStarted(Future<?> future, ExecutionContext ec, Object state) { return record("callbackStarted", state); }
  @Override public void futureCallbackCompleted(Future<?> future, ExecutionContext ec, Object state) { record("callbackCompleted", state); }

  public static final class First extends Recording {
    public static ScalaFutureInstrumentation create(Config config, ScalaFutureMetadata metadata) { return new First(metadata); }
    private First(ScalaFutureMetadata metadata) { super(metadata); }
    /**
     * Naming Second puts Second first whenever an ensemble sorts these two.
     */
    @Override public List<String> dependencies() { return Collections.singletonList(Second.class.getName()); }
  }

  public static final class Second extends Recording {
    public static ScalaFutureInstrumentation create(Config config, ScalaFutureMetadata metadata) { return new Second(metadata); }
    private Second(ScalaFutureMetadata metadata) { super(metadata); }
  }

  /**
   * Not an instrumentation class; its create throws before returning anything, and having no
   * parameters it fits whatever arguments are offered.
   */
  public static final class Disabled {
    public static ScalaFutureInstrumentation create() throws DisabledException { throw new DisabledException("off in tests"); }
  }
}
