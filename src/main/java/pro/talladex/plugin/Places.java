/*
 * check runs a coordinate through a fixed order of tests (world, finite numbers, world edge,
 * border, height limits, then the chunk and its blocks) and returns either a block Spot or a
 * reason. It never generates a chunk. When a place has no height or floats too high, it is moved
 * to one block above the column's highest stand-able block.
 */
package pro.talladex.plugin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/** Is this a place a player can actually stand? */
final class Places {

    /** How far a place may float above the top of the ground before it is dropped on the ground instead. */
    static final int SKY = 64;

    /** Coordinates beyond this are outside the world. */
    static final int WORLD_EDGE = 29_999_984;

    /**
     * Block coordinates; location centres on the block in x and z and stands on the block's
     * bottom.
     */
    record Spot(World world, int x, int y, int z) {
        Location location() { return new Location(world, x + 0.5, y, z + 0.5); }
    }

    /**
     * spot is null exactly when why is set.
     */
    record Result(Spot spot, String why) {
        static Result no(String why) { return new Result(null, why); }
    }

    private Places() {}

    /**
     * @param y null means "put it on the ground".
     */
    static Result check(World w, double x, Double y, double z) {
        if (w == null) return Result.no("the world is not loaded");
        // non-finite input is refused before anything is cast to int
        if (!Double.isFinite(x) || !Double.isFinite(z) || (y != null && !Double.isFinite(y)))
            return Result.no("not a number");
        if (Math.abs(x) > WORLD_EDGE || Math.abs(z) > WORLD_EDGE)
            return Result.no("outside the world");
        // floor maps -0.5 to -1, where a cast would give 0.
        final int bx = (int) Math.floor(x);
        final int bz = (int) Math.floor(z);
        // the world border, where the server can report one
        try {
            // Any failure while reading the border skips this test.
            if (!w.getWorldBorder().isInside(new Location(w, bx + 0.5, 0, bz + 0.5))) return Result.no("outside the world border");
        } catch (Throwable ignored) {
        }

        final int min = w.getMinHeight();
        // getMaxHeight is exclusive, so max is the highest block that can be placed.
        final int max = w.getMaxHeight() - 1;

        Integer by = y == null ? null : (int) Math.floor(y);
        if (by != null && by < min) return Result.no("under the world (y " + by + ")");
        // a Y above the build limit is clamped to the top
        if (by != null && by > max) by = max;

        // Blocks are only read where the chunk is loaded or generated, so nothing is generated here: elsewhere a given height is taken as it is, and without one there is no answer.
        final boolean loaded = w.isChunkLoaded(bx >> 4, bz >> 4);
        if (!loaded && !generated(w, bx >> 4, bz >> 4)) {
            if (by == null) return Result.no("a place no one has been to yet");
            // The given height, already clamped, is trusted with no ground test.
            return new Result(new Spot(w, bx, by, bz), null);
        }

        final int top = top(w, bx, bz, min, max);
        if (top < min) return Result.no("in the void (nothing in that column)");

        // One above the top, capped at max: a top of 70 gives 71.
        if (by == null) return new Result(new Spot(w, bx, Math.min(top + 1, max), bz), null);
        // With a top of 70, a y of 135 is dropped to 71, while 134 is kept.
        if (by > top + SKY) return new Result(new Spot(w, bx, Math.min(top + 1, max), bz), null);

        // nothing to stand on at or below the height: put it on top of the column
        if (ground(w, bx, by, bz, min) < min) return new Result(new Spot(w, bx, Math.min(top + 1, max), bz), null);

        // ground only needs something at or below by, so the height is kept even when that block
        // is itself solid.
        return new Result(new Spot(w, bx, by, bz), null);
    }

    private static boolean generated(World w, int cx, int cz) {
        // Any failure, such as the method being absent, counts as not generated.
        try { return w.isChunkGenerated(cx, cz); } catch (Throwable t) { return false; }
    }

    /** the highest block in the column that is solid or liquid, or below the world */
    static int top(World w, int x, int z, int min, int max) {
        // Scans down from max, reading up to max - min + 1 blocks.
        for (int y = max; y >= min; y--) if (stands(w.getBlockAt(x, y, z))) return y;
        return min - 1;
    }

    /** the nearest stand-able block at or below {@code y}, or below the world */
    static int ground(World w, int x, int y, int z, int min) {
        for (int yy = y; yy >= min; yy--) if (stands(w.getBlockAt(x, yy, z))) return yy;
        return min - 1;
    }

    static boolean stands(Block b) {
        final Material m = b.getType();
        // Liquids count, so a place above water is kept.
        return !m.isAir() && (m.isSolid() || b.isLiquid());
    }
}
