/*
 * Stand-in of a KoTH area of the KoTH plug-in: its name and its middle.
 */
package subside.plugins.koth.areas;

import org.bukkit.Location;

public final class Koth {
    private final String name;
    private final Location middle;

    public Koth(String name, Location middle) {
        this.name = name;
        this.middle = middle;
    }

    public String getName() {
        return name;
    }

    public Location getMiddle() {
        return middle;
    }
}
