// Stand-in for the Bukkit API's PluginManager: the loaded plug-ins by name, and the @EventHandler
// methods of registered listeners, called for the events that the stand-in server fires.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
  private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
  private final List<Consumer<Object>> handlers = new CopyOnWriteArrayList<>();

  public void addPlugin(Plugin plugin) {
    plugins.put(plugin.getName(), plugin);
  }

  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  public void registerEvents(Listener listener, Plugin plugin) {
    // Bukkit also finds a listener's non-public handler methods and honours priorities; here only
    // public ones count, in reflection order.
    for (Method method : listener.getClass().getMethods()) {
      if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
        Class<?> eventClass = method.getParameterTypes()[0];
        handlers.add(event -> {
          if (eventClass.isInstance(event)) {
            try {
              method.invoke(listener, event);
            } catch (ReflectiveOperationException exception) {
              // A failing handler throws here and stops the rest, whereas Bukkit logs the error
              // and goes on.
              throw new IllegalStateException(exception);
            }
          }
        });
      }
    }
  }

  public void callEvent(Object event) {
    handlers.forEach(handler -> handler.accept(event));
  }
}
