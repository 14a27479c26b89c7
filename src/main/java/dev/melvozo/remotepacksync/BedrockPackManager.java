/*
 * Delivers a Bedrock resource pack to players who connect through Geyser, either by rewriting a
 * local pack archive or by pointing Geyser at a checked remote URL. configure cancels any old
 * work, clears the published pack, swaps in the new settings, subscribes a per-session handler on
 * the Geyser event bus and schedules refreshPack off the main thread: once for a remote URL,
 * repeatedly for a local file. refreshPack builds a ResourcePack and publishes it in currentPack,
 * and registerForSession hands each connecting session whatever is published at that moment. The
 * configuring thread, the async refresh and Geyser's session events all share the settings and the
 * snapshot, so stores happen under the object's lock after an identity check on the settings.
 */
package dev.melvozo.remotepacksync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.event.bedrock.SessionLoadResourcePacksEvent;
import org.geysermc.geyser.api.pack.PackCodec;
import org.geysermc.geyser.api.pack.ResourcePack;

/**
 * Builds a Geyser pack from a local Bedrock pack, or registers a validated
 * remote Bedrock pack URL, for new Geyser connections.
 */
public final class BedrockPackManager {
  /**
   * Cap on the size of manifest.json; 1_048_576 bytes is 1024 × 1024.
   */
  private static final int MAX_MANIFEST_BYTES = 1_048_576;
  /**
   * Shared client for the HEAD checks; Redirect.NORMAL follows redirects except from HTTPS to
   * HTTP.
   */
  private static final HttpClient HTTP_CLIENT =
      HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
  /**
   * Finds the opening brace of a "header" property, taking the first one in the text wherever it
   * is nested.
   */
  private static final Pattern HEADER_PROPERTY = Pattern.compile("\"header\"\\s*:\\s*\\{");
  /**
   * Matches a "uuid" property together with its quoted value, so replaceFirst swaps the whole
   * pair.
   */
  private static final Pattern UUID_PROPERTY =
      Pattern.compile("\"uuid\"\\s*:\\s*\"[^\"]*\"");

  /**
   * sourceSha256 is the hash of the local source archive and is used to skip unchanged rebuilds;
   * it is null for remote packs, so it never equals a computed hash.
   */
  private record Snapshot(byte[] sourceSha256, ResourcePack resourcePack) {}

  private final JavaPlugin plugin;
  /**
   * Published pack read by registerForSession; null means connecting sessions get no pack.
   */
  private final AtomicReference<Snapshot> currentPack = new AtomicReference<>();
  /**
   * Volatile so async refreshes see the latest settings; refreshPack compares by reference, so
   * even an equal new record counts as a change.
   */
  private volatile BedrockPackSettings settings;
  private BukkitTask refreshTask;
  private GeyserEventRegistrar geyserEventRegistrar;
  /**
   * Set only after a successful subscribe and cleared by stop, so configure, which calls stop
   * first, subscribes again on each call.
   */
  private boolean subscribed;

