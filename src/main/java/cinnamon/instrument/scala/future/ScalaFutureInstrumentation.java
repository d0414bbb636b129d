/*
 * Base type for Scala Future lifecycle hooks, plus the static code that builds the configured
 * instrumentation and finds the installed one. createFor chooses by the length of the
 * cinnamon.scala.future.instrumentations list: none gives the no-op class, one gives that class,
 * and several give ScalaFutureEnsemble. Each is built by reflectively calling a static create
 * method, with a fallback to the no-op class when it is disabled or fails. access, exists, get and
 * isEnabled look up the instance returned by Promise$.MODULE$.cnmInstrumentation(). A hook's
 * returned state is passed to the later hook for the same task, as futureSyncCallbackStarted
 * shows.
 */
package cinnamon.instrument.scala.future;

import cinnamon.instrument.java.future.InitializeJavaFutureInstrumentation;
import cinnamon.shaded.config.CinnamonConfig;
import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;
import cinnamon.shaded.logging.DefaultStandardOutLoggingProvider;
import cinnamon.shaded.logging.LogLevel;
import cinnamon.shaded.logging.Logger;
import cinnamon.shaded.typesafe.config.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import scala.concurrent.ExecutionContext;
import scala.concurrent.impl.Promise$;

public abstract class ScalaFutureInstrumentation {
  /**
   * EMPTY_CONTEXT is null, and an ensemble reads a null state as having no per-member state.
   */
  public static final Object EMPTY_CONTEXT = null;

  public static final String LOGLEVEL_SETTING ="cinnamon.loglevel";
  public static final String INSTRUMENTATIONS_SETTING = "cinnamon.scala.future.instrumentations";

  /**
   * CONFIG must stay above LOG because static initializers run in order and createLogger reads
   * CONFIG.
   */
  private static final Config CONFIG = loadConfig();
  private static final Logger LOG     = createLogger();

  public static Config loadConfig() {
    return CinnamonConfig.load(ScalaFutureInstrumentation.class.getClassLoader());
  }

  public static Logger createLogger() {
    final LogLevel logLevel =
      CONFIG.hasPath(LOGLEVEL_SETTING)?
        LogLevel.fromString(CONFIG.getString(LOGLEVEL_SETTING))
        : LogLevel.INFO;

    return new DefaultStandardOutLoggingProvider(logLevel).get(ScalaFutureInstrumentation.class.getSimpleName());
  }

  public static List<String> configuredInstrumentations(Config config) {
    return
      (config.hasPath(INSTRUMENTATIONS_SETTING))?
        config.getStringList(INSTRUMENTATIONS_SETTING)
        :
        Collections.emptyList();
  }

  /**
   * The Java Future instrumentation is installed first. The Scala one is returned rather than
   * installed, so the caller must store it.
   */
  public static ScalaFutureInstrumentation initialize() {
    InitializeJavaFutureInstrumentation.initialize();
    return createFromConfig();
  }
  

  public static ScalaFutureInstrumentation createFromConfig() {
    final ClassLoader classLoader = ScalaFutureInstrumentation.class.getClassLoader();
    return createFor(configuredInstrumentations(CONFIG), CONFIG, classLoader);
  }

  /**
   * With two or more names, only the count is used here. ScalaFutureEnsemble.create reads the same
   * list again from config.
   */
  public static ScalaFutureInstrumentation createFor(List<String> instrumentations, Config config, ClassLoader classLoader) {
    switch(instrumentations.size()) {
      case 0:  return createFor("cinnamon.instrument.scala.future.NoScalaFutureInstrumentation", config, classLoader);
      case 1:  return createFor(instrumentations.get(0), config, classLoader);
      default: return createFor("cinnamon.instrument.scala.future.ScalaFutureEnsemble", config, classLoader);
    }
  }

  public static ScalaFutureInstrumentation createFor(String instrumentation, Config config, ClassLoader classLoader) {
    return createFor(instrumentation, config, ScalaFutureMetadata.DEFAULT, classLoader);
  }

  /**
   * Config, metadata and ClassLoader are offered as candidate arguments to the target's create.
   * Returns null only if the no-op fallback itself cannot be built.
   */
  public static ScalaFutureInstrumentation createFor(String instrumentation, Config config, ScalaFutureMetadata metadata, ClassLoader classLoader) {
    final List<Pair<Class<?>, Object>> arguments = Arrays.asList(
      Pair.of(Config.class,              config),
      Pair.of(ScalaFutureMetadata.class, metadata),
      Pair.of(ClassLoader.class,         classLoader)
    );

    ScalaFutureInstrumentation result = null;

    final Consumer<String> onError = (msg) -> LOG.debug(msg);

    try {
      try {
        result = createInstrumentation(classLoader, instrumentation, arguments, onError);
      }
      catch (DisabledException ex) {
        // An empty message means a silent disable, which is how the ensemble reports that no
        // member is enabled.
        final String message = ex.getMessage();
        if ( message.length() > 0 ) {
          LOG.info("Scala Future instrumentation is disabled. " + message);
        }

        result = createNoInstrumentation(classLoader, onError);
      }
      catch (Throwable ex) {
        LOG.warn("Cannot create Scala Future instrumentation. " + ex.getMessage());
        result = createNoInstrumentation(classLoader, onError);
      }
    } catch (Throwable ex) {
      LOG.error("Unable to create any Scala Future instrumentation. " + ex.getMessage());
    }
    return result;

  }

