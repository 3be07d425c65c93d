// Stand-in of Bukkit's ChatColor: the legacy colour and format codes.
package org.bukkit;

/** A legacy chat colour or format; as text it is the section sign and its code. */
public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    BOLD('l'), RESET('r');

    private final char code;

    ChatColor(char code) { this.code = code; }

    public char getChar() { return code; }

    /** A colour, not a format or reset. */
    public boolean isColor() { return ordinal() <= WHITE.ordinal(); }

    @Override
    public String toString() { return "\u00a7" + code; }
}
