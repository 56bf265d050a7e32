// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info) {}

    private final Map<String, JavaPlugin> enabled = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public JavaPlugin getPlugin(String name) { return enabled.get(name); }

    public void enablePlugin(JavaPlugin plugin) {
        enabled.put(plugin.getName(), plugin);
        plugin.onEnable();
    }

    /**
     * Handlers stay registered here; Bukkit drops the plug-in's listeners when disabling it.
     */
    public void disablePlugin(JavaPlugin plugin) {
        if (enabled.remove(plugin.getName()) != null) plugin.onDisable();
    }

    /**
     * The plugin argument is ignored and only public methods are scanned; Bukkit also picks up
     * non-public handlers and ties them to the plug-in.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, info));
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    // A handler gets only events of its parameter's exact class, in priority order.
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (handler.method().getParameterTypes()[0] != event.getClass()
                    || handler.info().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException error) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), error.getCause());
            }
        }
    }
}
