/*
 * Turns key presses into the bytes a terminal expects while tracking three sticky modifiers. Each
 * ModifierKey cycles UNPRESSED, PRESSED, LOCKED on each press and tells its listeners of every
 * change. handleModifier and pressModifier drive that cycle, and forceRelease clears it.
 * keyCodeToString and mapChar read the modifiers while building a key's bytes and then call
 * adjustAfterKeypress, so a PRESSED modifier lasts for one key while a LOCKED one stays.
 */
package os.tools.console.smemulatorview;

import android.view.KeyEvent;

import java.util.Iterator;
import java.util.Vector;

/**
 * Maps keys to the bytes a terminal expects, keeping the Ctrl, Alt and Shift (caps) state. A
 * modifier pressed once applies to the next key; pressed twice it stays locked; a third press
 * releases it.
 */
public class TermKeyListener {

    /** Told when a modifier changes state. */
    public interface kStatusListener {
        enum kStatus {
            PRESSED, LOCKED, UNPRESSED
        }

        enum Key {
            ALT, CAP, CONTROL
        }

        void onChange(kStatus newStatus);
    }

    private static final String ESC = "\033";

    private final ModifierKey mAltKey = new ModifierKey();
    private final ModifierKey mCapKey = new ModifierKey();
    private final ModifierKey mControlKey = new ModifierKey();

    /** One modifier: its state and who listens to it. */
    private static class ModifierKey {
        /**
         * Every modifier starts released; its listeners are kept in a Vector and notified in the
         * order they registered.
         */
        private kStatusListener.kStatus status = kStatusListener.kStatus.UNPRESSED;
        private final Vector<kStatusListener> listeners = new Vector<kStatusListener>();

        void setStatus(kStatusListener.kStatus s) {
            // Listeners hear only real changes: setting the current state again notifies nobody.
            if (status != s) {
                status = s;
                for (Iterator<kStatusListener> it = listeners.iterator(); it.hasNext();) {
                    it.next().onChange(s);
                }
            }
        }

        void press() {
            switch (status) {
            case UNPRESSED:
                setStatus(kStatusListener.kStatus.PRESSED);
                break;
            case PRESSED:
                setStatus(kStatusListener.kStatus.LOCKED);
                break;
            // LOCKED, the only remaining state, goes back to UNPRESSED, closing the three-press
            // cycle.
            default:
                setStatus(kStatusListener.kStatus.UNPRESSED);
                break;
            }
        }

        /** After a key was sent: a one-shot modifier is released, a locked one stays. */
        void adjustAfterKeypress() {
            if (status == kStatusListener.kStatus.PRESSED) {
                setStatus(kStatusListener.kStatus.UNPRESSED);
            }
        }

        boolean isActive() {
            return status != kStatusListener.kStatus.UNPRESSED;
        }
    }

    private ModifierKey getModifier(kStatusListener.Key key) {
        switch (key) {
        case ALT:
            return mAltKey;
        case CAP:
            return mCapKey;
        default:
            return mControlKey;
        }
    }

    public void registerListener(kStatusListener listener, kStatusListener.Key key) {
        getModifier(key).listeners.add(listener);
        // The new listener is told the current state at once, so it is in step before any key is
        // pressed. Duplicates are not checked, so a listener registered twice gets two calls per
        // change.
        listener.onChange(getModifier(key).status);
    }

    /** Returns the modifier a key code toggles, or null. */
    private static kStatusListener.Key modifierOf(int keyCode) {
        // Left and right keys of a kind share one modifier, and Shift drives the CAP modifier.
        switch (keyCode) {
        case KeyEvent.KEYCODE_ALT_LEFT:
        case KeyEvent.KEYCODE_ALT_RIGHT:
            return kStatusListener.Key.ALT;
        case KeyEvent.KEYCODE_SHIFT_LEFT:
        case KeyEvent.KEYCODE_SHIFT_RIGHT:
            return kStatusListener.Key.CAP;
        case KeyEvent.KEYCODE_CTRL_LEFT:
        case KeyEvent.KEYCODE_CTRL_RIGHT:
            return kStatusListener.Key.CONTROL;
        default:
            return null;
        }
    }

    /** Presses a modifier; true if keyCode is one. */
    public boolean handleModifier(int keyCode) {
        kStatusListener.Key key = modifierOf(keyCode);
        if (key == null) {
            return false;
        }
        getModifier(key).press();
        return true;
    }

    public void pressModifier(kStatusListener.Key key) {
        getModifier(key).press();
    }

    /** Releases the modifier of keyCode, if it is one. */
    public void forceRelease(int keyCode) {
        // Releases even a LOCKED modifier in one step, where press would need to go through the
        // cycle.
        kStatusListener.Key key = modifierOf(keyCode);
        if (key != null) {
            getModifier(key).setStatus(kStatusListener.kStatus.UNPRESSED);
        }
    }

