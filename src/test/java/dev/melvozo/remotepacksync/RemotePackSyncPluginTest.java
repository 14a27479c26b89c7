/*
 * Runs the compiled plug-in end to end inside a StandInServer whose console output is captured,
 * with a Loopback server answering the SHA-1 and Bedrock pack URLs. Each test writes config.yml,
 * or leaves it absent, and starts the server. It then drives the server with console lines such as
 * join, bedrock, as and tab, and waits for expected log lines, because refreshes and HEAD checks
 * finish on other threads. Bedrock connections are also imitated by firing
 * SessionLoadResourcePacksEvent on the Geyser bus and counting the packs that handlers add.
 */
package dev.melvozo.remotepacksync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.event.bedrock.SessionLoadResourcePacksEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** The jobs, through the plug-in as the stand-in server loads it, at 10 ms a tick. */
class RemotePackSyncPluginTest {
  /**
   * Forty hex digits each, so the fetcher accepts them, and a switch from A to B shows in the
   * sent-pack lines.
   */
  private static final String HASH_A = "a".repeat(40);
  private static final String HASH_B = "b".repeat(40);
  /**
   * The header uuid "old" is the entry that the managed Bedrock pack must replace; the local
   * Bedrock test builds its expected manifest from this text.
   */
  private static final String MANIFEST = "{\"header\":{\"name\":\"p\",\"uuid\":\"old\"},\"modules\":[]}";

  @TempDir Path folder;
  private final ByteArrayOutputStream output = new ByteArrayOutputStream();
  /**
   * JUnit makes a new instance for each test, so every test gets its own loopback server, which
   * stop closes.
   */
  private final Loopback loopback;
  private StandInServer server;

  RemotePackSyncPluginTest() throws IOException {
    loopback = new Loopback();
  }

  /**
   * The field is null when a test has already closed the server and cleared it, as the unsubscribe
   * test does.
   */
  @AfterEach
  void stop() throws Exception {
    if (server != null) {
      server.close();
    }
    loopback.close();
  }

  private Path config() {
    return folder.resolve("plugins/RemotePackSync/config.yml");
  }

  /**
   * A null config leaves the file absent, so the plug-in writes its defaults. The print stream
   * flushes on each line, so await sees output at once. The plug-in is loaded from target/classes,
   * which must hold the compiled main code.
   */
  private void start(boolean geyser, String config) throws Exception {
    if (config != null) {
      Files.createDirectories(config().getParent());
      Files.writeString(config(), config);
    }
    server = new StandInServer(folder, new PrintStream(output, true, StandardCharsets.UTF_8), geyser, 10);
    server.load(Path.of("target/classes"));
  }

  private void reload(String config) throws Exception {
    Files.writeString(config(), config);
    server.console("remotepacksync reload");
  }

  private String output() {
    return output.toString(StandardCharsets.UTF_8);
  }

  /**
   * Polls up to 500 times at 20 ms, about 10 seconds. Text found anywhere in the output counts,
   * including in lines from earlier steps.
   */
  private void await(String text) throws InterruptedException {
    for (int wait = 0; wait < 500 && !output().contains(text); wait++) {
      Thread.sleep(20);
    }
    assertTrue(output().contains(text), () -> "No \"" + text + "\" in:\n" + output());
  }

  /**
   * The pack URL only appears in the sent-pack lines and is never served here; only sha1Url has to
   * answer.
   */
  private static String javaConfig(String sha1Url, int refreshInterval) {
    return "resourcePackUrl: http://127.0.0.1/pack.zip\nsha1Url: " + sha1Url + "\nrefreshInterval: " + refreshInterval;
  }

