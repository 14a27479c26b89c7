// Stand-in for the Bukkit API's Server: what the stand-in server (standin.StandInServer) offers.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
  PluginManager getPluginManager();

  BukkitScheduler getScheduler();

  Collection<? extends Player> getOnlinePlayers();
}