  public BedrockPackManager(JavaPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * Stops the old task and clears the pack before swapping settings, under the lock a refresh
   * stores under. A refresh still running under the old settings then fails its identity check and
   * discards its result.
   */
  public synchronized void configure(BedrockPackSettings newSettings) {
    stop();
    currentPack.set(null);
    settings = newSettings;
    if (newSettings == null) {
      plugin.getLogger()
          .info("Bedrock resource-pack delivery is disabled: bedrockResourcePack is blank.");
      return;
    }

    // Subscribes before any pack exists; the handler registers nothing until refreshPack publishes
    // one.
    subscribeToGeyser();
    if (newSettings.isRemote()) {
      // A remote pack is validated and registered once and is not checked again until configure
      // runs again.
      refreshTask = Bukkit.getScheduler().runTaskAsynchronously(plugin, this::refreshPack);
      plugin
          .getLogger()
          .info("Bedrock remote resource-pack URL configured. Geyser will fetch it for new connections.");
    } else {
      // The first run has delay 0, then repeats every refreshIntervalTicks; dividing by 20 in the
      // log converts ticks to seconds, e.g. 6000 ticks logs 300.
      refreshTask = Bukkit.getScheduler()
          .runTaskTimerAsynchronously(
              plugin, this::refreshPack, 0L, newSettings.refreshIntervalTicks());
      plugin.getLogger()
          .info(
              "Bedrock local resource-pack refresh enabled every "
                  + newSettings.refreshIntervalTicks() / 20
                  + " seconds.");
    }
  }

  /**
   * Cancels the refresh task and removes this plugin's Geyser handler; a failure to unregister is
   * logged only at FINE, and the registrar is dropped either way so a later subscribe starts
   * fresh.
   */
  public void stop() {
    if (refreshTask != null) {
      refreshTask.cancel();
      refreshTask = null;
    }
    if (geyserEventRegistrar != null) {
      try {
        GeyserApi.api().eventBus().unregisterAll(geyserEventRegistrar);
      } catch (RuntimeException | LinkageError exception) {
        plugin
            .getLogger()
            .log(
                Level.FINE,
                "Could not unregister the Geyser Bedrock resource-pack handler.",
                exception);
      } finally {
        geyserEventRegistrar = null;
        subscribed = false;
      }
    }
  }

  /**
   * Registers registerForSession for SessionLoadResourcePacksEvent, with a fresh
   * GeyserEventRegistrar as the owner that stop later unregisters. If Geyser-Spigot is absent or
   * the API call fails, nothing is subscribed, and the pack is not offered until the next
   * configure.
   */
  private void subscribeToGeyser() {
    if (subscribed) {
      return;
    }

    if (Bukkit.getPluginManager().getPlugin("Geyser-Spigot") == null) {
      plugin
          .getLogger()
          .warning(
              "bedrockResourcePack is configured, but Geyser-Spigot is not installed; the Bedrock pack will not be sent until Geyser is available and RemotePackSync is reloaded.");
      return;
    }

    try {
      geyserEventRegistrar = new GeyserEventRegistrar();
      GeyserApi.api()
          .eventBus()
          .subscribe(
              geyserEventRegistrar,
              SessionLoadResourcePacksEvent.class,
              this::registerForSession);
      subscribed = true;
      plugin.getLogger().info("Registered Geyser Bedrock resource-pack session handler.");
    } catch (RuntimeException | LinkageError exception) {
      geyserEventRegistrar = null;
      plugin
          .getLogger()
          .log(
              Level.WARNING,
              "Could not initialize Geyser Bedrock resource-pack support: " + exception.getMessage(),
              exception);
    }
  }

  /**
   * Runs for each connecting Geyser session and reads the snapshot once, so a concurrent refresh
   * cannot swap it mid-call; a registration failure is logged and does not stop the connection.
   */
  private void registerForSession(SessionLoadResourcePacksEvent event) {
    Snapshot snapshot = currentPack.get();
    if (snapshot == null) {
      return;
    }

    try {
      event.register(snapshot.resourcePack());
    } catch (RuntimeException exception) {
      plugin
          .getLogger()
          .log(
              Level.WARNING,
              "Could not register the Bedrock resource pack for a connecting player: "
                  + exception.getMessage(),
              exception);
    }
  }

  /**
   * Runs on a Bukkit async thread and captures settings once so the whole run uses one
   * configuration; any exception is logged, and the previous snapshot stays published.
   */
  private void refreshPack() {
    BedrockPackSettings activeSettings = settings;
    if (activeSettings == null) {
      return;
    }

    try {
      if (activeSettings.isRemote()) {
        // The HEAD check runs before the pack object is created, so a URL that fails it leaves
        // currentPack null.
        validateRemotePackUrl(activeSettings.remoteUrl());
        ResourcePack resourcePack = ResourcePack.create(PackCodec.url(activeSettings.remoteUrl()));
        // The check and the store happen under the same lock that configure holds, so a run begun
        // under old settings cannot publish after configure has cleared the pack.
        synchronized (this) {
          if (activeSettings != settings) {
            return;
          }
          currentPack.set(new Snapshot(null, resourcePack));
        }
        plugin
            .getLogger()
            .info(
                "Bedrock remote resource-pack URL validated and registered: "
                    + activeSettings.remoteUrl());
        return;
      }

      Path source = activeSettings.sourceFile();
      if (!Files.isRegularFile(source)) {
        throw new IOException(
            "Configured Bedrock pack does not exist or is not a regular file: " + source);
      }

      // Hashing the raw source lets an unchanged file skip the rewrite; an edited archive yields a
      // new hash, which differs from previous.sourceSha256() and triggers a rebuild.
      byte[] sourceSha256 = sha256(source);
      Snapshot previous = currentPack.get();
      if (previous != null && Arrays.equals(previous.sourceSha256(), sourceSha256)) {
        return;
      }

      Path managedPack = writeManagedPack(source, sourceSha256);
      // The hash logged below comes from the codec of the rewritten archive, not from the source
      // hash used for change detection.
      ResourcePack resourcePack = ResourcePack.create(PackCodec.path(managedPack));
      synchronized (this) {
        if (activeSettings != settings) {
          return;
        }
        currentPack.set(new Snapshot(sourceSha256, resourcePack));
      }
      plugin
          .getLogger()
          .info(
              "Bedrock resource pack refreshed (SHA-256: "
                  + HexFormat.of().formatHex(resourcePack.codec().sha256())
                  + "). New Geyser connections will receive it.");
    } catch (Exception exception) {
      plugin
          .getLogger()
          .log(
              Level.WARNING,
              "Could not refresh the Bedrock resource pack: " + exception.getMessage(),
              exception);
    }
  }

  /**
   * Sends a HEAD request with Accept: application/zip; any final status outside 200–299, e.g. 404,
   * becomes an IOException before the headers are checked.
   */
  private static void validateRemotePackUrl(String url)
      throws IOException, InterruptedException {
    HttpRequest request =
        HttpRequest.newBuilder(URI.create(url))
            .method("HEAD", HttpRequest.BodyPublishers.noBody())
            .header("Accept", "application/zip")
            .build();
    HttpResponse<Void> response =
        HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.discarding());
    if (response.statusCode() < 200 || response.statusCode() >= 300) {
      throw new IOException("Remote Bedrock pack returned HTTP " + response.statusCode() + '.');
    }

    validateRemotePackHeaders(
        response.headers().firstValue("Content-Type").orElse(null),
        response.headers().firstValue("Content-Length").orElse(null));
  }

