package os.tools.console.smemulatorview;

import term.emulator.config.ColorScheme;

import os.tools.main.SManagerApp;
import os.tools.manager.Preferences;
import os.tools.manager.androidShellPty;

/**
 * A terminal emulator running on a shell pty, with a scrollback buffer sized from the console preferences.
 */

public class SMTerminalEmulator extends TerminalEmulator {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = SMTerminalEmulator.class.getName();
    private final int maxRows;
    private final boolean runningOnTyy;

    /**
     * Initialize the terminal emulator according to the passed pty
     *
     */
    public SMTerminalEmulator(androidShellPty shellPty, int columns, int rows,ColorScheme iColorScheme, int max_rows, boolean runningOnTty) {
        // The transcript holds the console's max lines preference plus max_rows, so scrollback
        // grows with the extra row allowance.
        super(shellPty, new TranscriptScreen(columns, Preferences.getConMaxLines(SManagerApp.getContext()) + max_rows, rows, iColorScheme), columns, rows, iColorScheme);
        maxRows=max_rows;
        runningOnTyy=runningOnTty;
    }

    /**
     * Reset the terminal emulator permanently to default settings.
     */
    @Override
    public void reset() {
        mScreen.reset();
        super.reset();
    }



    /**
     * Update the terminal emulator's state according to the new size of the terminal
     **/
    @Override
    public void updateSize(int columns, int rows) {
        updateSizeNew(columns, rows, mColumns, mRows, mCursorCol, mCursorRow);
    }

    /**
     * The six values are the size and cursor captured before the change; they are restored onto
     * the fields before the super call.
     */
    private void updateSizeNew(int columns, int rows, int mOldColumns, int mOldRows, int mOldCursorCol, int mOldCursorRow) {
        if ((mRows != rows) || (mColumns != columns) || (mCursorRow != mOldCursorRow) || (mCursorCol != mOldCursorCol)
                || (mOldRows != mRows) || (mOldColumns != mColumns)) {
            // Size checks run only when something differs, so an unchanged size returns early
            // without validation.
            if (columns <= 0) {
                throw new IllegalArgumentException("rows:" + columns);
            }
            if (rows <= 0) {
                throw new IllegalArgumentException("rows:" + rows);
            }
            // Locked on this, the same monitor append uses, so a resize never interleaves with
            // incoming bytes.
            synchronized (this) {
                mRows = mOldRows;
                mColumns = mOldColumns;
                mCursorCol = mOldCursorCol;
                mCursorRow = mOldCursorRow;
                super.updateSize(columns,rows);
            }
        }
    }

    @Override
    public void append(byte[] bytes, int offset, int length) {
        // Serialises appends with resizes, which lock the same object.
        synchronized (this) {
            super.append(bytes, offset, length);
        }
    }

    @Override
    protected void process(byte b, boolean andProcess) {
        super.process(b, andProcess);
        // when not on a tty, LF, VT and FF also return the cursor to the first column
        if(this.runningOnTyy==false){
        // Bytes 0x0A to 0x0C are LF, VT and FF; the column reset runs after the base class has
        // handled the byte.
        if((b>=0xa) && (b<=0xc)){
            setCursorCol(0);
        }}
    }
}
