// Stand-in for the Bukkit API's FileConfiguration: a YAML file's top-level keys, read and written
// with SnakeYAML, over defaults.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
  private final Map<String, Object> values = new LinkedHashMap<>();
  private final Map<String, Object> defaults = new LinkedHashMap<>();
  private boolean copyDefaults;

  public FileConfiguration(String yaml) {
    Map<String, Object> loaded = new Yaml().load(yaml);
    if (loaded != null) {
      values.putAll(loaded);
    }
  }

  public String getString(String path, String def) {
    Object value = get(path);
    return value == null ? def : value.toString();
  }

  public long getLong(String path, long def) {
    return get(path) instanceof Number number ? number.longValue() : def;
  }

  private Object get(String path) {
    return values.containsKey(path) ? values.get(path) : defaults.get(path);
  }

  public void addDefault(String path, Object value) {
    defaults.put(path, value);
  }

  public void setDefaults(FileConfiguration configuration) {
    defaults.putAll(configuration.values);
  }

  public Options options() {
    return new Options();
  }

  /**
   * With copyDefaults on, the defaults that the file lacks are appended to it, so that the owner's
   * lines and comments stay as they are.
   */
  public void save(Path file) throws IOException {
    Map<String, Object> missing = new LinkedHashMap<>(copyDefaults ? defaults : Map.of());
    missing.keySet().removeAll(values.keySet());
    if (missing.isEmpty()) {
      return;
    }
    values.putAll(missing);
    String text = Files.exists(file) ? Files.readString(file) : "";
    Files.writeString(
        file, text + (text.isEmpty() || text.endsWith("\n") ? "" : "\n") + new Yaml().dumpAsMap(missing));
  }

  public final class Options {
    public Options copyDefaults(boolean value) {
      copyDefaults = value;
      return this;
    }
  }
}
