// Stand-in of Bukkit's NamespacedKey: a namespace and a key, as text "namespace:key".
package org.bukkit;

/** A namespaced id such as minecraft:ender_pearl. */
public final class NamespacedKey {

    private final String namespace, key;

    NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    @Override
    public String toString() { return namespace + ":" + key; }
}
