package cinnamon.shaded.logging;

public enum LogLevel {
  DEBUG, INFO, WARN, ERROR;

  /**
   * A level name in any case. An unknown name gives INFO.
   */
  public static LogLevel fromString(String name) {
    for (LogLevel level : values()) {
      if ( level.name().equalsIgnoreCase(name) ) {
        return level;
      }
    }
    return INFO;
  }
}
