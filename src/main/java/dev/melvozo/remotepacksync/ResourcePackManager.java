/*
 * Fetches a SHA-1 from the configured URL off the main thread on a schedule, caches it, and sends
 * players the pack URL with that hash. configure cancels old work, clears the cached hash, swaps
 * the settings and starts a repeating async refreshChecksum. sendTo runs for each joining player
 * and, when the hash changes, for everyone online on the main thread. The threads share the
 * settings and the hash, so refreshes store under the lock configure holds and compare settings by
 * reference.
 */
package dev.melvozo.remotepacksync;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Keeps the remote SHA-1 current and sends it to players as they join. */
public final class ResourcePackManager {
  private final JavaPlugin plugin;
  private final RemoteSha1Fetcher fetcher;
  /**
   * Null until the first successful fetch after each configure; while it is null, sendTo sends
   * nothing.
   */
  private final AtomicReference<byte[]> currentSha1 = new AtomicReference<>();
  private volatile PackSettings settings;
  private BukkitTask refreshTask;

  public ResourcePackManager(JavaPlugin plugin) {
    this.plugin = plugin;
    this.fetcher = new RemoteSha1Fetcher();
  }

  /**
   * The same stop, clear and swap order as the Bedrock manager, under the lock a refresh stores
   * under, so an in-flight refresh discards its result.
   */
  public synchronized void configure(Optional<PackSettings> newSettings) {
    stop();
    currentSha1.set(null);
    settings = newSettings.orElse(null);
    if (settings == null) {
      plugin
          .getLogger()
          .info("Resource-pack delivery is disabled: resourcePackUrl and sha1Url are blank.");
      return;
    }

    refreshTask =
        Bukkit.getScheduler()
            .runTaskTimerAsynchronously(
                plugin, this::refreshChecksum, 0L, settings.refreshIntervalTicks());
    plugin
        .getLogger()
        .info(
            "Remote SHA-1 refresh enabled every "
                + settings.refreshIntervalTicks() / 20
                + " seconds.");
  }

  public void stop() {
    if (refreshTask != null) {
      refreshTask.cancel();
      refreshTask = null;
    }
  }

  public void sendTo(Player player) {
    PackSettings activeSettings = settings;
    byte[] activeSha1 = currentSha1.get();
    if (activeSettings == null || activeSha1 == null) {
      return;
    }

    // Each call passes a fresh copy of the cached array rather than the stored array itself.
    player.setResourcePack(
        activeSettings.resourcePackUrl().toString(), Arrays.copyOf(activeSha1, activeSha1.length));
  }

  private void refreshChecksum() {
    PackSettings activeSettings = settings;
    if (activeSettings == null) {
      return;
    }

    try {
      // A fetch made under settings that configure has since replaced is dropped by the identity
      // check below.
      byte[] downloadedSha1 = fetcher.fetch(activeSettings.sha1Url());
      byte[] previousSha1;
      synchronized (this) {
        if (activeSettings != settings) {
          return;
        }
        previousSha1 = currentSha1.getAndSet(downloadedSha1);
      }
      // Only a changed hash triggers a resend; the first fetch after configure compares against
      // null, so it always sends to everyone online.
      if (Arrays.equals(previousSha1, downloadedSha1)) {
        return;
      }

      // Player calls happen on the main thread, and the settings are checked again because
      // configure may run between scheduling and running.
      Bukkit.getScheduler()
          .runTask(
              plugin,
              () -> {
                if (activeSettings != settings) {
                  return;
                }
                for (Player player : Bukkit.getOnlinePlayers()) {
                  sendTo(player);
                }
                plugin
                    .getLogger()
                    .info(
                        "Resource-pack SHA-1 refreshed; sent the pack to "
                            + Bukkit.getOnlinePlayers().size()
                            + " online player(s).");
              });
    } catch (InterruptedException exception) {
      // Restores the interrupt flag so the scheduler thread still sees the interruption.
      Thread.currentThread().interrupt();
    } catch (Exception exception) {
      // Only the message is logged, not the stack trace, and the previous hash stays cached.
      plugin
          .getLogger()
          .log(
              Level.WARNING,
              "Could not refresh remote resource-pack SHA-1: " + exception.getMessage());
    }
  }
}
