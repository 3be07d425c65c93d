// Stand-in of Bukkit's Material: the blocks of the stand-in's flat worlds and a few items for icons.
package org.bukkit;

import java.util.Locale;

/** A kind of block or item. */
public enum Material {
    AIR, STONE, DIAMOND, DIAMOND_SWORD, ENDER_PEARL, GOLDEN_APPLE, SHIELD, FEATHER;

    /** minecraft:&lt;name in lower case&gt; */
    public NamespacedKey getKey() { return new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT)); }

    public boolean isAir() { return this == AIR; }

    /** A block that can be stood on. */
    public boolean isSolid() { return this == STONE; }

    /** The material of a name such as {@code stone}, {@code minecraft:ender_pearl} or {@code Diamond Sword}, or null. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        n = n.replaceAll("\\s+", "_");
        for (Material m : values()) if (m.name().equals(n)) return m;
        return null;
    }
}
