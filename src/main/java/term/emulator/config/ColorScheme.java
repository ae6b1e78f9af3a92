/*
 * Holds an immutable pair of default terminal colours, foreground and background, as ARGB ints set
 * once in the constructor.
 */
package term.emulator.config;

/**
 * Colour scheme of the terminal: the default foreground and background colours (ARGB).
 */
public class ColorScheme {

    private final int foreColor;
    private final int backColor;

    public ColorScheme(int foreColor, int backColor) {
        this.foreColor = foreColor;
        this.backColor = backColor;
    }

    public int getForeColor() {
        return foreColor;
    }

    public int getBackColor() {
        return backColor;
    }
}
