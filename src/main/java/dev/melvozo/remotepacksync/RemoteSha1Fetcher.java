package dev.melvozo.remotepacksync;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Downloads the resource pack's SHA-1 from the configured URL. */
public final class RemoteSha1Fetcher {
  /** Redirects are followed, as for the Bedrock pack check. */
  private static final HttpClient HTTP_CLIENT =
      HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
  /**
   * 40 hex digits in any case, alone or followed on the same line by a file name, as sha1sum
   * prints it.
   */
  private static final Pattern SHA1_BODY = Pattern.compile("([0-9a-fA-F]{40})(?:[ \\t]+.+)?");

  /** Returns the 20 bytes of the SHA-1; surrounding whitespace in the body is ignored. */
  public byte[] fetch(URI sha1Url) throws IOException, InterruptedException {
    HttpResponse<String> response =
        HTTP_CLIENT.send(
            HttpRequest.newBuilder(sha1Url).GET().build(), HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() < 200 || response.statusCode() >= 300) {
      throw new IOException("SHA-1 URL returned HTTP " + response.statusCode() + '.');
    }

    Matcher matcher = SHA1_BODY.matcher(response.body().strip());
    if (!matcher.matches()) {
      throw new IOException("SHA-1 URL did not return a 40-digit hexadecimal SHA-1.");
    }
    return HexFormat.of().parseHex(matcher.group(1));
  }
}
