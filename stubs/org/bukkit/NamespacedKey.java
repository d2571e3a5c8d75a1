// Stand-in for the Paper server API (stubs/, not the real server): a key in the plug-in's namespace.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(JavaPlugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }

    @Override public String toString() { return namespace + ":" + key; }
}
