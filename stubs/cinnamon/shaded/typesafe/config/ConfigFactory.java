package cinnamon.shaded.typesafe.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the relocated config library's ConfigFactory, which can't be had here. It reads a
 * plain subset of the format: one "path = value" or "path : value" a line, "#" and "//" comment
 * lines, a value being a quoted or bare string or a one-line [ ... ] list of them.
 */
public final class ConfigFactory {
  private ConfigFactory() {}

  /**
   * The application.conf that the class loader finds, or an empty Config when there is none.
   */
  public static Config load(ClassLoader classLoader) {
    final Map<String, Object> values = new HashMap<>();
    try (InputStream in = classLoader.getResourceAsStream("application.conf")) {
      if ( in != null ) {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          parseLine(line.trim(), values);
        }
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    return new Config(values);
  }

  private static void parseLine(String line, Map<String, Object> values) {
    if ( line.isEmpty() || line.startsWith("#") || line.startsWith("//") ) {
      return;
    }
    final int equals = line.indexOf('=');
    final int colon  = line.indexOf(':');
    final int split  = (equals < 0 || (colon >= 0 && colon < equals)) ? colon : equals;
    if ( split < 0 ) {
      throw new IllegalArgumentException("Expected path = value, found [" + line + "]");
    }
    final String path  = line.substring(0, split).trim();
    final String value = line.substring(split + 1).trim();
    if ( value.startsWith("[") && value.endsWith("]") ) {
      final List<String> list = new ArrayList<>();
      for (String element : value.substring(1, value.length() - 1).split(",")) {
        if ( ! element.trim().isEmpty() ) {
          list.add(unquote(element.trim()));
        }
      }
      values.put(path, list);
    }
    else {
      values.put(path, unquote(value));
    }
  }

  private static String unquote(String value) {
    return (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) ? value.substring(1, value.length() - 1) : value;
  }
}
