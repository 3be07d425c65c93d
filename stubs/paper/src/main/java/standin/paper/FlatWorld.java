// Part of the Paper stand-in: a flat world (stone up to y 63), its border and its generated chunks.
package standin.paper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;

/**
 * Heights -64 to 319; stone from the bottom up to y 63, air above. The chunks within 1024 blocks
 * of 0,0 are generated and loaded; the border is a square 20000 blocks wide around 0,0.
 */
final class FlatWorld implements World {

    static final int TOP = 63, GENERATED = 1024, BORDER = 10_000;

    private final String name;
    private final UUID id;

    FlatWorld(String name) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }

    @Override public UUID getUID() { return id; }

    @Override public int getMinHeight() { return -64; }

    @Override public int getMaxHeight() { return 320; }

    @Override
    public WorldBorder getWorldBorder() {
        return at -> at.getWorld() == this && Math.abs(at.getX()) <= BORDER && Math.abs(at.getZ()) <= BORDER;
    }

    @Override
    public boolean isChunkLoaded(int cx, int cz) { return isChunkGenerated(cx, cz); }

    @Override
    public boolean isChunkGenerated(int cx, int cz) {
        return cx >= -GENERATED / 16 && cx < GENERATED / 16 && cz >= -GENERATED / 16 && cz < GENERATED / 16;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        Material m = y >= getMinHeight() && y <= TOP ? Material.STONE : Material.AIR;
        return new Block() {
            @Override public Material getType() { return m; }
            @Override public boolean isLiquid() { return false; }
            @Override public Location getLocation() { return new Location(FlatWorld.this, x, y, z); }
        };
    }

    /** Where players appear: on the stone at 0,0. */
    Location spawn() { return new Location(this, 0.5, TOP + 1, 0.5); }

    @Override public String toString() { return name; }
}
