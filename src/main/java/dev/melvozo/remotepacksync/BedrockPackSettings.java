/*
 * Reads the Bedrock keys from the plugin config into a record holding either a local archive path
 * or a remote URL, never both, plus a refresh interval in ticks. from returns empty when both keys
 * are blank and throws IllegalArgumentException for any invalid combination or value.
 */
package dev.melvozo.remotepacksync;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.configuration.file.FileConfiguration;

/** Validated Bedrock resource-pack settings supplied from {@code config.yml}. */
public record BedrockPackSettings(Path sourceFile, String remoteUrl, long refreshIntervalTicks) {
  private static final long MINIMUM_REFRESH_SECONDS = 30;

  public static Optional<BedrockPackSettings> from(
      FileConfiguration config, Path dataDirectory) {
    // Missing keys default to "", so blank and absent keys are treated alike.
    String configuredUrl = config.getString("bedrockResourcePackUrl", "").trim();
    String configuredPath = config.getString("bedrockResourcePack", "").trim();
    if (!configuredUrl.isEmpty() && !configuredPath.isEmpty()) {
      throw new IllegalArgumentException(
          "Configure only one of bedrockResourcePackUrl or bedrockResourcePack.");
    }
    if (configuredUrl.isEmpty() && configuredPath.isEmpty()) {
      return Optional.empty();
    }

    Path source = null;
    if (!configuredPath.isEmpty()) {
      // A relative path is resolved against the data directory, e.g. "packs/x.mcpack" becomes
      // <data>/packs/x.mcpack; normalize then folds "." and ".." segments.
      source = Path.of(configuredPath);
      if (!source.isAbsolute()) {
        source = dataDirectory.resolve(source);
      }
      source = source.normalize();

      String fileName = source.getFileName().toString().toLowerCase(Locale.ROOT);
      if (!fileName.endsWith(".mcpack") && !fileName.endsWith(".zip")) {
        throw new IllegalArgumentException("bedrockResourcePack must reference a .mcpack or .zip file.");
      }
    } else if (!configuredUrl.startsWith("https://") && !configuredUrl.startsWith("http://")) {
      throw new IllegalArgumentException(
          "bedrockResourcePackUrl must be an HTTP(S) direct download URL.");
    }

    long refreshSeconds = config.getLong("refreshInterval", 300L);
    if (refreshSeconds < MINIMUM_REFRESH_SECONDS) {
      throw new IllegalArgumentException("refreshInterval must be at least 30 seconds.");
    }

    // Seconds become ticks at 20 per second, e.g. 300 becomes 6000; multiplyExact throws
    // ArithmeticException on overflow.
    return Optional.of(
        new BedrockPackSettings(
            source,
            configuredUrl.isEmpty() ? null : configuredUrl,
            Math.multiplyExact(refreshSeconds, 20L)));
  }

  /**
   * Remote mode is chosen by remoteUrl being non-null, which from guarantees happens exactly when
   * sourceFile is null.
   */
  public boolean isRemote() {
    return remoteUrl != null;
  }
}
