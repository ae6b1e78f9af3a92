/*
 * Draws the transcript of the SMTerminalEmulator of the attached running script and turns hardware
 * keys, soft-keyboard text and extra-key buttons into strings written to that script's
 * androidShellPty. attachTo sets mData and mTermOut, and free clears them; while mData is null
 * nothing is drawn, sized or sent. The view's size in character cells, taken from the measured
 * font, sets both the emulator size and the pty window size whenever the font or the view size
 * changes. Scrolling moves mTopRow into the negative history rows, and any text sent sets it back
 * to 0.
 */
package os.tools.console;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.IOException;

import term.emulator.config.ColorScheme;
import os.tools.console.smemulatorview.SMTerminalEmulator;
import os.tools.console.smemulatorview.SMTextSizes;
import os.tools.console.smemulatorview.TermKeyListener;
import os.tools.console.smemulatorview.TranscriptScreen;
import os.tools.manager.Preferences;
import os.tools.manager.androidShellPty;
import os.tools.scriptmanager.R;
import os.tools.utils.onRepetableButtonListener;

/**
 * Shows the transcript of the attached script's terminal and sends it the keys typed (soft or
 * hardware keyboard, the extra-keys bar). Row numbers: 0 is the top of the terminal screen, the
 * history has negative rows; mTopRow is the row shown at the top of the view.
 */
public class EmulatorView extends View {

    /** The 16 ANSI colours. */
    private static final int[] PALETTE = { 0xff000000, 0xffcd0000, 0xff00cd00, 0xffcdcd00, 0xff0000ee,
            0xffcd00cd, 0xff00cdcd, 0xffe5e5e5, 0xff7f7f7f, 0xffff0000, 0xff00ff00, 0xffffff00, 0xff5c5cff,
            0xffff00ff, 0xff00ffff, 0xffffffff };

    /**
     * The shell of mData, kept for writing; null whenever no script is attached.
     */
    public androidShellPty mTermOut;
    private androidShellPty.dataEjecutando mData;
    private ConsoleActivity mParent;
    /**
     * register replaces this listener, so register must be called before registerControlListener
     * and registerAltListener, or their listeners stay on the replaced one.
     */
    private TermKeyListener mKeyListener = new TermKeyListener();
    private final EmulatorViewGestureDetector mGestureDetector;
    private DisplayMetrics mMetrics;

    private Paint mTextPaint;
    private final Paint mBackPaint = new Paint();
    /**
     * attachTo compares against this value, so the paint is rebuilt only when the size differs.
     */
    private int mFontSize = -1;
    /**
     * Start at 1 and are clamped to at least 1, so getRows and getCols never divide by zero.
     */
    private int mCharWidth = 1, mCharHeight = 1, mCharAscent;
    private int mTopRow = 0;

    private LinearLayout mExtraKeys;
    private boolean mShowExtraKeys = true;
    private boolean mForceShowExtraKeys = false;
    private boolean mPinned = false;
    /**
     * Uptime in ms until which onDraw shades the guide zone; 0 shades nothing.
     */
    private long mShowGuidesUntil = 0;

