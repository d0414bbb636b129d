package cinnamon.shaded.logging;

/**
 * Prints each message at or above its level as one line with the level and the name.
 */
public final class Logger {
  private final LogLevel level;
  private final String   name;

  Logger(LogLevel level, String name) {
    this.level = level;
    this.name  = name;
  }

  public void debug(String message) { log(LogLevel.DEBUG, message); }
  public void info(String message)  { log(LogLevel.INFO,  message); }
  public void warn(String message)  { log(LogLevel.WARN,  message); }
  public void error(String message) { log(LogLevel.ERROR, message); }

  private void log(LogLevel messageLevel, String message) {
    if ( messageLevel.compareTo(level) >= 0 ) {
      System.out.println("[" + messageLevel + "] [" + name + "] " + message);
    }
  }
}
