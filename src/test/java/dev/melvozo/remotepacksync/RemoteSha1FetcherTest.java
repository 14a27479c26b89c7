/*
 * Runs RemoteSha1Fetcher against a Loopback server that serves each body as text/plain. It checks
 * that a bare hash and sha1sum-style output both decode to the same 20 bytes, and that a failed
 * status or any other body throws IOException.
 */
package dev.melvozo.remotepacksync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.util.HexFormat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RemoteSha1FetcherTest {
  /**
   * Mixed letter case checks that both cases of hex digits parse.
   */
  private static final String HASH = "0123456789abcdefABCDEF0123456789abcdef01";
  private final Loopback loopback;
  private final RemoteSha1Fetcher fetcher = new RemoteSha1Fetcher();

  RemoteSha1FetcherTest() throws IOException {
    loopback = new Loopback();
  }

  @AfterEach
  void close() {
    loopback.close();
  }

  private byte[] fetch(String body) throws Exception {
    // Each body gets its own path from its hashCode, because one server cannot hold two contexts
    // at the same path; two bodies with equal hash codes in one test would collide.
    return fetcher.fetch(URI.create(loopback.serve("/" + body.hashCode(), "text/plain", () -> body)));
  }

  @Test
  void acceptsABareHashOrSha1sumOutput() throws Exception {
    byte[] expected = HexFormat.of().parseHex(HASH);
    assertArrayEquals(expected, fetch("\n " + HASH + " \n"));
    // The asterisk before the name is sha1sum's binary-mode marker.
    assertArrayEquals(expected, fetch(HASH + " *pack.zip\n"));
  }

  @Test
  void rejectsAFailedResponseOrAnyOtherBody() {
    assertThrows(IOException.class, () -> fetcher.fetch(URI.create(loopback.serve("/missing", "text/plain", () -> null))));
    assertThrows(IOException.class, () -> fetch(HASH + "0"));
    assertThrows(IOException.class, () -> fetch(HASH.replace('a', 'g')));
    // Rejected in turn: a 404, 41 digits, a non-hex "g", and a file name on the next line instead
    // of after spaces.
    assertThrows(IOException.class, () -> fetch(HASH + "\npack.zip"));
  }
}
