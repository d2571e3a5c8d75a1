// Stand-in for the Paper server API (stubs/, not the real server): particle colours.
package org.bukkit;

public record Color(int rgb) {
    public static final Color BLUE = new Color(0x0000FF);
    public static final Color YELLOW = new Color(0xFFFF00);
}
