// Stand-in for a Bukkit-API Minecraft server, the host of the plug-in and no more: it loads a
// plug-in jar (or class folder) by its plugin.yml, runs the scheduler, and turns console lines into
// commands, Java players joining and, through a Geyser-Spigot stand-in (off with --no-geyser),
// Bedrock players connecting. No game is played.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.event.bedrock.SessionLoadResourcePacksEvent;
import org.geysermc.geyser.api.pack.ResourcePack;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, AutoCloseable {
  private final PluginManager pluginManager = new PluginManager();
  /**
   * Players are only ever added to this map: nothing here removes one, whereas a Bukkit server
   * drops a player from its online players when that player leaves.
   */
  private final Map<String, Player> players = new ConcurrentHashMap<>();
  private final Map<String, PluginCommand> commands = new HashMap<>();
  private final Path folder;
  private final PrintStream out;
  private final BukkitScheduler scheduler;
  private final CommandSender console;
  private JavaPlugin plugin;

  /** The plug-in's data folder is plugins/NAME under folder; a tick lasts tickMillis (50 in play). */
  public StandInServer(Path folder, PrintStream out, boolean geyser, long tickMillis) {
    this.folder = folder;
    this.out = out;
    this.scheduler = new BukkitScheduler(tickMillis);
    this.console = new CommandSender() {
      @Override
      public void sendMessage(String message) {
        out.println(message.replaceAll("§.", ""));
      }

      @Override
      public boolean hasPermission(String permission) {
        return true;
      }
    };
    Bukkit.setServer(this);
    if (geyser) {
      pluginManager.addPlugin(() -> "Geyser-Spigot");
    }
  }

  /** Usage: java -jar standin-server.jar [--no-geyser] PLUGIN.jar, from the server's folder. */
  public static void main(String[] args) throws Exception {
    try (StandInServer server =
        new StandInServer(Path.of(""), System.out, !args[0].equals("--no-geyser"), 50)) {
      server.load(Path.of(args[args.length - 1]));
      BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = input.readLine()) != null && !line.strip().equals("stop"); ) {
        server.console(line);
      }
    }
    System.exit(0);
  }

  @SuppressWarnings("unchecked")
  public void load(Path jar) throws Exception {
    URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
    Map<String, Object> description;
    try (InputStream pluginYml = loader.findResource("plugin.yml").openStream()) {
      description = new Yaml().load(pluginYml);
    }
    // Only name, main and commands are read from plugin.yml here, whereas a Bukkit server also
    // reads fields such as version and depend and refuses a description that has no version.
    String name = (String) description.get("name");
    ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
        .keySet()
        .forEach(command -> commands.put(command, new PluginCommand()));
    plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
    Logger logger = Logger.getAnonymousLogger();
    logger.setUseParentHandlers(false);
    logger.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
      }

      @Override
      public void flush() {}

      @Override
      public void close() {}
    });
    plugin.init(this, name, folder.resolve("plugins").resolve(name).toFile(), logger, commands);
    pluginManager.addPlugin(plugin);
    scheduler.runAndWait(plugin::onEnable);
    out.println("Done. Type: join NAME, bedrock NAME, as NAME <command>, tab <command>, <command>, stop");
  }

  /** Runs one console line on the main thread and waits for it. */
  public void console(String line) throws Exception {
    String[] words = line.strip().split(" ", 2);
    String rest = words.length > 1 ? words[1] : "";
    scheduler.runAndWait(() -> {
      switch (words[0]) {
        case "join" -> {
          Player player = new Player(rest, out);
          players.put(rest, player);
          out.println(rest + " joined the game");
          pluginManager.callEvent(new PlayerJoinEvent(player));
        }
        case "bedrock" -> {
          if (pluginManager.getPlugin("Geyser-Spigot") == null) {
            out.println("Geyser-Spigot is not loaded; no Bedrock player can connect.");
            return;
          }
          SessionLoadResourcePacksEvent event = new SessionLoadResourcePacksEvent();
          GeyserApi.api().eventBus().fire(event);
          List<?> packs = event.packs().stream().map(ResourcePack::codec).toList();
          out.println(rest + " (Bedrock) connected and was given " + (packs.isEmpty() ? "no pack" : packs));
        }
        case "as" -> {
          String[] nameAndCommand = rest.split(" ", 2);
          // A name that has not joined gets a fresh Player that is not put into the online
          // players, so a command can run as someone a Bukkit server would not have online.
          Player player = players.getOrDefault(nameAndCommand[0], new Player(nameAndCommand[0], out));
          dispatch(player, nameAndCommand.length > 1 ? nameAndCommand[1] : "", false);
        }
        case "tab" -> dispatch(console, rest, true);
        default -> dispatch(console, line.strip(), false);
      }
    });
  }

  private void dispatch(CommandSender sender, String line, boolean tab) {
    String[] words = line.split(" ", -1);
    PluginCommand command = commands.get(words[0]);
    String[] args = Arrays.copyOfRange(words, 1, words.length);
    if (command == null) {
      // Only the commands listed in the plug-in's plugin.yml are known here; Bukkit's own
      // commands, such as help or plugins, are not, so they end up at this message.
      out.println("Unknown command: " + words[0]);
    } else if (tab) {
      out.println("Completions: " + command.tabComplete(sender, words[0], args));
    } else {
      command.execute(sender, words[0], args);
    }
  }

  @Override
  public void close() throws Exception {
    if (plugin != null) {
      scheduler.runAndWait(plugin::onDisable);
    }
    scheduler.shutdown();
    out.println("Server stopped.");
  }

  @Override
  public PluginManager getPluginManager() {
    return pluginManager;
  }

  @Override
  public BukkitScheduler getScheduler() {
    return scheduler;
  }

  @Override
  public Collection<? extends Player> getOnlinePlayers() {
    return players.values();
  }
}
