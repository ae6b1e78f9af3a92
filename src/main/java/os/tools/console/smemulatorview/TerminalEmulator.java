/*
 * Decodes a shell's output byte by byte into edits of a TranscriptScreen. append feeds process,
 * which assembles UTF-8 code points and passes each char to processChar. That acts on control
 * codes at once and otherwise runs a small state machine through doEsc, doCsi and the OSC skip,
 * with emit writing printable chars at the cursor. The cursor, scroll region, tab stops and
 * current colours live here and reach the screen through set, blockSet, blockCopy and scroll.
 * Status and attribute queries are answered through send to the androidShellPty.
 */
package os.tools.console.smemulatorview;

import term.emulator.config.ColorScheme;

import java.io.IOException;

import os.tools.manager.androidShellPty;

/**
 * A VT100/xterm-style terminal: turns the bytes of a shell into changes of a {@link TranscriptScreen}
 * (control characters, cursor moves, erase, scroll region, colours and attributes, UTF-8).
 * Answers to queries (cursor position, device attributes) are written back to the shell.
 */
public class TerminalEmulator {

    /**
     * Parser states; ESC_SKIP_ONE swallows the single byte after ESC (, ESC ) or ESC #.
     */
    private static final int ESC_NONE = 0, ESC = 1, ESC_CSI = 2, ESC_OSC = 3, ESC_SKIP_ONE = 4;
    private static final int MAX_PARAMS = 16;

    protected int mRows;
    protected int mColumns;
    protected int mCursorRow;
    protected int mCursorCol;
    protected TranscriptScreen mScreen;

    private final androidShellPty mTermOut;

    private int mEscapeState;
    private final int[] mArgs = new int[MAX_PARAMS];
    /**
     * Index of the CSI parameter being read; a value of -1 in mArgs marks a parameter that was not
     * given.
     */
    private int mArgIndex;
    private boolean mArgPrivate;
    private boolean mOscEscape;

    private int mTopMargin;
    /**
     * The scroll region is rows mTopMargin to mBottomMargin - 1; the bottom is exclusive, so the
     * full screen is 0 to mRows.
     */
    private int mBottomMargin;
    /**
     * Set after a char lands in the last column: the cursor stays there, and the wrap happens only
     * when the next printable char arrives.
     */
    private boolean mAboutToAutoWrap;
    private boolean mAutoWrap;
    private boolean[] mTabStop;

    private int mForeColor, mBackColor, mEffect;
    private int mSavedCursorRow, mSavedCursorCol, mSavedForeColor, mSavedBackColor, mSavedEffect;

    private boolean mDefaultUTF8Mode;
    private boolean mUTF8Mode;
    /**
     * Continuation bytes still awaited, and the code point built so far.
     */
    private int mUTF8ToFollow;
    private int mUTF8CodePoint;

    public TerminalEmulator(androidShellPty termOut, TranscriptScreen screen, int columns, int rows, ColorScheme scheme) {
        mTermOut = termOut;
        mScreen = screen;
        mRows = rows;
        mColumns = columns;
        // reset reads mRows and mColumns, so they must be set before it runs.
        reset();
    }

    /** Back to the power-on state: cursor home, full scroll region, default attributes. */
    public void reset() {
        // Screen contents are left as they are; only ESC c also blanks them.
        mCursorRow = 0;
        mCursorCol = 0;
        mEscapeState = ESC_NONE;
        mTopMargin = 0;
        mBottomMargin = mRows;
        mAboutToAutoWrap = false;
        mAutoWrap = true;
        mForeColor = TranscriptScreen.DEFAULT_COLOR;
        mBackColor = TranscriptScreen.DEFAULT_COLOR;
        mEffect = 0;
        mSavedCursorRow = mSavedCursorCol = 0;
        mSavedForeColor = mSavedBackColor = TranscriptScreen.DEFAULT_COLOR;
        mSavedEffect = 0;
        mUTF8Mode = mDefaultUTF8Mode;
        mUTF8ToFollow = 0;
        setDefaultTabStops();
    }

    private void setDefaultTabStops() {
        mTabStop = new boolean[mColumns];
        // One stop every 8 columns, starting at column 8; column 0 has none.
        for (int i = 8; i < mColumns; i += 8) {
            mTabStop[i] = true;
        }
    }