  /**
   * Content-Type must start with application/zip in any letter case, so "application/zip;
   * charset=binary" passes and "application/octet-stream" fails. Content-Length must parse as a
   * long above zero; a missing header, "0", "-1" and "abc" all end in the same IOException.
   */
  static void validateRemotePackHeaders(String contentType, String contentLength)
      throws IOException {
    if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/zip")) {
      throw new IOException(
          "Remote Bedrock pack must return Content-Type: application/zip, but returned "
              + (contentType == null ? "no Content-Type header" : contentType)
              + '.');
    }

    try {
      if (contentLength == null || Long.parseLong(contentLength) <= 0) {
        // Thrown on purpose so that the null and non-positive cases share the parse-failure
        // message.
        throw new NumberFormatException();
      }
    } catch (NumberFormatException exception) {
      throw new IOException(
          "Remote Bedrock pack must return a positive, exact Content-Length header.");
    }
  }

  /**
   * Copies every entry of the source archive into a temp file in the bedrock-managed folder,
   * rewriting the header UUID of the root manifest.json, then moves the file over a fixed target
   * name. The extension is kept only when it is .mcpack; any other name becomes .zip.
   */
  private Path writeManagedPack(Path source, byte[] sourceSha256) throws IOException {
    String sourceName = source.getFileName().toString().toLowerCase(Locale.ROOT);
    String extension = sourceName.endsWith(".mcpack") ? ".mcpack" : ".zip";
    Path directory = plugin.getDataFolder().toPath().resolve("bedrock-managed");
    Files.createDirectories(directory);
    Path target = directory.resolve("RemotePackSync-Bedrock" + extension);
    // The temp file sits in the same directory as the target so the final move can be atomic.
    Path temporary = Files.createTempFile(directory, "RemotePackSync-Bedrock-", extension);
    // Name-based UUID derived from the source hash: the same archive always gets the same UUID,
    // and a changed archive gets a different one.
    UUID cacheBustingUuid = UUID.nameUUIDFromBytes(sourceSha256);
    boolean foundManifest = false;

    try (ZipFile input = new ZipFile(source.toFile());
        OutputStream fileOutput = Files.newOutputStream(temporary);
        ZipOutputStream output = new ZipOutputStream(fileOutput)) {
      var entries = input.entries();
      while (entries.hasMoreElements()) {
        var entry = entries.nextElement();
        // Only the name and modification time are copied; other entry metadata, such as the
        // compression method, comes from ZipOutputStream's defaults.
        ZipEntry copiedEntry = new ZipEntry(entry.getName());
        copiedEntry.setTime(entry.getTime());
        output.putNextEntry(copiedEntry);
        if (!entry.isDirectory()) {
          try (InputStream entryInput = input.getInputStream(entry)) {
            // Matches only an entry named exactly manifest.json in any letter case, so a manifest
            // in a subfolder is copied unchanged and does not count.
            if (entry.getName().equalsIgnoreCase("manifest.json")) {
              // Reading one byte beyond the cap separates a manifest of exactly 1_048_576 bytes,
              // which passes, from a larger one.
              byte[] manifest = entryInput.readNBytes(MAX_MANIFEST_BYTES + 1);
              if (manifest.length > MAX_MANIFEST_BYTES) {
                throw new IOException("manifest.json exceeds " + MAX_MANIFEST_BYTES + " bytes");
              }
              output.write(
                  replaceHeaderUuid(
                      new String(manifest, StandardCharsets.UTF_8),
                      cacheBustingUuid)
                      .getBytes(StandardCharsets.UTF_8));
              foundManifest = true;
            } else {
              entryInput.transferTo(output);
            }
          }
        }
        output.closeEntry();
      }
    } catch (Exception exception) {
      Files.deleteIfExists(temporary);
      throw exception;
    }

    if (!foundManifest) {
      Files.deleteIfExists(temporary);
      throw new IOException("The Bedrock pack must contain manifest.json at the archive root.");
    }

    try {
      // REPLACE_EXISTING overwrites the previous managed pack; if the file system cannot move
      // atomically, a plain replacing move is used instead.
      Files.move(
          temporary,
          target,
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException exception) {
      Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
    }
    return target;
  }

  /**
   * Locates the "header" object, cuts out its text from the opening brace to the matching closing
   * brace, replaces the first "uuid" pair inside it and splices it back, leaving the rest of the
   * manifest untouched. For {"header": {"uuid": "a"}, "modules": [{"uuid": "b"}]} only "a" is
   * replaced, because the module UUID lies outside the cut.
   */
  static String replaceHeaderUuid(String manifest, UUID uuid) throws IOException {
    Matcher headerMatcher = HEADER_PROPERTY.matcher(manifest);
    if (!headerMatcher.find()) {
      throw new IOException("manifest.json does not contain a header object.");
    }
    // end() is just past the matched brace, so subtracting one points at the '{' itself.
    int headerStart = headerMatcher.end() - 1;
    int headerEnd = matchingObjectEnd(manifest, headerStart);
    String header = manifest.substring(headerStart, headerEnd + 1);
    Matcher uuidMatcher = UUID_PROPERTY.matcher(header);
    if (!uuidMatcher.find()) {
      throw new IOException("manifest.json header does not contain a UUID.");
    }
    String updatedHeader =
        uuidMatcher.replaceFirst("\"uuid\": \"" + uuid + "\"");
    return manifest.substring(0, headerStart)
        + updatedHeader
        + manifest.substring(headerEnd + 1);
  }

  /**
   * Scans from the '{' at start, counting brace depth and ignoring braces inside strings, and
   * returns the index of the brace that brings the depth back to zero. For {"a":"}","b":{}} the
   * quoted } is skipped, the inner pair goes from depth 2 back to 1, and the final } is returned.
   */
  private static int matchingObjectEnd(String json, int start) throws IOException {
    int depth = 0;
    boolean inString = false;
    boolean escaped = false;
    for (int index = start; index < json.length(); index++) {
      char character = json.charAt(index);
      if (inString) {
        // A backslash escapes exactly the next character, so \" inside a string does not end it.
        if (escaped) {
          escaped = false;
        } else if (character == '\\') {
          escaped = true;
        } else if (character == '"') {
          inString = false;
        }
        continue;
      }
      if (character == '"') {
        inString = true;
      } else if (character == '{') {
        depth++;
      } else if (character == '}' && --depth == 0) {
        return index;
      }
    }
    throw new IOException("manifest.json header object is not closed.");
  }

  /**
   * Streams the file through SHA-256 in 8192-byte chunks, so a large pack is never loaded whole.
   */
  private static byte[] sha256(Path file) throws IOException {
    try (InputStream input = Files.newInputStream(file)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
      return digest.digest();
    } catch (NoSuchAlgorithmException exception) {
      throw new IllegalStateException("SHA-256 is unavailable in this Java runtime.", exception);
    }
  }
}
