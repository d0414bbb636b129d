/*
 * Drives the Scala Future hooks in the order a weaving host calls them, threading each hook's
 * returned state into the next hook for the same future. The Printing members store a numbered
 * context on each future when it is created and take it off when it completes. Their printed
 * states show which member and which future each value belongs to. The run ends with the static
 * lookups on the installed Scala instrumentation and a listing of the installed Java Future
 * members.
 */
import cinnamon.instrument.java.future.JavaFutureEnsemble;
import cinnamon.instrument.java.future.JavaFutureInstrumentation;
import cinnamon.instrument.java.future.JavaFutureMetadata;
import cinnamon.instrument.java.future.JavaFutureMultiMetadata;
import cinnamon.instrument.scala.future.EmptyScalaFutureInstrumentation;
import cinnamon.instrument.scala.future.ScalaFutureEnsemble;
import cinnamon.instrument.scala.future.ScalaFutureInstrumentation;
import cinnamon.instrument.scala.future.ScalaFutureMetadata;
import cinnamon.shaded.typesafe.config.Config;

import java.util.Collections;
import java.util.List;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.impl.Promise;
import scala.concurrent.impl.Promise$;

/**
 * Does the weaving host's part: loads the Promise module, which builds the instrumentations from
 * application.conf, then calls the hooks for two futures in the order the host would.
 */
public final class Example {
  public static void main(String[] args) {
    final ScalaFutureInstrumentation instrumentation = Promise$.MODULE$.cnmInstrumentation();
    System.out.println("Scala instrumentation: " + instrumentation.getClass().getSimpleName());
    // get throws IllegalArgumentException when no installed instrumentation matches the class, as
    // the lookup test checks with NoScalaFutureInstrumentation, so this line needs an ensemble to
    // be installed; getAll then keeps only its Printing members.
    for (Printing member : ScalaFutureInstrumentation.get(ScalaFutureEnsemble.class).getAll(Printing.class)) {
      System.out.println("  member " + member.describe());
    }

    // Only passed through to the hooks; nothing is run on it here.
    final ExecutionContext executionContext = new ExecutionContext() {};
    // Two futures show that each member's created counter numbers its contexts per future: for a
    // member First, the first future gets "First-context-1" and the second "First-context-2".
    for (String name : new String[] {"future-1", "future-2"}) {
      System.out.println("-- " + name);
      final Future<String> future = new Promise.DefaultPromise<>();
      // This hook must run first, because Printing attaches the context here and the hooks below
      // that call extractFrom would otherwise read nothing.
      instrumentation.futureCreated(future);

      // The runnable hooks form a chain: each returned state is the next hook's input, so Printing
      // prints the same context from scheduled through completed.
      final Object runnableScheduled = instrumentation.futureRunnableScheduled(future, executionContext);
      final Object runnableStarted   = instrumentation.futureRunnableStarted(future, executionContext, runnableScheduled);
      instrumentation.futureRunnableCompleted(future, executionContext, runnableStarted);

      // The callback is added before futureCompleting because Printing's futureCompleting removes
      // the context, after which extractFrom gives null, as the metadata test checks.
      final Object added      = instrumentation.futureCallbackAdded(future, executionContext);
      final Object completing = instrumentation.futureCompleting(future);
      // This hook takes both earlier states, the added one and the completing one, and its result
      // feeds callbackStarted.
      final Object scheduled  = instrumentation.futureCallbackScheduled(future, executionContext, added, completing);
      final Object started    = instrumentation.futureCallbackStarted(future, executionContext, scheduled);
      instrumentation.futureCallbackCompleted(future, executionContext, started);

      System.out.println("  callback run in place");
      // The in-place path takes the completing state, and the started result goes straight to the
      // completed hook; Printing overrides neither, so both behave as in
      // EmptyScalaFutureInstrumentation.
      instrumentation.futureSyncCallbackCompleted(future, instrumentation.futureSyncCallbackStarted(future, completing));
    }

    // A fresh promise on which no hook has run, used only by the static queries below.
    final Future<String> future = new Promise.DefaultPromise<>();
    System.out.println("isEnabled: " + ScalaFutureInstrumentation.isEnabled());
    System.out.println("exists(First): " + ScalaFutureInstrumentation.exists(First.class));
    System.out.println("get(Second): " + ScalaFutureInstrumentation.get(Second.class).describe());
    // Compares identity, so this prints whether disableContext hands back the very object it was
    // given.
    System.out.println("disableContext gives the same future: " + (ScalaFutureInstrumentation.disableContext(future) == future));

    // get() is null until InitializeJavaFutureInstrumentation.initialize() has installed
    // something, and the cast below throws ClassCastException unless the installed value is a
    // JavaFutureEnsemble.
    final JavaFutureInstrumentation java = JavaFutureInstrumentation.get();
    System.out.println("Java instrumentation: " + java.getClass().getSimpleName());
    for (JavaFutureInstrumentation member : ((JavaFutureEnsemble) java).instrumentations) {
      System.out.println("  member " + member.getClass().getSimpleName());
    }
  }

  /**
   * Keeps a context per future through its metadata and prints what each hook receives.
   */
  public abstract static class Printing extends EmptyScalaFutureInstrumentation {
    /**
     * Decides where this member's context sits on a future; members given MultiScalaFutureMetadata
     * with different indexes keep separate contexts on the same future.
     */
    private final ScalaFutureMetadata metadata;
    /**
     * Per instance, so each member numbers the futures it has seen on its own.
     */
    private int created = 0;

