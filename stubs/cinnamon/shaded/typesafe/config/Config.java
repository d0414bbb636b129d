package cinnamon.shaded.typesafe.config;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the relocated config library's Config, which can't be had here: settings by path,
 * each a String or a List of them.
 */
public final class Config {
  private final Map<String, Object> values;

  public Config(Map<String, Object> values) {
    this.values = values;
  }

  public boolean hasPath(String path) { return values.containsKey(path); }

  public String getString(String path) { return (String) values.get(path); }

  @SuppressWarnings("unchecked")
  public List<String> getStringList(String path) { return (List<String>) values.get(path); }
}
