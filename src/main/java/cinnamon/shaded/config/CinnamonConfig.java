package cinnamon.shaded.config;

import cinnamon.shaded.typesafe.config.Config;
import cinnamon.shaded.typesafe.config.ConfigFactory;

public final class CinnamonConfig {
  private CinnamonConfig() {}

  /**
   * The settings of the application.conf that the class loader finds, empty when it finds none.
   */
  public static Config load(ClassLoader classLoader) {
    return ConfigFactory.load(classLoader);
  }
}
