// Stand-in for the Geyser API's ResourcePack.
package org.geysermc.geyser.api.pack;

public record ResourcePack(PackCodec codec) {
  public static ResourcePack create(PackCodec codec) {
    return new ResourcePack(codec);
  }
}
