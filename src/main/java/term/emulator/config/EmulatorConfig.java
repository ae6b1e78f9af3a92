package term.emulator.config;

import a.a.a.b;
import os.tools.console.Term;

/**
 * Terminal emulator settings: the colour scheme used for new consoles.
 */
public class EmulatorConfig {

    /** White text on a black background. */
    public static final b DEFAULT = new b(Term.WHITE, Term.BLACK);
}