    Printing(ScalaFutureMetadata metadata) {
      this.metadata = metadata;
    }

    /**
     * Index and size appear only for multi metadata: First holding MultiScalaFutureMetadata(0, 2)
     * gives "First (index 0, size 2)", while DEFAULT gives just "First".
     */
    String describe() {
      final String name = getClass().getSimpleName();
      if ( metadata instanceof ScalaFutureEnsemble.MultiScalaFutureMetadata ) {
        final ScalaFutureEnsemble.MultiScalaFutureMetadata multi = (ScalaFutureEnsemble.MultiScalaFutureMetadata) metadata;
        return name + " (index " + multi.index + ", size " + multi.size + ")";
      }
      return name;
    }

    /**
     * Returns its input so that each hook can print a state and pass it on in one expression.
     */
    private Object print(String hook, Object state) {
      System.out.println("  " + getClass().getSimpleName() + "." + hook + " state=" + state);
      return state;
    }

    @Override
    public void futureCreated(Future<?> future) {
      // Incremented before attaching, so the first context is numbered 1.
      created += 1;
      metadata.attachTo(future, getClass().getSimpleName() + "-context-" + created);
      // Prints what extractFrom reads back, showing the context just attached.
      print("futureCreated", metadata.extractFrom(future));
    }

    /**
     * Removes the context as the future completes and returns it as this hook's state, which
     * futureCallbackScheduled later receives as completingState.
     */
    @Override
    public Object futureCompleting(Future<?> future) { return print("futureCompleting (removed)", metadata.removeFrom(future)); }

    /**
     * Reads the context without removing it, so the later hooks can still find it.
     */
    @Override
    public Object futureRunnableScheduled(Future<?> future, ExecutionContext executionContext) { return print("futureRunnableScheduled", metadata.extractFrom(future)); }

    @Override
    public Object futureRunnableStarted(Future<?> future, ExecutionContext executionContext, Object state) { return print("futureRunnableStarted", state); }

    @Override
    public void futureRunnableCompleted(Future<?> future, ExecutionContext executionContext, Object state) { print("futureRunnableCompleted", state); }

    /**
     * Gives null if futureCompleting has already removed the context.
     */
    @Override
    public Object futureCallbackAdded(Future<?> future, ExecutionContext executionContext) { return print("futureCallbackAdded", metadata.extractFrom(future)); }

    /**
     * Prints both states but passes on only the completing one, which futureCallbackStarted then
     * receives.
     */
    @Override
    public Object futureCallbackScheduled(Future<?> future, ExecutionContext executionContext, Object addedState, Object completingState) {
      print("futureCallbackScheduled added", addedState);
      return print("futureCallbackScheduled completing", completingState);
    }

    @Override
    public Object futureCallbackStarted(Future<?> future, ExecutionContext executionContext, Object state) { return print("futureCallbackStarted", state); }

    @Override
    public void futureCallbackCompleted(Future<?> future, ExecutionContext executionContext, Object state) { print("futureCallbackCompleted", state); }
  }

  /**
   * Names Second as a dependency, so an ensemble's sort places Second ahead of First, as the
   * config test expects with [Second, First].
   */
  public static final class First extends Printing {
    /**
     * The public static create is the factory that gets looked up; the private constructor leaves
     * it as the only way to build one, and the Config goes unused.
     */
    public static ScalaFutureInstrumentation create(Config config, ScalaFutureMetadata metadata) { return new First(metadata); }
    private First(ScalaFutureMetadata metadata) { super(metadata); }

    @Override
    public List<String> dependencies() { return Collections.singletonList(Second.class.getName()); }
  }

  /**
   * Declares no dependencies, so the sort puts it no later than any member that depends on it.
   */
  public static final class Second extends Printing {
    public static ScalaFutureInstrumentation create(Config config, ScalaFutureMetadata metadata) { return new Second(metadata); }
    private Second(ScalaFutureMetadata metadata) { super(metadata); }
  }

  public static final class JavaFirst extends JavaFutureInstrumentation {
    public static JavaFutureInstrumentation create(Config config, JavaFutureMetadata metadata) { return new JavaFirst(metadata); }
    /**
     * Only prints the metadata it was handed; it keeps nothing.
     */
    private JavaFirst(JavaFutureMetadata metadata) { printMetadata(this, metadata); }
  }

  public static final class JavaSecond extends JavaFutureInstrumentation {
    public static JavaFutureInstrumentation create(Config config, JavaFutureMetadata metadata) { return new JavaSecond(metadata); }
    private JavaSecond(JavaFutureMetadata metadata) { printMetadata(this, metadata); }
  }

  /**
   * The cast requires multi metadata, so these classes work only as one of several members;
   * JavaFutureMetadata.DEFAULT, given to a lone instrumentation, makes it throw
   * ClassCastException.
   */
  private static void printMetadata(JavaFutureInstrumentation instrumentation, JavaFutureMetadata metadata) {
    final JavaFutureMultiMetadata multi = (JavaFutureMultiMetadata) metadata;
    System.out.println("Java " + instrumentation.getClass().getSimpleName() + " created (index " + multi.index + ", size " + multi.size + ")");
  }
}
