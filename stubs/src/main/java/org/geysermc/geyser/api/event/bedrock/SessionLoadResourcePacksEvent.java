// Stand-in for the Geyser API's event of a Bedrock session loading its resource packs; it keeps
// the packs registered on it.
package org.geysermc.geyser.api.event.bedrock;

import java.util.ArrayList;
import java.util.List;

import org.geysermc.geyser.api.pack.ResourcePack;

public final class SessionLoadResourcePacksEvent {
  private final List<ResourcePack> packs = new ArrayList<>();

  public boolean register(ResourcePack pack) {
    return packs.add(pack);
  }

  public List<ResourcePack> packs() {
    return packs;
  }
}
