// Stand-in for the Geyser API's entry point: one instance, with its event bus.
package org.geysermc.geyser.api;

import org.geysermc.geyser.api.event.EventBus;

public final class GeyserApi {
  private static final GeyserApi API = new GeyserApi();
  private final EventBus eventBus = new EventBus();

  public static GeyserApi api() {
    return API;
  }

  public EventBus eventBus() {
    return eventBus;
  }
}
