// Stand-in for the Bukkit API's Command.
package org.bukkit.command;

public abstract class Command {}
