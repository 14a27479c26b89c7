// Stand-in for the Geyser API's PackCodec: a pack file on disk, or a URL that clients download.
package org.geysermc.geyser.api.pack;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * One final class that holds either a file or a URL, where Geyser's PackCodec is abstract and its
 * factories return subclasses.
 */
public final class PackCodec {
  private final Path file;
  private final String url;

  private PackCodec(Path file, String url) {
    this.file = file;
    this.url = url;
  }

  public static PackCodec path(Path file) {
    return new PackCodec(file, null);
  }

  public static PackCodec url(String url) {
    return new PackCodec(null, url);
  }

  public byte[] sha256() {
    try (InputStream pack = file != null ? Files.newInputStream(file) : URI.create(url).toURL().openStream()) {
      return MessageDigest.getInstance("SHA-256").digest(pack.readAllBytes());
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    } catch (NoSuchAlgorithmException exception) {
      throw new IllegalStateException(exception);
    }
  }

  @Override
  public String toString() {
    return file != null ? "file " + file + " (SHA-256 " + HexFormat.of().formatHex(sha256()) + ")" : "URL " + url;
  }
}