    /**
     * The bytes for a key code that is not a plain character (arrows, function keys, Enter...), or
     * null when the key has none.
     */
    public String keyCodeToString(int keyCode) {
        String s;
        // Cursor and editing keys send CSI sequences, F1 to F4 send SS3 sequences, and F5 onwards
        // send CSI numbers that skip 16 and 22. Only Alt applies to these keys, as a leading ESC.
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP: s = ESC + "[A"; break;
        case KeyEvent.KEYCODE_DPAD_DOWN: s = ESC + "[B"; break;
        case KeyEvent.KEYCODE_DPAD_RIGHT: s = ESC + "[C"; break;
        case KeyEvent.KEYCODE_DPAD_LEFT: s = ESC + "[D"; break;
        case KeyEvent.KEYCODE_MOVE_HOME: s = ESC + "[1~"; break;
        case KeyEvent.KEYCODE_INSERT: s = ESC + "[2~"; break;
        case KeyEvent.KEYCODE_FORWARD_DEL: s = ESC + "[3~"; break;
        case KeyEvent.KEYCODE_MOVE_END: s = ESC + "[4~"; break;
        case KeyEvent.KEYCODE_PAGE_UP: s = ESC + "[5~"; break;
        case KeyEvent.KEYCODE_PAGE_DOWN: s = ESC + "[6~"; break;
        case KeyEvent.KEYCODE_F1: s = ESC + "OP"; break;
        case KeyEvent.KEYCODE_F2: s = ESC + "OQ"; break;
        case KeyEvent.KEYCODE_F3: s = ESC + "OR"; break;
        case KeyEvent.KEYCODE_F4: s = ESC + "OS"; break;
        case KeyEvent.KEYCODE_F5: s = ESC + "[15~"; break;
        case KeyEvent.KEYCODE_F6: s = ESC + "[17~"; break;
        case KeyEvent.KEYCODE_F7: s = ESC + "[18~"; break;
        case KeyEvent.KEYCODE_F8: s = ESC + "[19~"; break;
        case KeyEvent.KEYCODE_F9: s = ESC + "[20~"; break;
        case KeyEvent.KEYCODE_F10: s = ESC + "[21~"; break;
        case KeyEvent.KEYCODE_F11: s = ESC + "[23~"; break;
        case KeyEvent.KEYCODE_F12: s = ESC + "[24~"; break;
        // Keys that stand for a character go through mapChar, so Ctrl, Shift and Alt apply to them
        // too; e.g. a Ctrl press then Space sends 0.
        case KeyEvent.KEYCODE_ENTER: return mapChar('\r');
        case KeyEvent.KEYCODE_TAB: return mapChar('\t');
        case KeyEvent.KEYCODE_SPACE: return mapChar(' ');
        case KeyEvent.KEYCODE_DEL: return mapChar('\177');
        case KeyEvent.KEYCODE_ESCAPE: return mapChar('\033');
        default:
            return null;
        }
        if (mAltKey.isActive()) {
            s = ESC + s;
        }
        // A key with a fixed sequence still uses up one-shot modifiers: a single Ctrl press
        // followed by an arrow key leaves Ctrl released.
        adjustAfterKeypress();
        return s;
    }

    /**
     * Applies the modifiers to a typed character: Shift gives upper case, Ctrl the control code
     * (Ctrl-A is 1, Ctrl-Space 0), Alt a leading ESC. One-shot modifiers are released after.
     */
    public String mapChar(int c) {
        if (mCapKey.isActive()) {
            // Shift is applied first, so Ctrl sees the upper-case letter; chars without an upper
            // case, such as digits, stay unchanged.
            c = Character.toUpperCase(c);
        }
        if (mControlKey.isActive()) {
            // Lower-case letters map to 1 to 26 (Ctrl-c is 3), and '@' to '_' map to 0 to 31, so
            // Ctrl-[ gives 27, ESC. Space and '2' give 0, '?' gives 127, and any other char passes
            // unchanged.
            if (c >= 'a' && c <= 'z') {
                c = c - 'a' + 1;
            } else if (c >= '@' && c <= '_') {
                c = c - '@';
            } else if (c == ' ' || c == '2') {
                c = 0;
            } else if (c == '?') {
                c = 0x7f;
            }
        }
        // Character.toChars yields a surrogate pair for code points above 0xFFFF, so the result
        // may be two chars long.
        String s = new String(Character.toChars(c));
        if (mAltKey.isActive()) {
            s = ESC + s;
        }
        adjustAfterKeypress();
        return s;
    }

    /**
     * All three modifiers are adjusted after every key, so each one-shot modifier is spent by the
     * same key.
     */
    private void adjustAfterKeypress() {
        mAltKey.adjustAfterKeypress();
        mCapKey.adjustAfterKeypress();
        mControlKey.adjustAfterKeypress();
    }
}
