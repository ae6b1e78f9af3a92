package term.emulator.config;

import os.tools.console.Term;

/**
 * Terminal emulator settings: the colour scheme used for new consoles.
 */
public class EmulatorConfig {

    /** White text on a black background. */
    public static final ColorScheme DEFAULT = new ColorScheme(Term.WHITE, Term.BLACK);
}
