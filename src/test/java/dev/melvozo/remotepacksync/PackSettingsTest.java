/*
 * Checks how PackSettings.from and BedrockPackSettings.from turn FileConfiguration text into
 * settings. Blank values give an empty Optional, which turns delivery off. Valid values give
 * settings with the interval converted to ticks. Bad URLs, sources or intervals throw
 * IllegalArgumentException.
 */
package dev.melvozo.remotepacksync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

class PackSettingsTest {
  /**
   * The data folder against which BedrockPackSettings resolves a local pack name.
   */
  private static final Path DATA = Path.of("plugins", "RemotePackSync");

  @Test
  void blankSettingsTurnDeliveryOff() {
    // A single space, an empty string and a key with no value all count as blank.
    assertTrue(PackSettings.from(new FileConfiguration("resourcePackUrl: ' '\nsha1Url:")).isEmpty());
    assertTrue(BedrockPackSettings.from(new FileConfiguration("bedrockResourcePack: ''"), DATA).isEmpty());
  }

  @Test
  void javaSettingsNeedTwoHttpUrlsAndThirtySeconds() {
    PackSettings settings =
        PackSettings.from(
                new FileConfiguration(
                    "resourcePackUrl: HTTPS://example.test/p.zip\nsha1Url: http://example.test/p.sha1\nrefreshInterval: 30"))
            .orElseThrow();
    // 30 seconds become 600 ticks, 20 per second; the upper-case HTTPS scheme is accepted.
    assertEquals(600, settings.refreshIntervalTicks());
    // Rejected in turn: sha1Url missing, an ftp scheme, a URL with no host after "http:/", and an
    // interval of 29 seconds.
    for (String config :
        List.of(
            "resourcePackUrl: http://example.test/p.zip",
            "resourcePackUrl: ftp://example.test/p.zip\nsha1Url: http://example.test/p.sha1",
            "resourcePackUrl: http:/p.zip\nsha1Url: http://example.test/p.sha1",
            "resourcePackUrl: http://example.test/p.zip\nsha1Url: http://example.test/p.sha1\nrefreshInterval: 29")) {
      assertThrows(IllegalArgumentException.class, () -> PackSettings.from(new FileConfiguration(config)), config);
    }
  }

  @Test
  void bedrockSettingsTakeOnePackFileUnderTheDataFolderOrOneHttpUrl() {
    BedrockPackSettings local =
        BedrockPackSettings.from(
                new FileConfiguration("bedrockResourcePack: packs/../Pack.MCPACK\nrefreshInterval: 60"), DATA)
            .orElseThrow();
    // "packs/../Pack.MCPACK" is normalized to a file directly under DATA, and the upper-case
    // extension is accepted.
    assertEquals(DATA.resolve("Pack.MCPACK"), local.sourceFile());
    // 60 seconds at 20 ticks a second give 1200 ticks.
    assertEquals(1200, local.refreshIntervalTicks());
    assertTrue(
        BedrockPackSettings.from(new FileConfiguration("bedrockResourcePackUrl: https://example.test/p.zip"), DATA)
            .orElseThrow()
            .isRemote());
    // Rejected in turn: both sources set at once, a .rar file, a URL with no scheme, and a
    // 10-second interval.
    for (String config :
        List.of(
            "bedrockResourcePackUrl: https://example.test/p.zip\nbedrockResourcePack: p.zip",
            "bedrockResourcePack: p.rar",
            "bedrockResourcePackUrl: example.test/p.zip",
            "bedrockResourcePack: p.zip\nrefreshInterval: 10")) {
      assertThrows(
          IllegalArgumentException.class, () -> BedrockPackSettings.from(new FileConfiguration(config), DATA), config);
    }
  }
}
