/*
 * Hands out standard-out Loggers named by the caller, all sharing the level fixed at construction.
 */
package cinnamon.shaded.logging;

public final class DefaultStandardOutLoggingProvider {
  private final LogLevel level;

  public DefaultStandardOutLoggingProvider(LogLevel level) {
    this.level = level;
  }

  public Logger get(String name) {
    return new Logger(level, name);
  }
}
