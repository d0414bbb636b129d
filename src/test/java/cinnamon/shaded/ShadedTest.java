/*
 * Tests the shared helpers: the dependency sort by class name, reflective lookup of methods and
 * constructors whose arguments are matched by type, and the level filter of the standard-out
 * logger.
 */
package cinnamon.shaded;

import cinnamon.instrument.java.future.JavaFutureEnsemble;
import cinnamon.shaded.datastructure.Lists;
import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;
import cinnamon.shaded.logging.DefaultStandardOutLoggingProvider;
import cinnamon.shaded.logging.LogLevel;
import cinnamon.shaded.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class ShadedTest {
  private static final ClassLoader LOADER = ShadedTest.class.getClassLoader();

  @Test
  public void sortsByDependencyAndKeepsTheGivenOrderOtherwise() {
    // Trace: visiting 1 first visits "s", whose class is the java.lang.String it depends on, then
    // adds 1; "s" is already visited; 2L names no item, so it keeps its place at the end.
    final List<Object> items = Arrays.asList(1, "s", 2L);
    final List<Object> sorted = Lists.topologicalSortByClassName(items, item ->
        item instanceof Integer ? Collections.singletonList(String.class.getName())
      : item instanceof Long    ? Collections.singletonList("no.such.Class")
      : Collections.emptyList());
    assertEquals(Arrays.asList("s", 1, 2L), sorted);
  }

  @Test
  public void callsWhatFitsTheArguments() throws Throwable {
    final List<String> errors = new ArrayList<>();
    // The List argument comes first, to show that an argument whose class doesn't fit is skipped;
    // only valueOf(String) can be filled, taking "42", while the valueOf forms with an int
    // parameter can't.
    final List<Pair<Class<?>, Object>> text = Arrays.asList(Pair.of(List.class, errors), Pair.of(String.class, "42"));

    assertEquals(Integer.valueOf(42), Reflective.callFirstStaticMethod(LOADER, "java.lang.Integer", "valueOf", text, Integer.class, errors::add).get());
    // The NumberFormatException is rethrown unwrapped and not reported to onError, so errors is
    // still empty.
    assertThrows(NumberFormatException.class, () ->
      Reflective.callFirstStaticMethod(LOADER, "java.lang.Integer", "valueOf", Arrays.asList(Pair.of(String.class, "x")), Integer.class, errors::add));
    assertTrue(errors.isEmpty());

    // Each of these three calls reports one error: no valueOf has zero parameters, the class
    // doesn't exist, and JavaFutureEnsemble's only constructor needs a List.
    assertFalse(Reflective.callFirstStaticMethod(LOADER, "java.lang.Integer", "valueOf", Collections.emptyList(), Integer.class, errors::add).isPresent());
    assertFalse(Reflective.callFirstStaticMethod(LOADER, "no.such.Class", "create", text, Object.class, errors::add).isPresent());
    assertFalse(Reflective.createInstance(JavaFutureEnsemble.class.getName(), LOADER, Collections.emptyList(), errors::add).isPresent());
    assertEquals(3, errors.size());
  }

  @Test
  public void logsAtOrAboveItsLevel() {
    assertEquals(LogLevel.WARN, LogLevel.fromString("wArN"));
    assertEquals(LogLevel.INFO, LogLevel.fromString("loud"));

    final PrintStream out = System.out;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Captures standard out; the finally block restores it even if an assertion fails.
    System.setOut(new PrintStream(printed, true));
    try {
      final Logger logger = new DefaultStandardOutLoggingProvider(LogLevel.WARN).get("Name");
      logger.info("hidden");
      logger.warn("shown");
    } finally {
      System.setOut(out);
    }
    // Only the WARN line is printed, since INFO is below WARN, and println ends it with the
    // platform line separator.
    assertEquals("[WARN] [Name] shown" + System.lineSeparator(), printed.toString());
  }
}
