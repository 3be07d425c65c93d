// Stand-in of Bukkit's World: name, id, heights, border, chunks and blocks.
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.Block;

/** A loaded world. */
public interface World {

    String getName();

    UUID getUID();

    /** The lowest block height. */
    int getMinHeight();

    /** One above the highest block height. */
    int getMaxHeight();

    WorldBorder getWorldBorder();

    boolean isChunkLoaded(int cx, int cz);

    boolean isChunkGenerated(int cx, int cz);

    Block getBlockAt(int x, int y, int z);
}
