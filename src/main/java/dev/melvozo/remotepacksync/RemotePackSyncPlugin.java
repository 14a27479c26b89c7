/*
 * Plugin entry point that connects Java-edition delivery through ResourcePackManager and Bedrock
 * delivery through BedrockPackManager to the config and to player joins. onEnable creates the Java
 * manager, registers the join event and the remotepacksync command, then runs
 * reloadPackConfiguration, which the reload subcommand also calls. Each reload rereads the config
 * and reconfigures the two managers independently, so an error in one section disables only that
 * side.
 */
package dev.melvozo.remotepacksync;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps a remote Minecraft resource-pack SHA-1 cached and sends the pack to each player
 * shortly after join.
 */
public final class RemotePackSyncPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
  private ResourcePackManager resourcePackManager;
  private BedrockPackManager bedrockPackManager;

  @Override
  public void onEnable() {
    saveDefaultConfig();
    // Adds the Bedrock keys as blank defaults and writes them back, so existing config files gain
    // them.
    getConfig().addDefault("bedrockResourcePackUrl", "");
    getConfig().addDefault("bedrockResourcePack", "");
    getConfig().options().copyDefaults(true);
    saveConfig();
    // Must exist before events and commands are registered, since both the join handler and reload
    // use it.
    resourcePackManager = new ResourcePackManager(this);
    getServer().getPluginManager().registerEvents(this, this);
    PluginCommand command = getCommand("remotepacksync");
    if (command != null) {
      command.setExecutor(this);
      command.setTabCompleter(this);
    }
    reloadPackConfiguration();
  }

  @Override
  public void onDisable() {
    // The null checks cover a failed enable and a Bedrock manager that was never created.
    if (resourcePackManager != null) {
      resourcePackManager.stop();
    }
    if (bedrockPackManager != null) {
      bedrockPackManager.stop();
    }
  }

  @EventHandler
  public void onPlayerJoin(PlayerJoinEvent event) {
    // Sends one tick after the join event rather than inside it; sendTo does nothing until a SHA-1
    // has been fetched.
    getServer().getScheduler().runTaskLater(this, () -> resourcePackManager.sendTo(event.getPlayer()), 1L);
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Only the single argument reload, in any letter case, runs; any other input, including no
    // arguments, prints the usage line and still returns true.
    if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
      if (!sender.hasPermission("remotepacksync.reload")) {
        sender.sendMessage("§cYou do not have permission to reload RemotePackSync.");
        return true;
      }

      reloadPackConfiguration();
      sender.sendMessage("§aRemotePackSync configuration reloaded.");
      return true;
    }

    sender.sendMessage("§eUsage: /" + label + " reload");
    return true;
  }

  @Override
  public List<String> onTabComplete(
      CommandSender sender, Command command, String alias, String[] args) {
    if (args.length == 1 && "reload".startsWith(args[0].toLowerCase())) {
      return List.of("reload");
    }
    return Collections.emptyList();
  }

  /**
   * A settings error reconfigures that manager with no settings, which clears any previously
   * working pack instead of keeping it.
   */
  private void reloadPackConfiguration() {
    reloadConfig();
    try {
      resourcePackManager.configure(PackSettings.from(getConfig()));
    } catch (IllegalArgumentException exception) {
      resourcePackManager.configure(Optional.empty());
      getLogger().severe("Invalid Java resource-pack config: " + exception.getMessage());
    }

    try {
      configureBedrockPack(BedrockPackSettings.from(getConfig(), getDataFolder().toPath()));
    } catch (IllegalArgumentException exception) {
      // If the Bedrock manager was never created there is nothing to clear, and only the error is
      // logged.
      if (bedrockPackManager != null) {
        bedrockPackManager.configure(null);
      }
      getLogger().severe("Invalid Bedrock resource-pack config: " + exception.getMessage());
    }
  }

  /**
   * Empty settings or a missing Geyser-Spigot plugin both disable an existing manager; the manager
   * is built only when settings and Geyser are both present, and is reused on later reloads.
   */
  private void configureBedrockPack(Optional<BedrockPackSettings> settings) {
    if (settings.isEmpty()) {
      if (bedrockPackManager != null) {
        bedrockPackManager.configure(null);
      } else {
        getLogger().info("Bedrock resource-pack delivery is disabled: bedrockResourcePack is blank.");
      }
      return;
    }

    if (getServer().getPluginManager().getPlugin("Geyser-Spigot") == null) {
      if (bedrockPackManager != null) {
        bedrockPackManager.configure(null);
      }
      getLogger()
          .warning(
              "bedrockResourcePack is configured, but Geyser-Spigot is not installed; Bedrock delivery is disabled.");
      return;
    }

    if (bedrockPackManager == null) {
      bedrockPackManager = new BedrockPackManager(this);
    }
    bedrockPackManager.configure(settings.get());
  }
}
