// Stand-in for the Bukkit API's PluginCommand: a command of plugin.yml, run by the stand-in server.
package org.bukkit.command;

import java.util.List;

public final class PluginCommand extends Command {
  private CommandExecutor executor;
  private TabCompleter tabCompleter;

  public void setExecutor(CommandExecutor executor) {
    this.executor = executor;
  }

  public void setTabCompleter(TabCompleter tabCompleter) {
    this.tabCompleter = tabCompleter;
  }

  public void execute(CommandSender sender, String label, String[] args) {
    if (executor != null) {
      executor.onCommand(sender, this, label, args);
    }
  }

  public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
    return tabCompleter == null ? List.of() : tabCompleter.onTabComplete(sender, this, alias, args);
  }
}