  /**
   * Closing the zip stream writes the archive's central directory, so the file is complete once
   * this returns; an existing file is overwritten.
   */
  private static void writeZip(Path file, Map<String, String> entries) throws IOException {
    try (OutputStream fileOutput = Files.newOutputStream(file);
        ZipOutputStream zip = new ZipOutputStream(fileOutput)) {
      for (Map.Entry<String, String> entry : entries.entrySet()) {
        zip.putNextEntry(new ZipEntry(entry.getKey()));
        zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  /**
   * Fires the event on GeyserApi's bus, as a connection would, and returns it so the test can
   * count the packs that handlers added.
   */
  private static SessionLoadResourcePacksEvent connectBedrockSession() {
    SessionLoadResourcePacksEvent event = new SessionLoadResourcePacksEvent();
    GeyserApi.api().eventBus().fire(event);
    return event;
  }

  @Test
  void startWritesTheDefaultsAndGivesAnOlderConfigTheBedrockKeys() throws Exception {
    start(true, null);
    await("INFO: Resource-pack delivery is disabled");
    await("INFO: Bedrock resource-pack delivery is disabled");
    assertTrue(Files.readString(config()).contains("refreshInterval: 300\n"));
    server.close();
    // An older config without the Bedrock keys must keep its own lines and comment, with only the
    // two missing keys appended, empty, at the end.
    start(true, "# kept\nresourcePackUrl: ''\nsha1Url: ''\nrefreshInterval: 300\n");
    assertEquals(
        "# kept\nresourcePackUrl: ''\nsha1Url: ''\nrefreshInterval: 300\nbedrockResourcePackUrl: ''\nbedrockResourcePack: ''\n",
        Files.readString(config()));
  }

  @Test
  void javaPackIsSentAfterJoinOnlyOnceItsSha1IsKnown() throws Exception {
    // The reference starts as null, so Loopback answers 404 and the first refresh fails with the
    // warning below.
    AtomicReference<String> sha1 = new AtomicReference<>();
    String sha1Url = loopback.serve("/pack.sha1", "text/plain", sha1::get);
    start(true, javaConfig(sha1Url, 300));
    await("WARNING: Could not refresh remote resource-pack SHA-1: SHA-1 URL returned HTTP 404.");
    server.console("join alex");
    // 200 ms is 20 ticks; alex must get nothing while no SHA-1 is known.
    Thread.sleep(200);
    assertFalse(output().contains("was sent"), output());

    // Two spaces and a file name, as sha1sum prints them. After the reload, alex, who is already
    // online, gets the pack, and bob then gets it on joining.
    sha1.set(HASH_A + "  pack.zip\n");
    server.console("remotepacksync reload");
    await("alex was sent resource pack http://127.0.0.1/pack.zip with SHA-1 " + HASH_A);
    server.console("join bob");
    await("bob was sent resource pack http://127.0.0.1/pack.zip with SHA-1 " + HASH_A);
  }

  @Test
  void changedSha1IsSentToOnlinePlayersAtTheNextRefresh() throws Exception {
    AtomicReference<String> sha1 = new AtomicReference<>(HASH_A);
    // A 30-second interval is 600 ticks, or 6 seconds at 10 ms a tick, which fits inside await's
    // 10-second limit for the refresh that picks up HASH_B.
    start(true, javaConfig(loopback.serve("/pack.sha1", "text/plain", sha1::get), 30));
    server.console("join alex");
    await("alex was sent resource pack http://127.0.0.1/pack.zip with SHA-1 " + HASH_A);
    sha1.set(HASH_B);
    await("alex was sent resource pack http://127.0.0.1/pack.zip with SHA-1 " + HASH_B);
    await("INFO: Resource-pack SHA-1 refreshed; sent the pack to 1 online player(s).");
  }

  @Test
  void invalidJavaConfigTurnsJavaDeliveryOffAndLeavesBedrockOn() throws Exception {
    String packUrl = loopback.serve("/bedrock.zip", "application/zip", () -> "zip");
    start(true, javaConfig(loopback.serve("/pack.sha1", "text/plain", () -> HASH_A), 300));
    server.console("join alex");
    await("alex was sent");
    // The new config drops sha1Url, so only the Java side is invalid, and the Bedrock URL must
    // still be checked and registered.
    reload("resourcePackUrl: http://127.0.0.1/pack.zip\nbedrockResourcePackUrl: " + packUrl);
    await("SEVERE: Invalid Java resource-pack config: resourcePackUrl and sha1Url must both be configured");
    await("INFO: Bedrock remote resource-pack URL validated and registered: " + packUrl);
    server.console("join bob");
    server.console("bedrock steve");
    await("steve (Bedrock) connected and was given [URL " + packUrl + "]");
    // bob joined after the reload, so the absence of a pack line for him shows that Java delivery
    // is off.
    assertFalse(output().contains("bob was sent"), output());
  }

  @Test
  void reloadCommandNeedsThePermissionAndReadsTheChangedConfig() throws Exception {
    start(true, null);
    // The as line runs the command as player alex, and a Player here holds no permission.
    server.console("as alex remotepacksync reload");
    await("[to alex] You do not have permission to reload RemotePackSync.");
    server.console("remotepacksync foo");
    await("Usage: /remotepacksync reload");
    reload(javaConfig("http://127.0.0.1/pack.sha1", 60));
    await("INFO: Remote SHA-1 refresh enabled every 60 seconds.");
    // The leading newline makes this text match only at the start of a line.
    await("\nRemotePackSync configuration reloaded.");
  }

  @Test
  void tabCompletionOffersReload() throws Exception {
    start(true, null);
    server.console("tab remotepacksync re");
    server.console("tab remotepacksync x");
    await("Completions: [reload]\nCompletions: []\n");
  }

  @Test
  void localBedrockPackIsRebuiltWhenItsSourceChangesAndHandedToEachConnection() throws Exception {
    Path source = config().resolveSibling("pack.mcpack");
    Files.createDirectories(source.getParent());
    // The manifest sits in sub/ rather than at the archive root, so the first refresh fails and a
    // connection gets no pack.
    writeZip(source, Map.of("sub/manifest.json", MANIFEST));
    start(true, "bedrockResourcePack: pack.mcpack\nrefreshInterval: 30");
    await("WARNING: Could not refresh the Bedrock resource pack: The Bedrock pack must contain manifest.json at the archive root.");
    server.console("bedrock steve");
    await("steve (Bedrock) connected and was given no pack");

    // The rewritten source, now with a root manifest, is picked up at the next 30-second refresh,
    // 3 seconds at 10 ms a tick.
    writeZip(source, Map.of("manifest.json", MANIFEST, "textures/a.txt", "pixels"));
    await("New Geyser connections will receive it.");
    server.console("bedrock alex");
    Path managed = source.resolveSibling("bedrock-managed/RemotePackSync-Bedrock.mcpack");
    await("alex (Bedrock) connected and was given [file " + managed);
    // The expected header uuid comes from the source bytes: nameUUIDFromBytes applied to their
    // SHA-256, so an unchanged source gives the same uuid.
    UUID uuid = UUID.nameUUIDFromBytes(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(source)));
    try (ZipFile pack = new ZipFile(managed.toFile())) {
      assertEquals("pixels", new String(pack.getInputStream(pack.getEntry("textures/a.txt")).readAllBytes()));
      assertEquals(
          MANIFEST.replace("\"uuid\":\"old\"", "\"uuid\": \"" + uuid + "\""),
          new String(pack.getInputStream(pack.getEntry("manifest.json")).readAllBytes()));
    }
  }

  @Test
  void remoteBedrockUrlIsRegisteredOnlyAfterItsHeadCheckPasses() throws Exception {
    // Both paths answer HEAD with status 200 and a length, so only the Content-Type separates the
    // pack from the page.
    String packUrl = loopback.serve("/pack.zip", "application/zip", () -> "zip");
    String pageUrl = loopback.serve("/page.zip", "text/html", () -> "<html>");
    start(true, "bedrockResourcePackUrl: " + packUrl);
    await("INFO: Bedrock remote resource-pack URL validated and registered: " + packUrl);
    server.console("bedrock steve");
    await("steve (Bedrock) connected and was given [URL " + packUrl + "]");

    reload("bedrockResourcePackUrl: " + pageUrl);
    await("WARNING: Could not refresh the Bedrock resource pack: Remote Bedrock pack must return Content-Type: application/zip, but returned text/html.");
    server.console("bedrock alex");
    // After the failed check, the URL that passed before is no longer handed out.
    await("alex (Bedrock) connected and was given no pack");
  }

  @Test
  void bedrockDeliveryNeedsGeyserSpigotAndOneValidSource() throws Exception {
    start(false, "bedrockResourcePackUrl: http://127.0.0.1/pack.zip");
    await("WARNING: bedrockResourcePack is configured, but Geyser-Spigot is not installed; Bedrock delivery is disabled.");
    // Without Geyser-Spigot, a session event fired on the bus gets no pack.
    assertTrue(connectBedrockSession().packs().isEmpty());
    server.close();

    start(true, "bedrockResourcePackUrl: http://127.0.0.1/pack.zip\nbedrockResourcePack: pack.zip");
    await("SEVERE: Invalid Bedrock resource-pack config: Configure only one of bedrockResourcePackUrl or bedrockResourcePack.");
  }

  @Test
  void stopUnsubscribesTheBedrockHandler() throws Exception {
    start(true, "bedrockResourcePackUrl: " + loopback.serve("/pack.zip", "application/zip", () -> "zip"));
    await("validated and registered");
    // One pack while the plug-in runs and none after close, so the handler was removed. Clearing
    // server keeps stop from closing it twice.
    assertEquals(1, connectBedrockSession().packs().size());
    server.close();
    server = null;
    assertTrue(connectBedrockSession().packs().isEmpty());
  }
}
