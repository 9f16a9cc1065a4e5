// Stand-in for Bukkit's NamespacedKey (not the real API).
package org.bukkit;

public record NamespacedKey(String namespace, String key) {

    /** "ns:key" or "key" (namespace minecraft); null when either part holds a character Bukkit refuses. */
    public static NamespacedKey fromString(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(":", -1);
        if (parts.length > 2) {
            return null;
        }
        String namespace = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : "minecraft";
        String key = parts[parts.length - 1];
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
