// Stand-in for the Bukkit API's JavaPlugin: what the stand-in server gives a plug-in's main class.
// The config is the data folder's config.yml over the defaults in the jar's config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
  private Server server;
  private String name;
  private File dataFolder;
  private Logger logger;
  private Map<String, PluginCommand> commands;
  private FileConfiguration config;

  /** Called by the stand-in server with what plugin.yml names, before onEnable. */
  public final void init(
      Server server, String name, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
    this.server = server;
    this.name = name;
    this.dataFolder = dataFolder;
    this.logger = logger;
    this.commands = commands;
  }

  public void onEnable() {}

  public void onDisable() {}

  @Override
  public final String getName() {
    return name;
  }

  public final Server getServer() {
    return server;
  }

  public final File getDataFolder() {
    return dataFolder;
  }

  public final Logger getLogger() {
    return logger;
  }

  public PluginCommand getCommand(String commandName) {
    return commands.get(commandName);
  }

  public void saveDefaultConfig() {
    if (Files.exists(configFile())) {
      return;
    }
    try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
      Files.createDirectories(dataFolder.toPath());
      Files.copy(defaults, configFile());
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  public FileConfiguration getConfig() {
    if (config == null) {
      reloadConfig();
    }
    return config;
  }

  public void reloadConfig() {
    try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
      config = new FileConfiguration(Files.exists(configFile()) ? Files.readString(configFile()) : "");
      // A jar without config.yml fails here, where Bukkit just sets no defaults.
      config.setDefaults(new FileConfiguration(new String(defaults.readAllBytes(), StandardCharsets.UTF_8)));
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  public void saveConfig() {
    try {
      // Only the defaults the file lacks are appended, and only with copyDefaults on; Bukkit
      // rewrites the whole file and logs a failed save instead of throwing.
      getConfig().save(configFile());
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  private Path configFile() {
    return dataFolder.toPath().resolve("config.yml");
  }
}