    public void setDefaultUTF8Mode(boolean utf8) {
        mDefaultUTF8Mode = utf8;
        mUTF8Mode = utf8;
        mUTF8ToFollow = 0;
    }

    public TranscriptScreen getScreen() {
        return mScreen;
    }

    public int getCursorRow() {
        return mCursorRow;
    }

    public int getCursorCol() {
        return mCursorCol;
    }

    public String getTranscriptText() {
        return mScreen.getTranscriptText();
    }

    public void setCursorCol(int col) {
        // Clamped to the screen; every cursor move also clears a pending wrap.
        mCursorCol = Math.max(0, Math.min(col, mColumns - 1));
        mAboutToAutoWrap = false;
    }

    private void setCursorRow(int row) {
        mCursorRow = Math.max(0, Math.min(row, mRows - 1));
        mAboutToAutoWrap = false;
    }

    /** New size: the screen keeps its lines, the scroll region becomes the whole screen. */
    public void updateSize(int columns, int rows) {
        if (columns == mColumns && rows == mRows) {
            return;
        }
        // a pending wrap puts the cursor just after the last column
        int cursor = mScreen.resize(columns, rows, mCursorRow, mCursorCol + (mAboutToAutoWrap ? 1 : 0));
        mColumns = columns;
        mRows = rows;
        // Any scroll region is dropped, and tab stops return to the defaults for the new width.
        mTopMargin = 0;
        mBottomMargin = rows;
        // The offset from resize is split with the new width: 250 with 80 columns gives row 3,
        // column 10, and the setters clamp anything past the new screen.
        setCursorRow(cursor / columns);
        setCursorCol(cursor % columns);
        setDefaultTabStops();
    }