    public EmulatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new EmulatorViewGestureDetector(this);
        setVerticalScrollBarEnabled(true);
        setTextSize(SMTextSizes.DEFAULT_FONT);
    }

    public void setParent(ConsoleActivity parent) {
        mParent = parent;
    }

    public void setDensity(DisplayMetrics metrics) {
        mMetrics = metrics;
    }

    public void setExtraGestures(boolean extraGestures) {
        mGestureDetector.setExtraGestures(extraGestures);
    }

    public void register(TermKeyListener listener) {
        mKeyListener = listener;
    }

    public void registerControlListener(TermKeyListener.kStatusListener listener) {
        mKeyListener.registerListener(listener, TermKeyListener.kStatusListener.Key.CONTROL);
    }

    public void registerAltListener(TermKeyListener.kStatusListener listener) {
        mKeyListener.registerListener(listener, TermKeyListener.kStatusListener.Key.ALT);
    }

    public void setTextSize(int fontSize) {
        // SMTextSizes fills the character width, height and ascent into the first three slots;
        // only those are read here.
        int[] dims = new int[4];
        mTextPaint = SMTextSizes.computeTextSizes(fontSize, dims);
        mFontSize = fontSize;
        mCharWidth = Math.max(1, dims[0]);
        mCharHeight = Math.max(1, dims[1]);
        mCharAscent = dims[2];
        updateSize();
        invalidate();
    }

    public int getCharacterHeight() {
        return mCharHeight;
    }

    public int getRows() {
        // A height of 1000 px with rows of 24 px gives 41; a view not yet laid out has height 0
        // and still reports 1.
        return Math.max(1, getHeight() / mCharHeight);
    }

    public int getCols() {
        return Math.max(1, getWidth() / mCharWidth);
    }

    /** Rows that fit the longer side of the display, so a rotation loses no screen lines. */
    public int getMaxRows() {
        DisplayMetrics m = mMetrics != null ? mMetrics : getResources().getDisplayMetrics();
        // A 1080x2340 display with rows of 30 px gives 78, even in landscape, where getRows is
        // smaller.
        return Math.max(getRows(), Math.max(m.widthPixels, m.heightPixels) / mCharHeight);
    }

    private SMTerminalEmulator getEmulator() {
        androidShellPty.dataEjecutando data = mData;
        // mData is read once, so the null check and the call use the same object.
        return data == null ? null : data.getTE();
    }

    /** Shows the terminal of a running script here. */
    public void attachTo(androidShellPty.dataEjecutando data, int rows, int cols, int fontSize) {
        mData = data;
        mTermOut = data.getShell();
        // Every attached script starts on its live screen, not in the history.
        mTopRow = 0;
        // setTextSize also calls updateSize, so both branches resize the emulator and the pty to
        // this view.
        if (fontSize != mFontSize) {
            setTextSize(fontSize);
        } else {
            updateSize();
        }
        invalidate();
    }

    /** Lets the script go: nothing is drawn or sent until the next attachTo. */
    public void free() {
        mData = null;
        mTermOut = null;
    }

    public void reset() {
        mTopRow = 0;
        invalidate();
    }

    public String getTranscriptText() {
        SMTerminalEmulator te = getEmulator();
        if (te == null) {
            return "";
        }
        // Locks the emulator object, the same lock that onDraw holds while it reads the screen.
        synchronized (te) {
            return te.getTranscriptText();
        }
    }

    public void updatedUtf8() {
        SMTerminalEmulator te = getEmulator();
        if (te != null) {
            te.setDefaultUTF8Mode(Preferences.getConsoleUtf8());
        }
    }

    private void updateSize() {
        SMTerminalEmulator te = getEmulator();
        // Skipped before layout, when the size is 0, so the emulator is not shrunk to 1x1;
        // onSizeChanged runs it again once the view is measured.
        if (te != null && getWidth() > 0 && getHeight() > 0) {
            te.updateSize(getCols(), getRows());
            // The argument order differs: the pty takes rows then columns, the emulator columns
            // then rows.
            mData.getShell().setPtyWindowSize(getRows(), getCols());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateSize();
    }

    public int getTopRow() {
        return mTopRow;
    }

    public void setTopRow(int topRow) {
        mTopRow = topRow;
    }

    public int getActiveTranscriptRows() {
        SMTerminalEmulator te = getEmulator();
        return te == null ? 0 : te.getScreen().getActiveTranscriptRows();
    }

    public void mostrarScrollBars() {
        awakenScrollBars();
    }

    @Override
    protected int computeVerticalScrollRange() {
        // With 200 history rows and 40 visible rows the range is 240.
        return getActiveTranscriptRows() + getRows();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        // With those numbers, mTopRow 0 gives offset 200, which puts the thumb at the bottom, and
        // mTopRow -200 gives 0, the top.
        return getActiveTranscriptRows() + mTopRow;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getRows();
    }

    /**
     * Scroll with the extra gestures: a drag along the right edge moves through the whole history
     * like a scroll bar; elsewhere it scrolls row by row.
     */
    public float scrollFull(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, float remainder,
            EmulatorViewGestureDetector detector) {
        // Only a move whose current point is in the right tenth of the width jumps straight to a
        // position.
        if (e2.getX() > getWidth() * 9 / 10 && getHeight() > 0) {
            float pos = Math.max(0f, Math.min(1f, e2.getY() / getHeight()));
            // The finger's height picks the position: with 200 history rows, a finger at 25 % of
            // the height gives -round(200 × 0.75) = -150, the top gives -200 and the bottom 0.
            mTopRow = -Math.round(getActiveTranscriptRows() * (1f - pos));
            invalidate();
            mostrarScrollBars();
            // No distance is left over after a jump.
            return 0f;
        }
        // Otherwise the detector's realScroll gets this move's distance plus the remainder passed
        // in, and its result is returned.
        return detector.realScroll(remainder + distanceY);
    }

    public boolean onSingleTapUp(MotionEvent e) {
        // Taps go to the ConsoleActivity; with none set they are not consumed.
        return mParent != null && mParent.onSingleTapUp(e);
    }

    public void showContextMenuNor() {
        showContextMenu();
    }

    /** Shows for a while the zone whose tap shows or hides the extra keys. */
    public void showGestureGuides(int millis) {
        // Uses uptime, not the wall clock, and the delayed redraw removes the shading once the
        // time is over.
        mShowGuidesUntil = SystemClock.uptimeMillis() + millis;
        invalidate();
        postInvalidateDelayed(millis);
    }

    // Extra keys

    public void setExtaKeysLayout(LinearLayout extraKeys) {
        mExtraKeys = extraKeys;
        // Earlier buttons are removed, so calling this again does not duplicate them.
        extraKeys.removeAllViews();
        for (final consoleExtraButtons$extraButton button : consoleExtraButtons.getAllButtons(getContext())) {
            Button view = new Button(getContext());
            view.setText(button.isAlias ? button.getAlias() : getContext().getString(button.resNameId));
            view.setOnTouchListener(new onRepetableButtonListener(100, true, button.repeteable) {
                @Override
                public void onRepeat(View v) {
                    pressExtraButton(button);
                }
            });
            extraKeys.addView(view);
        }
        // Applies the current visibility to the new bar at once.
        updateExtraKeysVisibility();
    }

    final void pressExtraButton(consoleExtraButtons$extraButton button) {
        // Switch buttons change state instead of sending text: Ctrl and Alt go through the key
        // listener, and any other switch toggles mPinned, which freezes switchShowExtraKeys.
        if (button.isSwitch) {
            if (button.resNameId == R.string.key_ctl) {
                mKeyListener.pressModifier(TermKeyListener.kStatusListener.Key.CONTROL);
            } else if (button.resNameId == R.string.key_alt) {
                mKeyListener.pressModifier(TermKeyListener.kStatusListener.Key.ALT);
            } else {
                mPinned = !mPinned;
            }
        } else {
            send(button.pressCommand);
        }
    }

    public void switchShowExtraKeys() {
        // When pinned, the toggle is ignored, but the visibility is still applied again from the
        // preference.
        if (!mPinned) {
            mShowExtraKeys = !mShowExtraKeys;
        }
        updateExtraKeysVisibility();
    }

    public void forceShowExtraKeys(boolean show) {
        mForceShowExtraKeys = show;
        updateExtraKeysVisibility();
    }

    private void updateExtraKeysVisibility() {
        if (mExtraKeys == null) {
            return;
        }
        // The enclosing HorizontalScrollView is hidden when there is one, so no empty strip is
        // left.
        View bar = mExtraKeys.getParent() instanceof HorizontalScrollView ? (View) mExtraKeys.getParent() : mExtraKeys;
        // With the preference off the bar is always hidden, even when forced; otherwise the user's
        // choice or the force shows it.
        boolean show = consoleExtraButtons.getShowKeys(getContext()) && (mShowExtraKeys || mForceShowExtraKeys);
        bar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // Output to the script

    final void sendOrThrow(String s) throws IOException {
        androidShellPty out = mTermOut;
        // Null or empty strings, and text sent with no script attached, are dropped without an
        // error.
        if (out != null && s != null && s.length() > 0) {
            // Sending any text brings the view back to the live screen.
            mTopRow = 0;
            out.write(s);
        }
    }

    final void send(String s) {
        try {
            sendOrThrow(s);
        } catch (IOException e) {
            // Write errors are printed and dropped here; the input connection uses sendOrThrow to
            // receive them itself.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // True, so the system offers the soft keyboard to this view.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // TYPE_NULL asks the keyboard for plain key events and committed text, with no composing
        // or suggestions.
        outAttrs.inputType = EditorInfo.TYPE_NULL;
        return new BaseEmulatorInputConnection(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These keys keep their default handling and never reach the script.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event);
        }
        return handleKey(keyCode, event);
    }

    final boolean handleKey(int keyCode, KeyEvent event) {
        // With an event present, Shift sends nothing itself; a null event, from keyDownS, still
        // passes Shift to the key listener.
        if (event != null && (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT)) {
            return false; // a keyboard's own Shift acts through the event's meta state
        }
        // Modifier keys only change the listener's state and are consumed.
        if (mKeyListener.handleModifier(keyCode)) {
            return true;
        }
        // Special keys are mapped first; otherwise only the Shift bits of the meta state are kept,
        // so getUnicodeChar gives the shifted character without other modifiers folded in.
        String s = mKeyListener.keyCodeToString(keyCode);
        if (s == null && event != null) {
            int c = event.getUnicodeChar(event.getMetaState() & KeyEvent.META_SHIFT_MASK);
            // 0 means the key has no character, and the event is left to others.
            if (c == 0) {
                return false;
            }
            s = mKeyListener.mapChar(c);
        }
        send(s);
        // With no event and no mapping s is null; send ignores it and false is returned.
        return s != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    // Drawing

    private int color(int index, boolean fore, ColorScheme scheme) {
        // Indexes inside the palette take its colours; any other index takes the scheme's default
        // foreground or background.
        if (index < PALETTE.length) {
            return PALETTE[index];
        }
        return fore ? scheme.getForeColor() : scheme.getBackColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        SMTerminalEmulator te = getEmulator();
        // Nothing is drawn, not even the background, while no script is attached.
        if (te == null || mTextPaint == null) {
            return;
        }
        synchronized (te) {
            TranscriptScreen screen = te.getScreen();
            ColorScheme scheme = screen.getColorScheme();
            canvas.drawColor(scheme.getBackColor());
            int rows = getRows();
            // Columns are limited to the emulator's width, so the reads stay inside the line and
            // style arrays.
            int cols = Math.min(screen.getColumns(), getCols());
            for (int i = 0; i < rows; i++) {
                int row = mTopRow + i;
                // Rows above the history or below the screen stay as background: with mTopRow -5
                // and 3 history rows, the first two view rows are blank.
                if (row < -screen.getActiveTranscriptRows() || row >= screen.getScreenRows()) {
                    continue;
                }
                char[] line = screen.getLine(row);
                int[] styles = screen.getLineStyle(row);
                boolean cursorRow = row == te.getCursorRow();
                int y = i * mCharHeight;
                int start = 0;
                // Consecutive cells sharing a style form one run and one drawText call: styles A A
                // B give runs [0,2) and [2,3).
                while (start < cols) {
                    int style = styles[start];
                    int end = start + 1;
                    while (end < cols && styles[end] == style) {
                        end++;
                    }
                    drawRun(canvas, line, start, end, y, style, false, scheme);
                    start = end;
                }
                // The cursor cell is drawn again over its run with cursor set, which swaps its
                // colours.
                if (cursorRow && te.getCursorCol() < cols) {
                    int col = te.getCursorCol();
                    drawRun(canvas, line, col, col + 1, y, styles[col], true, scheme);
                }
            }
        }
        // The guide shades the top-right quarter, the zone named in showGestureGuides.
        if (SystemClock.uptimeMillis() < mShowGuidesUntil) {
            Paint guide = new Paint();
            guide.setColor(0x40ffffff);
            canvas.drawRect(getWidth() / 2, 0, getWidth(), getHeight() / 2, guide);
        }
    }

    private void drawRun(Canvas canvas, char[] line, int start, int end, int y, int style, boolean cursor, ColorScheme scheme) {
        int effect = TranscriptScreen.decodeEffect(style);
        int fore = color(TranscriptScreen.decodeForeColor(style), true, scheme);
        int back = color(TranscriptScreen.decodeBackColor(style), false, scheme);
        // Acts as an exclusive or: inverse text or the cursor swaps the colours, and an inverse
        // cell under the cursor shows normal colours.
        if (((effect & TranscriptScreen.INVERSE) != 0) != cursor) {
            int t = fore;
            fore = back;
            back = t;
        }
        int x = start * mCharWidth;
        // The scheme background is already painted by drawColor, so only a different background
        // needs a rectangle.
        if (back != scheme.getBackColor()) {
            mBackPaint.setColor(back);
            canvas.drawRect(x, y, end * mCharWidth, y + mCharHeight, mBackPaint);
        }
        mTextPaint.setColor(fore);
        mTextPaint.setFakeBoldText((effect & TranscriptScreen.BOLD) != 0);
        mTextPaint.setUnderlineText((effect & TranscriptScreen.UNDERLINE) != 0);
        // drawText takes a baseline, given as y minus mCharAscent, where y is the top of the row.
        canvas.drawText(line, start, end - start, x, y - mCharAscent, mTextPaint);
    }

    /**
     * Input from the soft keyboard and the app's own key views: texts and key codes become the
     * terminal's bytes, with the view's Ctrl/Alt/Shift state.
     */
    public static class BaseEmulatorInputConnection extends BaseInputConnection {
        private final EmulatorView mView;

        public BaseEmulatorInputConnection(EmulatorView view) {
            // false: not a full editor, so the connection keeps no editable text of its own.
            super(view, false);
            mView = view;
        }

        public void registerListener(TermKeyListener.kStatusListener listener, TermKeyListener.kStatusListener.Key key) {
            mView.mKeyListener.registerListener(listener, key);
        }

        public void keyDownS(int keyCode) {
            // With a null event, only key codes the key listener maps send anything.
            mView.handleKey(keyCode, null);
        }

        public void forceReleaseS(int keyCode) {
            mView.mKeyListener.forceRelease(keyCode);
        }

        public void mapAndSend(char c) throws IOException {
            mView.sendOrThrow(mView.mKeyListener.mapChar(c));
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            try {
                for (int i = 0; i < text.length(); i++) {
                    // A newline from the keyboard is sent as a carriage return, and each character
                    // goes through mapChar so the Ctrl and Alt state applies; the first
                    // IOException stops the rest of the text.
                    mapAndSend(text.charAt(i) == '\n' ? '\r' : text.charAt(i));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only key-down events act; key-up events are still reported as handled.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mView.handleKey(event.getKeyCode(), event);
            }
            return true;
        }

        @Override
        public boolean deleteSurroundingText(int leftLength, int rightLength) {
            // Each character deleted before the cursor becomes one DEL key press sent to the
            // script.
            for (int i = 0; i < leftLength; i++) {
                keyDownS(KeyEvent.KEYCODE_DEL);
            }
            return true;
        }
    }
}
