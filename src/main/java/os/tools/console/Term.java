/*
 * Holds compile-time constants for the terminal emulator: debug and logging switches, all set to
 * false, a log tag, and display colours.
 */
package os.tools.console;

/**
 * Constantes del emulador del terminal.
 */
public class Term {

    public static final boolean DEBUG = false;
    public static final String LOG_TAG = "os.tools.console.LOG_TAG_Term";

    public static final boolean LOG_CHARACTERS_FLAG = false;
    public static final boolean LOG_UNKNOWN_ESCAPE_SEQUENCES = false;
    protected static final boolean LOG_IME = false;


 


    ///////////////////////////////////////////////
    //Colores necesarios para la parte display
    ///////////////////////////////////////////////
    public final static int BLACK = 0xFF000000;
    /**
     * Each colour is a packed ARGB int with a 0xFF alpha byte, so all of them are fully opaque.
     */
    public final static int WHITE = 0xFFFFFFFF;
    public final static int GREY  = 0xFFE0E0E0;
    public final static int BLUE  = 0xFF344EBD;
    public final static int AMBER = 0xFFFFB651;
    public final static int GREEN  = 0xFF00FF00;
    public final static int RED  = 0xFFFF0113;



 
}
