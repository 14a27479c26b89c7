// Stand-in for the Geyser API's EventRegistrar: the owner of event subscriptions.
package org.geysermc.geyser.api.event;

public interface EventRegistrar {}
