/*
 * Turns the Java-edition pack keys into a record of two parsed HTTP(S) URIs and a refresh interval
 * in ticks. from returns empty when both URLs are blank, and throws IllegalArgumentException when
 * only one URL is set, when the interval is under 30 seconds, or when either URL fails
 * parseHttpUrl.
 */
package dev.melvozo.remotepacksync;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.bukkit.configuration.file.FileConfiguration;

/** Validated pack settings supplied by the server owner. */
public record PackSettings(URI resourcePackUrl, URI sha1Url, long refreshIntervalTicks) {
  private static final long MINIMUM_REFRESH_SECONDS = 30;

  public static Optional<PackSettings> from(FileConfiguration config)
      throws IllegalArgumentException {
    String resourcePackUrl = config.getString("resourcePackUrl", "").trim();
    String sha1Url = config.getString("sha1Url", "").trim();
    if (resourcePackUrl.isEmpty() && sha1Url.isEmpty()) {
      return Optional.empty();
    }
    if (resourcePackUrl.isEmpty() || sha1Url.isEmpty()) {
      throw new IllegalArgumentException(
          "resourcePackUrl and sha1Url must both be configured, or both left blank.");
    }

    // The interval is checked before the URLs are parsed, so a config with both kinds of error
    // reports the interval.
    long refreshSeconds = config.getLong("refreshInterval", 300L);
    if (refreshSeconds < MINIMUM_REFRESH_SECONDS) {
      throw new IllegalArgumentException("refreshInterval must be at least 30 seconds.");
    }

    return Optional.of(
        new PackSettings(
            parseHttpUrl("resourcePackUrl", resourcePackUrl),
            parseHttpUrl("sha1Url", sha1Url),
            Math.multiplyExact(refreshSeconds, 20L)));
  }

  private static URI parseHttpUrl(String key, String value) {
    try {
      URI uri = new URI(value);
      if (!uri.isAbsolute()
          || uri.getHost() == null
          || (!"http".equalsIgnoreCase(uri.getScheme())
              && !"https".equalsIgnoreCase(uri.getScheme()))) {
        throw new IllegalArgumentException(key + " must be an absolute HTTP or HTTPS URL.");
      }
      return uri;
    } catch (URISyntaxException exception) {
      throw new IllegalArgumentException(key + " is not a valid URL.", exception);
    }
  }
}
