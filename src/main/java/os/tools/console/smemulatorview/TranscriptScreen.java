/*
 * Keeps a terminal's cells in a ring of mTotalRows rows. The mScreenRows slots starting at mHead
 * form the visible screen, and the slots just before mHead form the history, so a full-screen
 * scroll only moves mHead and copies no rows. Every access goes through ringIndex, which turns a
 * screen-relative row (negative for history) into a ring slot. The emulator writes through set,
 * blockCopy, blockSet and scroll. getTranscriptText and resize read the rows back as logical lines
 * by following the per-row wrap flags. resize rebuilds the whole ring from the cursor it is given
 * and returns the cursor's new place packed into one int.
 */
package os.tools.console.smemulatorview;

import term.emulator.config.ColorScheme;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The terminal screen plus its scrollback. Rows 0..screenRows-1 are the screen, rows -1, -2... are
 * the history, newest first. Each cell keeps a char and a style (see {@link #encodeStyle}).
 */
public class TranscriptScreen {

    /** Colour index meaning "the scheme's default colour". */
    public static final int DEFAULT_COLOR = 16;
    /**
     * Effect bits, combined with | and stored from bit 10 of a style by encodeStyle.
     */
    public static final int BOLD = 1, UNDERLINE = 2, INVERSE = 4;
    /**
     * With both colours 16 and no effect this is 16 | (16 << 5) = 528.
     */
    public static final int DEFAULT_STYLE = encodeStyle(DEFAULT_COLOR, DEFAULT_COLOR, 0);

    private final ColorScheme mColorScheme;
    private int mColumns;
    private int mTotalRows;
    private int mScreenRows;
    /**
     * Number of history rows in use, from 0 up to mTotalRows - mScreenRows; rows -1 down to
     * -mActiveTranscriptRows are the valid history rows.
     */
    private int mActiveTranscriptRows;
    /** Ring index of screen row 0. */
    private int mHead;
    /**
     * Indexed by ring slot, not by screen row; every row array has mColumns cells.
     */
    private char[][] mText;
    private int[][] mStyle;
    /** mWrapped[r]: the ring row r goes on in the next row (the text wrapped there). */
    private boolean[] mWrapped;

    public TranscriptScreen(int columns, int totalRows, int screenRows, ColorScheme colorScheme) {
        mColorScheme = colorScheme;
        // The ring is never smaller than the screen, so a totalRows below screenRows is raised to
        // screenRows, which leaves no room for history.
        init(columns, Math.max(totalRows, screenRows), screenRows);
    }

    /**
     * Allocates fresh arrays and blanks every slot with the default style, which drops all history
     * and puts mHead back on slot 0.
     */
    private void init(int columns, int totalRows, int screenRows) {
        mColumns = columns;
        mTotalRows = totalRows;
        mScreenRows = screenRows;
        mActiveTranscriptRows = 0;
        mHead = 0;
        mText = new char[totalRows][columns];
        mStyle = new int[totalRows][columns];
        mWrapped = new boolean[totalRows];
        for (int i = 0; i < totalRows; i++) {
            clearRow(i, DEFAULT_STYLE);
        }
    }

    public static int encodeStyle(int foreColor, int backColor, int effect) {
        // Foreground sits in bits 0-4, background in bits 5-9 and effects from bit 10 up; the
        // colours are masked to 0..31, so a larger index loses its upper bits. For example
        // encodeStyle(1, 16, BOLD | INVERSE) is 1 | 512 | (5 << 10) = 5633.
        return (foreColor & 0x1f) | ((backColor & 0x1f) << 5) | (effect << 10);
    }

    public static int decodeForeColor(int style) {
        return style & 0x1f;
    }

    public static int decodeBackColor(int style) {
        return (style >> 5) & 0x1f;
    }

    public static int decodeEffect(int style) {
        // Returns everything above bit 9, since encodeStyle does not mask the effect.
        return style >> 10;
    }

    public ColorScheme getColorScheme() {
        return mColorScheme;
    }

    /** Clears the screen and the history. */
    public void reset() {
        init(mColumns, mTotalRows, mScreenRows);
    }

    private void clearRow(int ringRow, int style) {
        Arrays.fill(mText[ringRow], ' ');
        Arrays.fill(mStyle[ringRow], style);
        mWrapped[ringRow] = false;
    }

    private int ringIndex(int row) {
        // Java's % keeps the sign of the dividend, so a history row can give a negative remainder;
        // with mHead 0 and 5 slots, row -1 gives -1, which is moved to slot 4.
        int i = (mHead + row) % mTotalRows;
        return i < 0 ? i + mTotalRows : i;
    }

    public int getColumns() {
        return mColumns;
    }

    public int getScreenRows() {
        return mScreenRows;
    }

    public int getActiveTranscriptRows() {
        return mActiveTranscriptRows;
    }

    /** The chars of a row (screen or history); the array is the screen's own. */
    public char[] getLine(int row) {
        return mText[ringIndex(row)];
    }

    public int[] getLineStyle(int row) {
        return mStyle[ringIndex(row)];
    }

    /** Marks that the text of row goes on in the next row. */
    public void setLineWrap(int row) {
        mWrapped[ringIndex(row)] = true;
    }

    public void set(int col, int row, char c, int style) {
        int r = ringIndex(row);
        mText[r][col] = c;
        mStyle[r][col] = style;
    }

    /**
     * Scrolls the rows topMargin..bottomMargin-1 up one line; the bottom one is cleared. When the
     * whole screen scrolls, its top row goes into the history.
     */
    public void scroll(int topMargin, int bottomMargin, int style) {
        // Only a scroll of the whole screen feeds the history; a scroll inside margins shifts rows
        // in place, and its top row is lost.
        if (topMargin == 0 && bottomMargin == mScreenRows) {
            // Advancing the head turns the old screen row 0 into history row -1 without copying;
            // with 5 slots, 3 screen rows and head 0, the head becomes 1 and the new bottom row is
            // slot 3.
            mHead = (mHead + 1) % mTotalRows;
            // Once the history is full, the slot reused for the new bottom row was the oldest
            // history row, so the count stops at mTotalRows - mScreenRows.
            mActiveTranscriptRows = Math.min(mActiveTranscriptRows + 1, mTotalRows - mScreenRows);
            // That slot may still hold the oldest history row, so it is blanked with the given
            // style.
            clearRow(ringIndex(mScreenRows - 1), style);
        } else {
            // Moves rows topMargin+1..bottomMargin-1 up by one; with margins 2 and 5, rows 3 and 4
            // land on 2 and 3, and then row 4 is blanked.
            blockCopy(0, topMargin + 1, mColumns, bottomMargin - topMargin - 1, 0, topMargin);
            blockSet(0, bottomMargin - 1, mColumns, 1, ' ', style);
        }
    }

    /** Copies a w x h block of screen cells from (sx,sy) to (dx,dy); overlapping blocks work. */
    public void blockCopy(int sx, int sy, int w, int h, int dx, int dy) {
        // Nothing to copy; this also covers a one-row scroll region, for which scroll asks for a
        // height of 0.
        if (w <= 0 || h <= 0) {
            return;
        }
        // When the block moves down, rows are copied bottom first so each source row is read
        // before an overlapping destination overwrites it; moving up goes top first for the same
        // reason, and System.arraycopy handles overlap within one row.
        boolean down = dy > sy;
        for (int i = 0; i < h; i++) {
            int y = down ? h - 1 - i : i;
            int src = ringIndex(sy + y);
            int dst = ringIndex(dy + y);
            System.arraycopy(mText[src], sx, mText[dst], dx, w);
            System.arraycopy(mStyle[src], sx, mStyle[dst], dx, w);
            // A row keeps its wrap mark only when it is copied whole; a partial copy clears the
            // mark.
            mWrapped[dst] = w == mColumns && mWrapped[src];
        }
    }

    /** Fills a w x h block of screen cells from (sx,sy) with c. */
    public void blockSet(int sx, int sy, int w, int h, char c, int style) {
        for (int y = sy; y < sy + h; y++) {
            int r = ringIndex(y);
            Arrays.fill(mText[r], sx, sx + w, c);
            Arrays.fill(mStyle[r], sx, sx + w, style);
            mWrapped[r] = false;
        }
    }

    private static String rowText(char[] line) {
        int end = line.length;
        while (end > 0 && line[end - 1] == ' ') {
            end--;
        }
        return new String(line, 0, end);
    }

    /**
     * History and screen as text: one line per row, rows that wrapped joined, without trailing
     * blanks and empty end rows.
     */
    public String getTranscriptText() {
        StringBuilder sb = new StringBuilder();
        // Holds the builder length just after the last row with non-blank text, so empty rows at
        // the end, and their newlines, are cut off.
        int lastNonEmpty = 0;
        for (int row = -mActiveTranscriptRows; row < mScreenRows; row++) {
            boolean wrapped = mWrapped[ringIndex(row)];
            // A wrapped row keeps all its cells, trailing spaces included, because its text goes
            // on in the next row and no newline is written between them.
            String s = wrapped ? new String(getLine(row)) : rowText(getLine(row));
            sb.append(s);
            if (s.trim().length() > 0) {
                lastNonEmpty = sb.length();
            }
            if (!wrapped) {
                sb.append('\n');
            }
        }
        // For example, rows "ab", "", "" give "ab\n\n\n" before the cut and "ab\n" after it; a
        // screen with no text at all gives an empty string.
        sb.setLength(lastNonEmpty);
        return lastNonEmpty > 0 ? sb.append('\n').toString() : "";
    }

    /**
     * Changes the size: lines that wrapped are joined and cut again at the new width, and the lines
     * up to the cursor (or the last written one) end at the bottom of the new screen, those above
     * going into the history. Returns the new cursor row and column, as row * columns + column.
     */
    public int resize(int columns, int screenRows, int cursorRow, int cursorCol) {
        int last = cursorRow;
        // Searches from the screen bottom upward for the lowest non-blank row below the cursor, so
        // blank rows under it are dropped and rows under the cursor that hold text are kept.
        for (int row = mScreenRows - 1; row > cursorRow; row--) {
            if (rowText(getLine(row)).length() > 0) {
                last = row;
                break;
            }
        }
        // the logical lines, and where the cursor is in them
        ArrayList<StringBuilder> text = new ArrayList<StringBuilder>();
        ArrayList<int[]> style = new ArrayList<int[]>();
        int cursorLine = 0, cursorOffset = 0;
        StringBuilder line = null;
        int[] lineStyle = null;
        // Walks the history and the screen down to last, joining wrapped rows into one logical
        // line and keeping the styles of its cells alongside.
        for (int row = -mActiveTranscriptRows; row <= last; row++) {
            if (line == null) {
                line = new StringBuilder();
                lineStyle = new int[0];
            }
            if (row == cursorRow) {
                cursorLine = text.size();
                // Gives the cursor's offset inside the logical line: the characters of earlier
                // wrapped rows plus the column, so two 80-column wrapped rows before it and column
                // 5 give 165.
                cursorOffset = line.length() + cursorCol;
            }
            // The row at last always ends a line, even when it is marked as wrapping into a row
            // that is not kept.
            boolean wrapped = mWrapped[ringIndex(row)] && row < last;
            String s = wrapped ? new String(getLine(row)) : rowText(getLine(row));
            // Grows the style array to match the text so far; styles are copied only for the cells
            // that rowText kept.
            lineStyle = Arrays.copyOf(lineStyle, line.length() + s.length());
            System.arraycopy(getLineStyle(row), 0, lineStyle, line.length(), s.length());
            line.append(s);
            if (!wrapped) {
                text.add(line);
                style.add(lineStyle);
                line = null;
            }
        }
        // cut again at the new width
        ArrayList<char[]> rowsText = new ArrayList<char[]>();
        ArrayList<int[]> rowsStyle = new ArrayList<int[]>();
        ArrayList<Boolean> rowsWrapped = new ArrayList<Boolean>();
        int newCursor = 0;
        for (int i = 0; i < text.size(); i++) {
            int len = text.get(i).length();
            // Even an empty line takes one row, and the cursor's line is made long enough to hold
            // the cursor cell past its text.
            int need = Math.max(len, i == cursorLine ? cursorOffset + 1 : 1);
            // Rounds up: a 100-character line at 40 columns takes 3 rows.
            int n = (need + columns - 1) / columns;
            if (i == cursorLine) {
                // Gives the cursor's row within this line and its column, kept within the line's
                // last row and the last column; offset 85 at 40 columns gives row 2, column 5.
                int cr = Math.min(cursorOffset / columns, n - 1);
                newCursor = (rowsText.size() + cr) * columns + Math.min(cursorOffset - cr * columns, columns - 1);
            }
            for (int k = 0; k < n; k++) {
                // Clamping to len gives the last piece the remainder and gives any padding piece
                // an empty range.
                int from = Math.min(len, k * columns), to = Math.min(len, from + columns);
                char[] t = new char[columns];
                Arrays.fill(t, ' ');
                text.get(i).getChars(from, to, t, 0);
                int[] st = new int[columns];
                // Cells past the text get the default style, not the style of the row they came
                // from.
                Arrays.fill(st, DEFAULT_STYLE);
                System.arraycopy(style.get(i), from, st, 0, to - from);
                rowsText.add(t);
                rowsStyle.add(st);
                // Only the last piece ends the line, so a later resize or getTranscriptText joins
                // the pieces again.
                rowsWrapped.add(k < n - 1);
            }
        }
        int count = rowsText.size();
        // Index of the first row that lands on the new screen: the last screenRows rows are shown,
        // and when there are fewer, they start at screen row 0 with blank rows under them.
        int screenStart = Math.max(0, count - screenRows);
        // Keeps the old ring size if it is larger, but always leaves at least one slot beyond the
        // screen; from here on the fields hold the new sizes.
        init(columns, Math.max(mTotalRows, screenRows + 1), screenRows);
        // Rows above the screen beyond the history capacity are dropped, oldest first; 30 rows on
        // a 24-row screen with a 1000-slot ring give screenStart 6 and 6 history rows.
        int history = Math.min(screenStart, mTotalRows - screenRows);
        mActiveTranscriptRows = history;
        for (int i = screenStart - history; i < count; i++) {
            // Row i lands at screen row i - screenStart, which is negative for history; the ring
            // takes the built arrays themselves rather than copies.
            int r = ringIndex(i - screenStart);
            mText[r] = rowsText.get(i);
            mStyle[r] = rowsStyle.get(i);
            mWrapped[r] = rowsWrapped.get(i);
        }
        // Shifts the cursor so its row counts from the new screen top, still packed as row *
        // columns + column at the new width.
        return newCursor - screenStart * columns;
    }
}
