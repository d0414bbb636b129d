/*
 * Checks how Scala Future instrumentations are built from class names and a listing config, and
 * the fallbacks to NoScalaFutureInstrumentation. It also checks that an ensemble passes each hook
 * to every member and hands each member its own state back. Further tests cover the static lookups
 * on what the Promise module installed, per-future context storage by metadata, and the storage
 * chosen when the Scala version can't be found. Recording supplies the members, and its shared LOG
 * records the hook order.
 */
package cinnamon.instrument.scala.future;

import cinnamon.shaded.typesafe.config.Config;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import scala.concurrent.ExecutionContext;
import scala.concurrent.impl.Promise;
import scala.concurrent.impl.Promise$;

import static org.junit.Assert.*;

public class ScalaFutureInstrumentationTest {
  private static final ClassLoader LOADER = ScalaFutureInstrumentationTest.class.getClassLoader();
  private static final String FIRST    = Recording.First.class.getName();
  private static final String SECOND   = Recording.Second.class.getName();
  private static final String DISABLED = Recording.Disabled.class.getName();

  /**
   * Builds a config whose only setting is the instrumentations list.
   */
  private static Config listing(String... names) {
    return new Config(Collections.singletonMap(ScalaFutureInstrumentation.INSTRUMENTATIONS_SETTING, Arrays.asList(names)));
  }

  /**
   * Maps instances to their runtime classes so that the order can be compared with an expected
   * list.
   */
  private static List<Class<?>> classes(List<?> instrumentations) {
    final List<Class<?>> result = new ArrayList<>();
    instrumentations.forEach(instrumentation -> result.add(instrumentation.getClass()));
    return result;
  }

  /**
   * Fails with ClassCastException when the metadata is not multi metadata.
   */
  private static void assertMulti(ScalaFutureMetadata metadata, int index, int size) {
    final ScalaFutureEnsemble.MultiScalaFutureMetadata multi = (ScalaFutureEnsemble.MultiScalaFutureMetadata) metadata;
    assertEquals(index, multi.index);
    assertEquals(size, multi.size);
  }

  @Test
  public void startsUpFromConfig() {
    // With no names the result is NoScalaFutureInstrumentation, which reports itself disabled.
    final ScalaFutureInstrumentation none = ScalaFutureInstrumentation.createFor(Collections.emptyList(), listing(), LOADER);
    assertTrue(none instanceof NoScalaFutureInstrumentation);
    assertFalse(none.enabled());

    // A single name gives that class's instance with the shared DEFAULT metadata, not multi
    // metadata.
    final ScalaFutureInstrumentation one = ScalaFutureInstrumentation.createFor(Collections.singletonList(SECOND), listing(), LOADER);
    assertSame(ScalaFutureMetadata.DEFAULT, ((Recording.Second) one).metadata);

    // The expected order [Second, First] with Second at index 1 and First at index 0 shows that
    // the indexes were assigned before the dependency sort moved Second ahead.
    final ScalaFutureEnsemble ensemble = (ScalaFutureEnsemble) ScalaFutureInstrumentation.createFromConfig();
    final List<Recording> members = ensemble.getAll(Recording.class);
    assertEquals(Arrays.asList(Recording.Second.class, Recording.First.class), classes(members));
    assertMulti(members.get(0).metadata, 1, 2);
    assertMulti(members.get(1).metadata, 0, 2);
  }

  @Test
  public void fallsBackToNoInstrumentation() {
    // A class that can't be loaded and a factory that throws DisabledException both end in
    // NoScalaFutureInstrumentation instead of an exception.
    assertTrue(ScalaFutureInstrumentation.createFor("no.such.Instrumentation", listing(), LOADER) instanceof NoScalaFutureInstrumentation);
    assertTrue(ScalaFutureInstrumentation.createFor(DISABLED, listing(), LOADER) instanceof NoScalaFutureInstrumentation);

    // "a" and "b" are not class names; the results follow the listing config, where one enabled
    // member comes back unwrapped and all members disabled gives NoScalaFutureInstrumentation.
    final List<String> two = Arrays.asList("a", "b");
    assertTrue(ScalaFutureInstrumentation.createFor(two, listing(SECOND, DISABLED), LOADER) instanceof Recording.Second);
    assertTrue(ScalaFutureInstrumentation.createFor(two, listing(DISABLED, DISABLED), LOADER) instanceof NoScalaFutureInstrumentation);
  }

