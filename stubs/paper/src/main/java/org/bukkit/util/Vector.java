// Stand-in of Bukkit's Vector: three coordinates without a world.
package org.bukkit.util;

/** x, y and z. */
public class Vector {

    private final double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }
}
