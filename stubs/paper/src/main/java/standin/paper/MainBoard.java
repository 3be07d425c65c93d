// Part of the Paper stand-in: the main scoreboard and its teams, as the vanilla team command makes them.
package standin.paper;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The main scoreboard: teams by name, each name an entry of at most one team. Like a server's
 * scoreboard it lasts over a restart: kept in world/scoreboard.yml of the server's folder.
 */
final class MainBoard implements Scoreboard {

    private final Map<String, BoardTeam> teams = new LinkedHashMap<>();

    @Override
    public synchronized Team getTeam(String name) { return teams.get(name); }

    @Override
    public synchronized Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }

    /** team add: false when the name is taken. */
    synchronized boolean add(String name, ChatColor color) {
        if (teams.containsKey(name)) return false;
        teams.put(name, new BoardTeam(name, color));
        return true;
    }

    /** team join: the entries leave any other team; false for an unknown team. */
    synchronized boolean join(String team, Iterable<String> entries) {
        BoardTeam t = teams.get(team);
        if (t == null) return false;
        for (String e : entries) {
            for (BoardTeam o : teams.values()) o.entries.remove(e);
            t.entries.add(e);
        }
        return true;
    }

    private final class BoardTeam implements Team {
        private final String name;
        private final ChatColor color;
        private final Set<String> entries = new LinkedHashSet<>();

        BoardTeam(String name, ChatColor color) {
            this.name = name;
            this.color = color;
        }

        private void check() {
            if (teams.get(name) != this) throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override public String getName() { synchronized (MainBoard.this) { check(); return name; } }

        @Override public ChatColor getColor() { synchronized (MainBoard.this) { check(); return color; } }

        @Override public Set<String> getEntries() { synchronized (MainBoard.this) { check(); return Set.copyOf(entries); } }

        @Override public void unregister() { synchronized (MainBoard.this) { check(); teams.remove(name); } }
    }

    /** Reads the teams saved at the last stop. */
    synchronized void load(File f) throws IOException {
        if (!f.isFile()) return;
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            Map<String, Map<String, Object>> saved = new Yaml().load(r);
            if (saved == null) return;
            saved.forEach((name, t) -> {
                Object color = t.get("color");
                add(name, color == null ? null : ChatColor.valueOf(String.valueOf(color)));
                join(name, ((List<?>) t.getOrDefault("entries", List.of())).stream().map(String::valueOf).toList());
            });
        }
    }

    /** Writes the teams for the next start. */
    synchronized void save(File f) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        for (BoardTeam t : teams.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (t.color != null) m.put("color", t.color.name());
            m.put("entries", new ArrayList<>(t.entries));
            out.put(t.name, m);
        }
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.createDirectories(f.getParentFile().toPath());
        Files.writeString(f.toPath(), new Yaml(o).dump(out), StandardCharsets.UTF_8);
    }
}
