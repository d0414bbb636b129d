/*
 * Builds the process-wide Java Future instrumentation from configuration and installs it through
 * JavaFutureInstrumentation.set. createFor chooses by the number of configured class names: none
 * gives the no-op class, one gives that class alone, and several give each class its own
 * MultiMetadata slot. In the several case it keeps the enabled ones, orders them by their
 * dependencies and wraps them in a JavaFutureEnsemble. Each class is built by reflectively calling
 * its static create method with Config and metadata as candidate arguments. A disabled or failing
 * class is replaced by the no-op class.
 */
package cinnamon.instrument.java.future;

import cinnamon.shaded.config.CinnamonConfig;
import cinnamon.shaded.datastructure.Lists;
import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;
import cinnamon.shaded.logging.DefaultStandardOutLoggingProvider;
import cinnamon.shaded.logging.LogLevel;
import cinnamon.shaded.logging.Logger;
import cinnamon.shaded.typesafe.config.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public class InitializeJavaFutureInstrumentation {
  public static final String LOGLEVEL_SETTING ="cinnamon.loglevel";

  public static final String INSTRUMENTATIONS_SETTING = "cinnamon.java.future.instrumentations";

  /**
   * Static initializers run in textual order, and createLogger reads CONFIG. CONFIG must therefore
   * stay above LOG, or createLogger would dereference a null CONFIG.
   */
  private static Config CONFIG = loadConfig();
  private static Logger LOG    = createLogger();

  public static Config loadConfig() {
    return CinnamonConfig.load(InitializeJavaFutureInstrumentation.class.getClassLoader());
  }

  public static Logger createLogger() {
    // Falls back to INFO when cinnamon.loglevel is absent.
    final LogLevel logLevel =
        CONFIG.hasPath(LOGLEVEL_SETTING)?
             LogLevel.fromString(CONFIG.getString(LOGLEVEL_SETTING))
           : LogLevel.INFO;
    // The logger is named after JavaFutureInstrumentation, not this class, so these messages
    // appear under that name.
    return new DefaultStandardOutLoggingProvider(logLevel).get(JavaFutureInstrumentation.class.getSimpleName());
  }

  /**
   * An absent setting yields an empty list, which createFor turns into the no-op instrumentation.
   */
  public static List<String> configuredInstrumentations(Config config) {
    return
        (config.hasPath(INSTRUMENTATIONS_SETTING))?
          config.getStringList(INSTRUMENTATIONS_SETTING)
      :
        Collections.emptyList();
  }

  public static void initialize() {
    JavaFutureInstrumentation.set(createFromConfig());
  }

  public static JavaFutureInstrumentation createFromConfig() {
    final ClassLoader classLoader = InitializeJavaFutureInstrumentation.class.getClassLoader();
    return createFor(configuredInstrumentations(CONFIG), CONFIG, classLoader);
  }

  /**
   * For example, ["a.X"] builds a.X with the default metadata, while ["a.X", "b.Y"] goes through
   * createEnsemble.
   */
  private static JavaFutureInstrumentation createFor(List<String> instrumentations, Config config, ClassLoader classLoader) {
    switch(instrumentations.size()) {
      case 0:  return createNone(config, classLoader);
      case 1:  return createFor(instrumentations.get(0), config, JavaFutureMetadata.DEFAULT, classLoader);
      default: return createEnsemble(instrumentations, config, classLoader);
    }
  }


  /**
   * Returns null only when even the no-op fallback cannot be built. The outer try catches that
   * failure and leaves result unset.
   */
  private static JavaFutureInstrumentation createFor(String instrumentation, Config config, JavaFutureMetadata metadata, ClassLoader classLoader) {
    final List<Pair<Class<?>, Object>> arguments = Arrays.asList(
      Pair.of(Config.class,             config),
      Pair.of(JavaFutureMetadata.class, metadata)
    );

    JavaFutureInstrumentation result = null;

    // Reflective lookup problems are logged only at debug level, because a failed creation is
    // already reported below.
    final Consumer<String> onError = (msg) -> LOG.debug(msg);

    try {
      try {
        result = createInstrumentation(classLoader, instrumentation, arguments, onError);
      }
      catch (JavaFutureInstrumentation.DisabledException ex) {
        final String message = ex.getMessage();
        if ( message.length() > 0 ) {
          LOG.info("Java Future instrumentation is disabled. " + message);
        }
        result = createNoInstrumentation(classLoader, onError);
      }
      catch(Throwable ex) {
        LOG.warn(ex.getMessage());
        result = createNoInstrumentation(classLoader, onError);
      }
    } catch (Throwable ex) {
      LOG.error("Unable to create any Java Future instrumentation. " + ex.getMessage());
    }
    return result;
  }

  private static JavaFutureInstrumentation createNone(Config config, ClassLoader classLoader) {
    return createFor("cinnamon.instrument.java.future.NoJavaFutureInstrumentation", config, JavaFutureMetadata.DEFAULT, classLoader);
  }

  /**
   * Create and configure the instrumentation entity
   */
  private static JavaFutureInstrumentation createInstrumentation(ClassLoader classLoader,
                                                                  String className,
                                                                  List<Pair<Class<?>, Object>> arguments,
                                                                  Consumer<String> consumer) throws Throwable {

    final Optional<Object> instrumentationOpt = Reflective.<Object>callFirstStaticMethod(
      classLoader,
      className,
      "create",
      arguments,
      JavaFutureInstrumentation.class,
      consumer);

    // A missing create method becomes a NoSuchMethodException so that createFor's Throwable
    // handler logs it and falls back.
    if ( ! instrumentationOpt.isPresent() ) {
      throw new NoSuchMethodException(String.format("Cannot create JavaFutureInstrumentation with method [%s.create]", className));
    }

    return (JavaFutureInstrumentation) instrumentationOpt.get();
  }

  /**
   * The no-op class is created with an empty argument list, so its create must take no parameters.
   */
  private static JavaFutureInstrumentation createNoInstrumentation(ClassLoader classLoader, Consumer<String> consumer) throws Throwable {
    return createInstrumentation(
      classLoader,
      "cinnamon.instrument.java.future.NoJavaFutureInstrumentation",
      Collections.emptyList(),
      consumer);
  }

  private static JavaFutureInstrumentation createEnsemble(List<String> instrumentations, Config config, ClassLoader classLoader) {
    List<JavaFutureInstrumentation> enabled = new LinkedList<>();

    // creationIndex counts only the enabled instances and enabledCount shrinks with each disabled
    // one. For example, with three classes and the second disabled, they receive (0,3), (1,3) and
    // then (1,2).
    int creationIndex  = 0;
    int enabledCount   = instrumentations.size();
    for (String fqcn : instrumentations) {
      JavaFutureInstrumentation instrumentation = createFor(fqcn, config, new JavaFutureMultiMetadata(creationIndex, enabledCount), classLoader);
      if ( instrumentation.enabled() ) {
        enabled.add(instrumentation);
        creationIndex += 1;
      }
      else {
        enabledCount -= 1;
      }
    }


    // Orders the enabled instances using each one's dependencies() list.
    final List<JavaFutureInstrumentation> sortedInstrumentations = Lists.topologicalSortByClassName(
      enabled,
      JavaFutureInstrumentation::dependencies
    );

    final Consumer<String> onError = (msg) -> LOG.debug(msg);


    // A single survivor is returned as is, with no ensemble around it. None enabled falls back to
    // the no-op class.
    if ( sortedInstrumentations.isEmpty() ) {
      return createNone(config, classLoader);
    }
    else if ( sortedInstrumentations.size() == 1 ) {
      return sortedInstrumentations.get(0);
    }
    else {
      // The ensemble is built reflectively, passing the sorted list as its List argument. If that
      // fails, the error is logged and the no-op instrumentation is returned instead.
      return (JavaFutureInstrumentation) Reflective.createInstance(
        "cinnamon.instrument.java.future.JavaFutureEnsemble",
        classLoader,
        Arrays.asList(Pair.<Class<?>, Object>of(List.class, sortedInstrumentations)),
        onError).orElseGet(() -> {
          LOG.error("Unable to create Java Future ensemble");
          return createNone(config, classLoader);
        });
    }
  }
}
