// Stand-in for the Geyser API's event bus: keeps subscriptions by owner and delivers each event
// that the stand-in server fires to the subscriptions for its class.
package org.geysermc.geyser.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus {
  private record Subscription(EventRegistrar owner, Class<?> eventClass, Consumer<Object> consumer) {}

  private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

  public <T> void subscribe(EventRegistrar owner, Class<T> eventClass, Consumer<? super T> consumer) {
    subscriptions.add(new Subscription(owner, eventClass, event -> consumer.accept(eventClass.cast(event))));
  }

  public void unregisterAll(EventRegistrar owner) {
    subscriptions.removeIf(subscription -> subscription.owner() == owner);
  }

  public void fire(Object event) {
    for (Subscription subscription : subscriptions) {
      if (subscription.eventClass().isInstance(event)) {
        subscription.consumer().accept(event);
      }
    }
  }
}