    public void append(byte[] buffer, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            process(buffer[i], true);
        }
    }

    /**
     * Handles one byte. With doUTF8 the byte may be part of a UTF-8 sequence, which is decoded
     * first.
     */
    protected void process(byte b, boolean doUTF8) {
        // Masking undoes sign extension, so byte -61 becomes 0xC3 rather than a negative value.
        int c = b & 0xff;
        // With doUTF8 false or UTF-8 mode off, every byte is one char, so 0x80 to 0xFF are shown
        // as U+0080 to U+00FF.
        if (doUTF8 && mUTF8Mode && handleUTF8(c)) {
            return;
        }
        processChar(c);
    }

    private boolean handleUTF8(int c) {
        if (mUTF8ToFollow > 0) {
            // Each continuation byte adds 6 bits: C3 A9 gives 0x03, then (0x03 << 6) | 0x29 =
            // 0xE9. Code points above 0xFFFF become U+FFFD because emit stores a single char.
            if ((c & 0xc0) == 0x80) {
                mUTF8CodePoint = (mUTF8CodePoint << 6) | (c & 0x3f);
                if (--mUTF8ToFollow == 0) {
                    processChar(mUTF8CodePoint > 0xffff ? 0xfffd : mUTF8CodePoint);
                }
                return true;
            }
            // broken sequence: replacement char, then this byte on its own
            mUTF8ToFollow = 0;
            processChar(0xfffd);
        }
        // After a broken sequence, the breaking byte falls through here and is handled as ASCII or
        // as the start of a new sequence.
        if (c < 0x80) {
            return false;
        }
        // The lead byte fixes how many continuation bytes follow and supplies its own low bits:
        // 110xxxxx has one, 1110xxxx two, 11110xxx three.
        if ((c & 0xe0) == 0xc0) {
            mUTF8ToFollow = 1;
            mUTF8CodePoint = c & 0x1f;
        } else if ((c & 0xf0) == 0xe0) {
            mUTF8ToFollow = 2;
            mUTF8CodePoint = c & 0x0f;
        } else if ((c & 0xf8) == 0xf0) {
            mUTF8ToFollow = 3;
            mUTF8CodePoint = c & 0x07;
        } else {
            // A stray continuation byte, or a lead byte of 0xF8 or more, is shown as U+FFFD.
            processChar(0xfffd);
        }
        return true;
    }

    private void processChar(int c) {
        // Control codes act in every parser state, so a CR inside a CSI sequence moves the cursor
        // and the sequence goes on with the next byte.
        switch (c) {
        case 0: // NUL
        case 7: // BEL (also ends an OSC)
            if (mEscapeState == ESC_OSC) {
                mEscapeState = ESC_NONE;
            }
            return;
        case 8: // BS
            setCursorCol(mCursorCol - 1);
            return;
        case 9: // HT
            tab();
            return;
        case 10: // LF
        case 11: // VT
        case 12: // FF
            doLinefeed();
            return;
        case 13: // CR
            setCursorCol(0);
            return;
        case 14: // SO
        case 15: // SI
            return;
        // CAN and SUB abandon any sequence in progress, including an OSC string.
        case 24: // CAN
        case 26: // SUB
            mEscapeState = ESC_NONE;
            return;
        case 27: // ESC
            // Inside an OSC string, ESC only flags a possible terminator, and the next byte
            // decides.
            if (mEscapeState == ESC_OSC) {
                mOscEscape = true;
            } else {
                mEscapeState = ESC;
            }
            return;
        default:
            break;
        }
        switch (mEscapeState) {
        case ESC_NONE:
            // Other C0 codes not handled above are dropped outside sequences.
            if (c >= 32) {
                emit(c);
            }
            break;
        case ESC:
            doEsc(c);
            break;
        case ESC_CSI:
            doCsi(c);
            break;
        case ESC_OSC:
            // title and other OSC strings are ignored; ESC \ ends them
            if (mOscEscape) {
                mOscEscape = false;
                if (c == '\\') {
                    mEscapeState = ESC_NONE;
                }
            }
            break;
        default: // the charset byte after ESC ( and the like
            mEscapeState = ESC_NONE;
            break;
        }
    }

    private void tab() {
        int col = mCursorCol + 1;
        // Moves to the next stop after the cursor, or to the last column if there is none: from
        // column 3 the cursor goes to 8, and in the last column it stays.
        while (col < mColumns - 1 && !mTabStop[col]) {
            col++;
        }
        setCursorCol(col);
    }

    private void doLinefeed() {
        int newRow = mCursorRow + 1;
        // Scrolling happens only when leaving the region's bottom row. Below the region, the
        // cursor moves down to the last row and then stays without scrolling.
        if (newRow == mBottomMargin) {
            mScreen.scroll(mTopMargin, mBottomMargin, getStyle());
        } else if (newRow < mRows) {
            mCursorRow = newRow;
        }
        mAboutToAutoWrap = false;
    }

    private void reverseLinefeed() {
        if (mCursorRow == mTopMargin) {
            // At the top margin the region moves down one row: rows top to bottom-2 are copied one
            // lower, and the top row is blanked in the current style.
            mScreen.blockCopy(0, mTopMargin, mColumns, mBottomMargin - mTopMargin - 1, 0, mTopMargin + 1);
            mScreen.blockSet(0, mTopMargin, mColumns, 1, ' ', getStyle());
        } else if (mCursorRow > 0) {
            mCursorRow--;
        }
        mAboutToAutoWrap = false;
    }

    private void emit(int c) {
        // A pending wrap is carried out only now. The line is marked as wrapped, and the char goes
        // to column 0 of the next line, scrolling if needed. With auto-wrap off, chars keep
        // overwriting the last column.
        if (mAboutToAutoWrap && mAutoWrap) {
            mScreen.setLineWrap(mCursorRow);
            mCursorCol = 0;
            doLinefeed();
        }
        mScreen.set(mCursorCol, mCursorRow, (char) c, getStyle());
        if (mCursorCol == mColumns - 1) {
            mAboutToAutoWrap = true;
        } else {
            mCursorCol++;
            mAboutToAutoWrap = false;
        }
    }

    private int getStyle() {
        return TranscriptScreen.encodeStyle(mForeColor, mBackColor, mEffect);
    }

    private void doEsc(int c) {
        // The state is cleared first, so any byte that does not start a new sequence ends the ESC
        // sequence.
        mEscapeState = ESC_NONE;
        switch (c) {
        case '[':
            mEscapeState = ESC_CSI;
            mArgIndex = 0;
            mArgPrivate = false;
            // The first parameter starts as missing, so ESC [ H is read with its defaults.
            mArgs[0] = -1;
            break;
        case ']':
            mEscapeState = ESC_OSC;
            mOscEscape = false;
            break;
        case '(':
        case ')':
        case '#':
            mEscapeState = ESC_SKIP_ONE;
            break;
        case '7':
            saveCursor();
            break;
        case '8':
            restoreCursor();
            break;
        case 'D':
            doLinefeed();
            break;
        case 'E':
            setCursorCol(0);
            doLinefeed();
            break;
        case 'M':
            reverseLinefeed();
            break;
        case 'H':
            if (mCursorCol < mColumns) {
                mTabStop[mCursorCol] = true;
            }
            break;
        case 'c':
            // ESC c blanks the whole screen in the default style before the state reset, which
            // reset alone does not do.
            mScreen.blockSet(0, 0, mColumns, mRows, ' ', TranscriptScreen.DEFAULT_STYLE);
            reset();
            break;
        default: // keypad modes and others: nothing to do
            break;
        }
    }

    private void saveCursor() {
        mSavedCursorRow = mCursorRow;
        mSavedCursorCol = mCursorCol;
        mSavedForeColor = mForeColor;
        mSavedBackColor = mBackColor;
        mSavedEffect = mEffect;
    }

    private void restoreCursor() {
        setCursorRow(mSavedCursorRow);
        setCursorCol(mSavedCursorCol);
        mForeColor = mSavedForeColor;
        mBackColor = mSavedBackColor;
        mEffect = mSavedEffect;
    }

    private int getArg(int index, int defaultValue) {
        // A parameter past the last one read takes the default, as does a given parameter that is
        // still -1.
        if (index > mArgIndex || index >= MAX_PARAMS) {
            return defaultValue;
        }
        int v = mArgs[index];
        return v < 0 ? defaultValue : v;
    }

    /** A count argument: missing or 0 means 1. */
    private int getCount(int index) {
        // A missing or 0 count both mean 1, so ESC [ 0 A and ESC [ A each move one row.
        return Math.max(1, getArg(index, 1));
    }

    private void doCsi(int c) {
        // Digits build the current parameter in decimal: "12" goes -1, 1, 12. Once the 16th
        // parameter is reached, further ';' are ignored, so later digits keep growing that last
        // parameter.
        if (c >= '0' && c <= '9') {
            if (mArgIndex < MAX_PARAMS) {
                int v = mArgs[mArgIndex];
                mArgs[mArgIndex] = (v < 0 ? 0 : v * 10) + (c - '0');
            }
            return;
        }
        if (c == ';') {
            if (mArgIndex < MAX_PARAMS - 1) {
                mArgs[++mArgIndex] = -1;
            }
            return;
        }
        if (c == '?' || c == '>' || c == '=') {
            mArgPrivate = true;
            return;
        }
        // Intermediate bytes below 0x40 are skipped; the first byte of 0x40 or more is the final
        // byte and ends the sequence.
        if (c < 0x40) { // other intermediate bytes
            return;
        }
        mEscapeState = ESC_NONE;
        switch (c) {
        case '@': { // insert blank chars
            // Inserting shifts the rest of the line right and drops what passes the end. At column
            // 10 of 80 with n 3, columns 10 to 76 move to 13 to 79, and 10 to 12 are blanked.
            int n = Math.min(getCount(0), mColumns - mCursorCol);
            mScreen.blockCopy(mCursorCol, mCursorRow, mColumns - mCursorCol - n, 1, mCursorCol + n, mCursorRow);
            mScreen.blockSet(mCursorCol, mCursorRow, n, 1, ' ', getStyle());
            break;
        }
        case 'A':
            // Cursor up and down stop at the scroll margins; the other moves are limited only by
            // the screen.
            setCursorRow(Math.max(mTopMargin, mCursorRow - getCount(0)));
            break;
        case 'B':
            setCursorRow(Math.min(mBottomMargin - 1, mCursorRow + getCount(0)));
            break;
        case 'C':
            setCursorCol(mCursorCol + getCount(0));
            break;
        case 'D':
            setCursorCol(mCursorCol - getCount(0));
            break;
        case 'E':
            setCursorRow(mCursorRow + getCount(0));
            setCursorCol(0);
            break;
        case 'F':
            setCursorRow(mCursorRow - getCount(0));
            setCursorCol(0);
            break;
        case 'G':
        case '`':
            setCursorCol(getCount(0) - 1);
            break;
        case 'd':
            setCursorRow(getCount(0) - 1);
            break;
        case 'H':
        case 'f':
            // Row and column are 1-based and absolute to the screen, not the region: ESC [ 5 ; 10
            // H puts the cursor at row 4, column 9.
            setCursorRow(getCount(0) - 1);
            setCursorCol(getCount(1) - 1);
            break;
        case 'J':
            eraseInDisplay(getArg(0, 0));
            break;
        case 'K':
            eraseInLine(getArg(0, 0));
            break;
        case 'L': // insert lines
            // Line insert and delete work only with the cursor inside the region, and move only
            // the rows from the cursor down to the bottom margin; n is capped by the rows left.
            if (mCursorRow >= mTopMargin && mCursorRow < mBottomMargin) {
                int n = Math.min(getCount(0), mBottomMargin - mCursorRow);
                mScreen.blockCopy(0, mCursorRow, mColumns, mBottomMargin - mCursorRow - n, 0, mCursorRow + n);
                mScreen.blockSet(0, mCursorRow, mColumns, n, ' ', getStyle());
            }
            break;
        case 'M': // delete lines
            if (mCursorRow >= mTopMargin && mCursorRow < mBottomMargin) {
                int n = Math.min(getCount(0), mBottomMargin - mCursorRow);
                mScreen.blockCopy(0, mCursorRow + n, mColumns, mBottomMargin - mCursorRow - n, 0, mCursorRow);
                mScreen.blockSet(0, mBottomMargin - n, mColumns, n, ' ', getStyle());
            }
            break;
        case 'P': { // delete chars
            int n = Math.min(getCount(0), mColumns - mCursorCol);
            // Deleting pulls the rest of the line left and blanks the last n columns.
            mScreen.blockCopy(mCursorCol + n, mCursorRow, mColumns - mCursorCol - n, 1, mCursorCol, mCursorRow);
            mScreen.blockSet(mColumns - n, mCursorRow, n, 1, ' ', getStyle());
            break;
        }
        case 'X': // erase chars
            mScreen.blockSet(mCursorCol, mCursorRow, Math.min(getCount(0), mColumns - mCursorCol), 1, ' ', getStyle());
            break;
        case 'S': // scroll up
            for (int i = getCount(0); i > 0; i--) {
                mScreen.scroll(mTopMargin, mBottomMargin, getStyle());
            }
            break;
        case 'T': { // scroll down
            // Scroll down reuses reverseLinefeed by putting the cursor on the top margin for the
            // loop, then restores the row; a pending wrap is still cleared.
            int row = mCursorRow;
            mCursorRow = mTopMargin;
            for (int i = getCount(0); i > 0; i--) {
                reverseLinefeed();
            }
            mCursorRow = row;
            break;
        }
        case 'g':
            // Parameter 3 clears every stop; otherwise only the stop at the cursor is removed.
            if (getArg(0, 0) == 3) {
                mTabStop = new boolean[mColumns];
            } else if (mCursorCol < mColumns) {
                mTabStop[mCursorCol] = false;
            }
            break;
        case 'm':
            selectGraphicRendition();
            break;
        case 'r': { // scroll region
            // The region always spans at least two rows. With 24 rows, ESC [ 5 ; 20 r gives rows 4
            // to 19, and ESC [ r gives the whole screen. The cursor then goes home.
            int top = Math.max(0, Math.min(getArg(0, 1) - 1, mRows - 2));
            int bottom = Math.max(top + 2, Math.min(getArg(1, mRows), mRows));
            mTopMargin = top;
            mBottomMargin = bottom;
            setCursorRow(0);
            setCursorCol(0);
            break;
        }
        case 's':
            saveCursor();
            break;
        case 'u':
            restoreCursor();
            break;
        case 'h':
        case 'l':
            // Only private mode 7 (ESC [ ? 7 h or l) is handled, switching auto-wrap; all other
            // modes are ignored.
            if (mArgPrivate && getArg(0, 0) == 7) {
                mAutoWrap = (c == 'h');
            }
            break;
        case 'n':
            // Code 6 reports the cursor 1-based as ESC [ row ; col R, and code 5 reports status
            // OK.
            if (getArg(0, 0) == 6) {
                send("\033[" + (mCursorRow + 1) + ";" + (mCursorCol + 1) + "R");
            } else if (getArg(0, 0) == 5) {
                send("\033[0n");
            }
            break;
        case 'c':
            // Only the primary query is answered; ESC [ > c and the like get no reply.
            if (!mArgPrivate) {
                send("\033[?1;2c");
            }
            break;
        default: // unknown: ignored
            break;
        }
    }

    private void eraseInDisplay(int mode) {
        int style = getStyle();
        // Erasing uses the current style, so cleared cells take the current background. Modes 0
        // and 1 include the cursor cell, and mode 3 acts as mode 2.
        switch (mode) {
        case 0: // cursor to end
            mScreen.blockSet(mCursorCol, mCursorRow, mColumns - mCursorCol, 1, ' ', style);
            mScreen.blockSet(0, mCursorRow + 1, mColumns, mRows - mCursorRow - 1, ' ', style);
            break;
        case 1: // start to cursor
            mScreen.blockSet(0, 0, mColumns, mCursorRow, ' ', style);
            mScreen.blockSet(0, mCursorRow, mCursorCol + 1, 1, ' ', style);
            break;
        case 2:
        case 3:
            mScreen.blockSet(0, 0, mColumns, mRows, ' ', style);
            break;
        default:
            break;
        }
        mAboutToAutoWrap = false;
    }

    private void eraseInLine(int mode) {
        int style = getStyle();
        switch (mode) {
        case 0:
            mScreen.blockSet(mCursorCol, mCursorRow, mColumns - mCursorCol, 1, ' ', style);
            break;
        case 1:
            mScreen.blockSet(0, mCursorRow, mCursorCol + 1, 1, ' ', style);
            break;
        case 2:
            mScreen.blockSet(0, mCursorRow, mColumns, 1, ' ', style);
            break;
        default:
            break;
        }
        mAboutToAutoWrap = false;
    }

    private void selectGraphicRendition() {
        // Parameters apply in order, and a missing one counts as 0, so ESC [ m resets. For
        // example, ESC [ 1 ; 38 ; 5 ; 12 m sets bold and colour 12.
        for (int i = 0; i <= mArgIndex && i < MAX_PARAMS; i++) {
            int code = getArg(i, 0);
            if (code == 0) {
                mForeColor = TranscriptScreen.DEFAULT_COLOR;
                mBackColor = TranscriptScreen.DEFAULT_COLOR;
                mEffect = 0;
            } else if (code == 1) {
                mEffect |= TranscriptScreen.BOLD;
            } else if (code == 4) {
                mEffect |= TranscriptScreen.UNDERLINE;
            } else if (code == 7) {
                mEffect |= TranscriptScreen.INVERSE;
            } else if (code == 22) {
                mEffect &= ~TranscriptScreen.BOLD;
            } else if (code == 24) {
                mEffect &= ~TranscriptScreen.UNDERLINE;
            } else if (code == 27) {
                mEffect &= ~TranscriptScreen.INVERSE;
            } else if (code >= 30 && code <= 37) {
                mForeColor = code - 30;
            } else if (code == 39) {
                mForeColor = TranscriptScreen.DEFAULT_COLOR;
            } else if (code >= 40 && code <= 47) {
                mBackColor = code - 40;
            } else if (code == 49) {
                mBackColor = TranscriptScreen.DEFAULT_COLOR;
            } else if (code >= 90 && code <= 97) {
                // Bright codes map to colours 8 to 15.
                mForeColor = code - 90 + 8;
            } else if (code >= 100 && code <= 107) {
                mBackColor = code - 100 + 8;
            } else if ((code == 38 || code == 48) && getArg(i + 1, 0) == 5) {
                int color = getArg(i + 2, 0);
                if (color < 16) {
                    if (code == 38) {
                        mForeColor = color;
                    } else {
                        mBackColor = color;
                    }
                }
                i += 2;
            }
        }
    }

    private void send(String answer) {
        // Without a shell the answer is dropped; a write failure is only logged.
        if (mTermOut != null) {
            try {
                mTermOut.write(answer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