  /**
   * Create and configure the instrumentation entity
   */
  private static ScalaFutureInstrumentation createInstrumentation(ClassLoader classLoader,
                                                                   String className,
                                                                   List<Pair<Class<?>, Object>> arguments,
                                                                   Consumer<String> consumer) throws Throwable {

    final Optional<Object> instrumentationOpt = Reflective.<Object>callFirstStaticMethod(
      classLoader,
      className,
      "create",
      arguments,
      ScalaFutureInstrumentation.class,
      consumer);

    // A missing create method becomes a NoSuchMethodException so that createFor logs it as a
    // warning and falls back.
    if ( ! instrumentationOpt.isPresent() ) {
      throw new NoSuchMethodException(String.format("Cannot create ScalaFutureInstrumentation with method [%s.create]", className));
    }

    return (ScalaFutureInstrumentation) instrumentationOpt.get();
  }

  private static ScalaFutureInstrumentation createNoInstrumentation(ClassLoader classLoader, Consumer<String> consumer) throws Throwable {
    return createInstrumentation(
      classLoader,
      "cinnamon.instrument.scala.future.NoScalaFutureInstrumentation",
      Collections.emptyList(),
      consumer);
  }

  @SuppressWarnings("unchecked")
  public static <T> T access(Class<T> clazz) {
    final ScalaFutureInstrumentation instrumentation = Promise$.MODULE$.cnmInstrumentation();
    if ( instrumentation != null ) {
      return (T) instrumentation.accessByClass(clazz);
    }
    else {
      return null;
    }
  }

  public static <T> boolean exists(Class<T> clazz) { return access(clazz) != null; }

  /**
   * Like access, but throws IllegalArgumentException instead of returning null.
   */
  public static <T> T get(Class<T> clazz) {

    final T instrumentation = access(clazz);

    if ( instrumentation == null ) {
      throw new IllegalArgumentException("Trying to access non-existent instrumentation [" + clazz.getSimpleName() + "]");
    }

    return instrumentation;
  }

  /**
   * False when nothing is installed or the installed instance reports itself disabled, as the
   * no-op instrumentation does.
   */
  public static boolean isEnabled() {
    final ScalaFutureInstrumentation instrumentation = access(ScalaFutureInstrumentation.class);
    return instrumentation != null && instrumentation.enabled();
  }

  /**
   * The default lookup matches only this instance. The ensemble overrides it to search its
   * members.
   */
  public <T> T accessByClass(Class<T> clazz) {
    if ( clazz.isInstance(this) ) {
      return (T) this;
    }
    else {
      return null;
    }
  }

  public boolean enabled() { return true; }

  /**
   * Names the classes this one depends on, which the factories use to order ensemble members.
   */
  public List<String> dependencies() { return Collections.emptyList(); }

  /**
   * Signals that an instrumentation should not be used. createFor logs a non-empty message at info
   * and then falls back.
   */
  public static final class DisabledException extends Exception {
    public DisabledException(String msg) {
      super(msg);
    }
  }

  public abstract void futureCreated(scala.concurrent.Future<?> future);

  public abstract Object futureCompleting(scala.concurrent.Future<?> future);

  public abstract Object futureRunnableScheduled(scala.concurrent.Future<?> future, ExecutionContext executionContext);
  public abstract Object futureRunnableStarted(scala.concurrent.Future<?> future, ExecutionContext executionContext, Object state);
  public abstract void   futureRunnableCompleted(scala.concurrent.Future<?> future, ExecutionContext executionContext, Object state);

  public abstract Object futureCallbackAdded(scala.concurrent.Future<?> future, ExecutionContext executionContext);
  public abstract Object futureCallbackScheduled(scala.concurrent.Future<?> future, ExecutionContext executionContext, Object addedState, Object completingState);
  public abstract Object futureCallbackStarted(scala.concurrent.Future<?> future, ExecutionContext executionContext, Object state);
  public abstract void   futureCallbackCompleted(scala.concurrent.Future<?> future, ExecutionContext executionContext, Object state);

  /**
   * Chains added, scheduled and started in one call with a null ExecutionContext. The returned
   * state is meant for futureSyncCallbackCompleted.
   */
  public Object futureSyncCallbackStarted(scala.concurrent.Future<?> future, Object completingState) {
    final Object added        = futureCallbackAdded(future, null);
    final Object scheduled = futureCallbackScheduled(future, null, added, completingState);
    return futureCallbackStarted(future, null, scheduled);
  }

  public void futureSyncCallbackCompleted(scala.concurrent.Future<?> future, Object state) {
    futureCallbackCompleted(future, null, state);
  }
  
  @SuppressWarnings("unchecked")
  public static <T> scala.concurrent.Future<T> disableContext(scala.concurrent.Future<T> future) {
    return Promise$.MODULE$.cnmDisableContext(future);
  }
}
