/*
 * Holds the feature group ids as one immutable list, with no other state or logic.
 */
package pro.talladex.plugin.common;

import java.util.List;

/**
 * Feature group ids in a fixed order.
 */
public final class Groups {
    /**
     * List.of keeps the written order when iterated and rejects changes.
     */
    public static final List<String> ALL = List.of(
            "other-players-info", "other-players-health", "other-players-armor",
            "totem-counter", "minimap", "minimap-players", "freelook",
            "trajectories", "fullbright", "zoom", "hitboxes", "pvp-hud",
            "no-water-fog", "no-render", "own-weather-time", "server-ui",
            "waypoints", "death-waypoints", "waypoints-through-walls",
            "combat-effects", "cosmetics",
            "event-cards", "recording", "voice");

    private Groups() {}
}
