package dev.melvozo.remotepacksync;

import org.geysermc.geyser.api.event.EventRegistrar;

/** Stable owner used to subscribe and unsubscribe this plugin's Geyser listener. */
public final class GeyserEventRegistrar implements EventRegistrar {}
