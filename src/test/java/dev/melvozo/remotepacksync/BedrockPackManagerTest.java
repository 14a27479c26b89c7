/*
 * Tests two static helpers of BedrockPackManager on fixed strings. replaceHeaderUuid must rewrite
 * only the uuid of the manifest's top-level header object. validateRemotePackHeaders takes the
 * Content-Type and Content-Length header values and must accept only a zip type with a positive
 * numeric length.
 */
package dev.melvozo.remotepacksync;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class BedrockPackManagerTest {
  private static final UUID NEW_UUID = UUID.fromString("00000000-0000-0000-0000-000000000001");

  @Test
  void replacesOnlyTheHeaderUuid() throws IOException {
    // Decoys for the header match: a module uuid before the header, a "}" inside the string "a}b",
    // a nested object inside the header, and a uuid after the header.
    String manifest =
        "{\"modules\":[{\"uuid\":\"m\"}],\"header\" : {\"name\":\"a}b\",\"meta\":{\"x\":{}},"
            + "\"uuid\":\"old\"},\"uuid\":\"outside\"}";
    // The expected uuid entry has a space after the colon, which the old entry lacked, and every
    // other character stays as it was.
    assertEquals(
        manifest.replace("\"uuid\":\"old\"", "\"uuid\": \"" + NEW_UUID + "\""),
        BedrockPackManager.replaceHeaderUuid(manifest, NEW_UUID));
  }

  @Test
  void rejectsAManifestWithoutAClosedHeaderHoldingAUuid() {
    for (String manifest :
        List.of(
            "{\"uuid\":\"a\"}",
            "{\"header\":{\"name\":\"a\"},\"uuid\":\"b\"}",
            "{\"header\":{\"uuid\":\"a\",\"name\":\"}")) {
      // In turn: no header at all, a header without a uuid, and a header whose only closing brace
      // falls inside an unterminated string.
      assertThrows(IOException.class, () -> BedrockPackManager.replaceHeaderUuid(manifest, NEW_UUID), manifest);
    }
  }

  @Test
  void remotePackNeedsAZipContentTypeAndAPositiveLength() {
    // The content type matches in any letter case and may carry parameters after a semicolon.
    assertDoesNotThrow(() -> BedrockPackManager.validateRemotePackHeaders("Application/ZIP; x=y", "12"));
    String[][] rejected = {
      {"text/html", "12"}, {null, "12"}, {"application/zip", null}, {"application/zip", "0"}, {"application/zip", "12 bytes"}
    };
    for (String[] headers : rejected) {
      assertThrows(IOException.class, () -> BedrockPackManager.validateRemotePackHeaders(headers[0], headers[1]));
    }
  }
}