  @Test
  public void ensembleHandsEachHookToEveryMember() {
    // Built directly, so no sort happens and the members keep this order, which is why First
    // appears before Second in the log.
    final ScalaFutureEnsemble ensemble = new ScalaFutureEnsemble(Arrays.asList(
      Recording.First.create(null, ScalaFutureMetadata.DEFAULT),
      Recording.Second.create(null, ScalaFutureMetadata.DEFAULT)));
    final Promise.DefaultPromise<String> future = new Promise.DefaultPromise<>();
    final ExecutionContext ec = new ExecutionContext() {};
    // LOG is static, so entries from other tests are cleared before recording.
    Recording.LOG.clear();

    ensemble.futureCreated(future);
    final Object scheduled = ensemble.futureRunnableScheduled(future, ec);
    // Each member receives its own scheduled state, as the log's "First runnableStarted First
    // runnableScheduled" shows.
    ensemble.futureRunnableCompleted(future, ec, ensemble.futureRunnableStarted(future, ec, scheduled));
    // Passing EMPTY_CONTEXT gives each member null as its state.
    ensemble.futureRunnableStarted(future, ec, ScalaFutureInstrumentation.EMPTY_CONTEXT);
    final Object completing = ensemble.futureCompleting(future);
    // The in-place callback reaches each member as callbackAdded, callbackScheduled with its own
    // completing state, callbackStarted, and then callbackCompleted.
    ensemble.futureSyncCallbackCompleted(future, ensemble.futureSyncCallbackStarted(future, completing));

    // The Completed hooks reach the members in reverse order, Second before First; all other hooks
    // go in member order.
    assertEquals(Arrays.asList(
      "First created null", "Second created null",
      "First runnableScheduled null", "Second runnableScheduled null",
      "First runnableStarted First runnableScheduled", "Second runnableStarted Second runnableScheduled",
      "Second runnableCompleted Second runnableStarted", "First runnableCompleted First runnableStarted",
      "First runnableStarted null", "Second runnableStarted null",
      "First completing null", "Second completing null",
      "First callbackAdded null", "Second callbackAdded null",
      "First callbackScheduled First callbackAdded/First completing", "Second callbackScheduled Second callbackAdded/Second completing",
      "First callbackStarted First callbackScheduled", "Second callbackStarted Second callbackScheduled",
      "Second callbackCompleted Second callbackStarted", "First callbackCompleted First callbackStarted"), Recording.LOG);
  }

  @Test
  public void looksUpWhatTheHostInstalled() {
    // The static access returns the same instance that the Promise module holds.
    assertSame(Promise$.MODULE$.cnmInstrumentation(), ScalaFutureInstrumentation.access(ScalaFutureEnsemble.class));
    assertTrue(ScalaFutureInstrumentation.isEnabled());
    assertTrue(ScalaFutureInstrumentation.exists(Recording.First.class));
    assertFalse(ScalaFutureInstrumentation.exists(NoScalaFutureInstrumentation.class));
    // Returns Second because it is the first Recording in the sorted ensemble order.
    assertTrue(ScalaFutureInstrumentation.get(Recording.class) instanceof Recording.Second);
    assertEquals(2, ScalaFutureInstrumentation.get(ScalaFutureEnsemble.class).getAll(Recording.class).size());
    // A class that matches nothing installed is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> ScalaFutureInstrumentation.get(NoScalaFutureInstrumentation.class));
  }

  @Test
  public void keepsAContextPerFuture() {
    final Promise.DefaultPromise<String> future = new Promise.DefaultPromise<>();
    // removeFrom returns the stored value, and after it extractFrom gives null.
    ScalaFutureMetadata.DEFAULT.attachTo(future, "context");
    assertEquals("context", ScalaFutureMetadata.DEFAULT.extractFrom(future));
    assertEquals("context", ScalaFutureMetadata.DEFAULT.removeFrom(future));
    assertNull(ScalaFutureMetadata.DEFAULT.extractFrom(future));

    // Metadata with different indexes keep separate slots on one future: removing "a" leaves "b"
    // in place.
    final ScalaFutureMetadata first  = new ScalaFutureEnsemble.MultiScalaFutureMetadata(0, 2);
    final ScalaFutureMetadata second = new ScalaFutureEnsemble.MultiScalaFutureMetadata(1, 2);
    first.attachTo(future, "a");
    second.attachTo(future, "b");
    assertEquals("a", first.extractFrom(future));
    assertEquals("a", first.removeFrom(future));
    assertNull(first.extractFrom(future));
    assertEquals("b", second.extractFrom(future));
  }

  @Test
  public void storesOnPromiseWhenTheScalaVersionIsNotFound() throws Exception {
    // The location of the compiled main classes, which the isolated loader is limited to.
    final URL classes = ScalaFutureMetadata.class.getProtectionDomain().getCodeSource().getLocation();
    final Thread thread = Thread.currentThread();
    final ClassLoader previous = thread.getContextClassLoader();
    // With a null parent the loader sees only the bootstrap classes and this location, so it
    // defines and initializes its own copy of ScalaFutureMetadata.
    try (URLClassLoader isolated = new URLClassLoader(new URL[] { classes }, null)) {
      // An empty loader without a parent, so lookups through the context loader also find nothing
      // beyond bootstrap.
      thread.setContextClassLoader(new ClassLoader(null) {});
      // DEFAULT is read by reflection and only its simple name is compared, because the isolated
      // copy is a different class and a cast would throw ClassCastException.
      final Object metadata = Class.forName(ScalaFutureMetadata.class.getName(), true, isolated).getField("DEFAULT").get(null);
      assertEquals("ForPromise", metadata.getClass().getSimpleName());
    } finally {
      // Restores the context loader so that later code on this thread sees the usual one.
      thread.setContextClassLoader(previous);
    }
  }
}
