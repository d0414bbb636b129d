/*
 * Fans each Scala Future lifecycle hook out to several member instrumentations. Hook state is an
 * Object[] with one entry per member, in member order. Start and schedule hooks walk the members
 * forward, and completion hooks walk them backward so they unwind in reverse. create builds the
 * members from configuration, and MultiScalaFutureMetadata lets them share one metadata slot on a
 * future.
 */
package cinnamon.instrument.scala.future;

import cinnamon.shaded.datastructure.Lists;
import cinnamon.shaded.typesafe.config.Config;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public final class ScalaFutureEnsemble extends ScalaFutureInstrumentation {
  private final ScalaFutureInstrumentation[] instrumentations;
  private final int     length;
  private final Object[] emptyContexts;

  /**
   * Reached reflectively from ScalaFutureInstrumentation.createFor. It re-reads the configured
   * class list, builds each class with its own slot, keeps the enabled ones and sorts them by
   * dependencies.
   */
  public static ScalaFutureInstrumentation create(Config config, ClassLoader classLoader) throws DisabledException {
    List<String> instrumentations = ScalaFutureInstrumentation.configuredInstrumentations(config);
    List<ScalaFutureInstrumentation> enabled = new LinkedList<>();

    int creationIndex  = 0;
    // Indices count only enabled members while the size shrinks per disabled one. For example,
    // three classes with the first disabled receive (0,3), then (0,2) and (1,2).
    int enabledCount   = instrumentations.size();
    for (String fqcn : instrumentations) {
      ScalaFutureInstrumentation instrumentation = ScalaFutureInstrumentation.createFor(fqcn, config, new MultiScalaFutureMetadata(creationIndex, enabledCount), classLoader);
      if ( instrumentation.enabled() ) {
        enabled.add(instrumentation);
        creationIndex += 1;
      }
      else {
        enabledCount -= 1;
      }
    }

    final List<ScalaFutureInstrumentation> sortedInstrumentations = Lists.topologicalSortByClassName(
      enabled,
      ScalaFutureInstrumentation::dependencies
    );

    if ( sortedInstrumentations.isEmpty() ) {
      // The empty message makes createFor fall back to the no-op class without logging at info.
      throw new DisabledException("");
    }
    else if ( sortedInstrumentations.size() == 1 ) {
      return sortedInstrumentations.get(0);
    }
    else {
      return new ScalaFutureEnsemble(sortedInstrumentations);
    }
  }

  /**
   * Shares the single metadata slot of a future among members by storing an Object[] of length
   * size there. Each member reads and writes only position index.
   */
  public final static class MultiScalaFutureMetadata extends ScalaFutureMetadata {
    public final int index;
    public final int size;

    public MultiScalaFutureMetadata(int index, int size) {
      this.index = index;
      this.size  = size;
    }

    /**
     * Writes into an existing array in place. Otherwise it allocates a new one and stores it
     * through DEFAULT. For example, index 1 and size 3 on a bare future gives [null, ctx, null]. A
     * non-array value already there is replaced.
     */
    @Override
    public void attachTo(Future<?> future, Object ctx) {
      final Object existing = super.extractFrom(future);
      if ( existing instanceof Object[] ) {
        ((Object[]) existing)[index] = ctx;
      }
      else {
        Object[] array = new Object[size];
        array[index] = ctx;
        super.attachTo(future, array);
      }
    }

    @Override
    public Object extractFrom(Future<?> future) {
      final Object existing = super.extractFrom(future);
      if ( existing instanceof Object[] ) {
        return ((Object[]) existing)[index];
      }
      else {
        return null;
      }
    }

    /**
     * Clears only this member's position and returns its old value. The array itself stays
     * attached for the other members.
     */
    @Override
    public Object removeFrom(Future<?> future) {
      final Object existing = super.extractFrom(future);
      if ( existing instanceof Object[] ) {
        Object[] array = (Object[]) existing;
        final Object current = array[index];
        array[index] = null;
        return current;
      }
      else {
        return null;
      }
    }

  }

  /**
   * Copies the list into an array for indexed loops. emptyContexts holds EMPTY_CONTEXT for every
   * member, for use when a hook receives no state.
   */
  public ScalaFutureEnsemble(List<ScalaFutureInstrumentation> instrumentationList) {
    this.length = instrumentationList.size();
    this.instrumentations = new ScalaFutureInstrumentation[this.length];
    instrumentationList.toArray(this.instrumentations);

    this.emptyContexts = new Object[this.length];
    Arrays.fill(this.emptyContexts, ScalaFutureInstrumentation.EMPTY_CONTEXT);
  }

  /**
   * Returns the ensemble itself when it matches. Otherwise it returns the first member, in sorted
   * order, whose own accessByClass matches, or null.
   */
  @Override
  public <T> T accessByClass(Class<T> clazz) {
    if ( clazz.isInstance(this) ) {
      return (T) this;
    }
    for(int i = 0; i < length; i++) {
      T instrumentation = instrumentations[i].accessByClass(clazz);
      if ( instrumentation != null ) {
        return instrumentation;
      }
    }
    return null;
  }

  /**
   * Unlike accessByClass, this collects a match from every member and never includes the ensemble
   * itself.
   */
  public<T> List<T> getAll(Class<T> clazz) {
    List<T> instrumentationList = new LinkedList<>();
    for(int i = 0; i < length; i++) {
      T instrumentation = instrumentations[i].accessByClass(clazz);
      if ( instrumentation != null ) {
        instrumentationList.add(instrumentation);
      }
    }
    return instrumentationList;
  }



  @Override
  public void futureCreated(Future<?> future) {
    for(int i = 0; i < length; i++) {
      instrumentations[i].futureCreated(future);
    }
  }

  @Override
  public Object futureCompleting(Future<?> future) {
    final Object[] result = new Object[length];
    for(int i = 0; i < length; i++) {
      result[i] = instrumentations[i].futureCompleting(future);
    }
    return result;
  }

  /**
   * A null state (EMPTY_CONTEXT) becomes the shared array of empty contexts, so each member
   * receives EMPTY_CONTEXT. Any other state must be an Object[] built by this ensemble's hooks.
   * The shared array is only ever read.
   */
  private final Object[] getContexts(Object ctx) {
    if ( ctx == ScalaFutureInstrumentation.EMPTY_CONTEXT ) {
      return emptyContexts;
    }
    else {
      return (Object[]) ctx;
    }
  }

  @Override
  public Object futureRunnableScheduled(Future<?> future, ExecutionContext executionContext) {
    final Object[] result = new Object[length];
    for(int i = 0; i < length; i++) {
      result[i] = instrumentations[i].futureRunnableScheduled(future, executionContext);
    }
    return result;
  }

  @Override
  public Object futureRunnableStarted(Future<?> future, ExecutionContext executionContext, Object ctx) {
    final Object[] contexts = getContexts(ctx);
    final Object[] result   = new Object[length];
    for(int i = 0; i < length; i++) {
      result[i] = instrumentations[i].futureRunnableStarted(future, executionContext, contexts[i]);
    }
    return result;
  }

  @Override
  public void futureRunnableCompleted(Future<?> future, ExecutionContext executionContext, Object ctx) {
    final Object[] contexts = getContexts(ctx);
    for(int i = length - 1; i >= 0; i--) {
      instrumentations[i].futureRunnableCompleted(future, executionContext, contexts[i]);
    }
  }

  @Override
  public Object futureCallbackAdded(Future<?> future, ExecutionContext executionContext) {
    final Object[] result = new Object[length];
    for(int i = 0; i < length; i++) {
      result[i] = instrumentations[i].futureCallbackAdded(future, executionContext);
    }
    return result;
  }

  /**
   * The added and completing states are split independently, and either one may be empty.
   */
  @Override
  public Object futureCallbackScheduled(Future<?> future, ExecutionContext executionContext, Object addedState, Object completingState) {
    final Object[] addedContexts      = getContexts(addedState);
    final Object[] completingContexts = getContexts(completingState);
    final Object[] result             = new Object[length];
    for(int i = 0; i < length; i++) {
      result[i] = instrumentations[i].futureCallbackScheduled(future, executionContext, addedContexts[i], completingContexts[i]);
    }
    return result;
  }

  @Override
  public Object futureCallbackStarted(Future<?> future, ExecutionContext executionContext, Object ctx) {
    final Object[] contexts = getContexts(ctx);
    final Object[] result   = new Object[length];
    for(int i = 0; i < length; i++) {
      result[i] = instrumentations[i].futureCallbackStarted(future, executionContext, contexts[i]);
    }
    return result;
  }

  @Override
  public void futureCallbackCompleted(Future<?> future, ExecutionContext executionContext, Object ctx) {
    final Object[] contexts = getContexts(ctx);
    for(int i = length - 1; i >= 0; i--) {
      instrumentations[i].futureCallbackCompleted(future, executionContext, contexts[i]);
    }
  }
}
