// Stand-in for the Bukkit API's Player: a Java Edition player of the stand-in server. It holds no
// permission, and what it is sent is printed.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HexFormat;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
  private final String name;
  private final PrintStream out;

  public Player(String name, PrintStream out) {
    this.name = name;
    this.out = out;
  }

  public void setResourcePack(String url, byte[] hash) {
    out.println(name + " was sent resource pack " + url + " with SHA-1 " + HexFormat.of().formatHex(hash));
  }

  @Override
  public void sendMessage(String message) {
    out.println("[to " + name + "] " + message.replaceAll("§.", ""));
  }

  @Override
  public boolean hasPermission(String permission) {
    return false;
  }
}
