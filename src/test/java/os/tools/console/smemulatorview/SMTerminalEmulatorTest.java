/*
 * Writes UTF-8 text with escape sequences into a small SMTerminalEmulator and checks the
 * transcript text it reports. Every test builds a fresh emulator through emulator() and feeds it
 * through append(). The onTty flag decides whether a bare line feed also returns to column zero.
 */
package os.tools.console.smemulatorview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import term.emulator.config.EmulatorConfig;

@RunWith(RobolectricTestRunner.class)
public class SMTerminalEmulatorTest {

    /**
     * UTF-8 mode is switched on before any append, so the two-byte ñ used below arrives as one
     * character.
     */
    private static SMTerminalEmulator emulator(boolean onTty) {
        SMTerminalEmulator te = new SMTerminalEmulator(null, 10, 4, EmulatorConfig.DEFAULT, 4, onTty);
        te.setDefaultUTF8Mode(true);
        return te;
    }

    private static void append(SMTerminalEmulator te, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        te.append(b, 0, b.length);
    }

    @Test
    public void cursorMovesAndErasesChangeTheTranscript() {
        SMTerminalEmulator te = emulator(true);
        // CUP to row 1 col 3 overwrites, EL erases to the end of line 2, ED 1 clears above the cursor
        append(te, "hello\r\nworld\r\nthird\033[1;3HXY\033[2;2H\033[K\033[31mñ\033[0m");
        assertEquals("heXYo\nwñ\nthird\n", te.getTranscriptText());
        // Row 3, column 6 is just past the last letter of "third", so erasing from the top through
        // the cursor removes every character that was left.
        append(te, "\033[3;6H\033[1J");
        assertEquals("", te.getTranscriptText());
    }

    @Test
    public void lineFeedReturnsToColumnZeroOnlyWithoutTty() {
        SMTerminalEmulator noTty = emulator(false);
        append(noTty, "ab\ncd");
        assertEquals("ab\ncd\n", noTty.getTranscriptText());
        SMTerminalEmulator tty = emulator(true);
        append(tty, "ab\ncd");
        // With a tty the line feed only moves down a row, so "cd" starts under the end of "ab" and
        // gains two leading spaces.
        assertEquals("ab\n  cd\n", tty.getTranscriptText());
    }

    @Test
    public void historyAndWrappedLinesSurviveAResize() {
        SMTerminalEmulator te = emulator(true);
        append(te, "1\r\n2\r\n3\r\n4\r\nabcdefghijkl");
        te.updateSize(4, 2);
        append(te, "m\r\n5");
        // The 12-letter line wrapped before the resize and "m" continues it afterwards, yet the
        // transcript still shows it as one joined line.
        assertEquals("1\n2\n3\n4\nabcdefghijklm\n5\n", te.getTranscriptText());
    }
}
