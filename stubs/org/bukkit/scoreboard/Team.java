// Stand-in for the Paper server API (stubs/, not the real server): a team's entries and colour.
package org.bukkit.scoreboard;

import java.util.HashSet;
import java.util.Set;

import net.kyori.adventure.text.format.NamedTextColor;

public class Team {
    private final Set<String> entries = new HashSet<>();
    private NamedTextColor color;

    public NamedTextColor color() { return color; }
    public void color(NamedTextColor color) { this.color = color; }
    public void addEntry(String entry) { entries.add(entry); }
    public boolean removeEntry(String entry) { return entries.remove(entry); }
}
