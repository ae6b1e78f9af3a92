/*
 * Builds an on-screen keyboard of Key views for a terminal emulator input connection and turns
 * touches on those keys into sent characters or key codes. Every Key is created by an instantiate
 * method that ends in commonInstanceInit, which links the key back to this keyboard and registers
 * modifier keys as status listeners. Character keys are also kept in upLowKeys so that a shift
 * change can swap their labels. MiOnTouch handles a touch on a key: it sends on release, repeats
 * while a repeatable key is held, vibrates on press and shows one shared popup that enlarges the
 * touched key. Each Key takes its size from preferences, scaled by its width ratio and, for the
 * popup key, by a fixed big factor.
 */
package os.tools.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import os.devwom.smbrowserlibrary.utils.Misc;
import os.tools.console.EmulatorView;
import os.tools.console.smemulatorview.TermKeyListener.kStatusListener;
import os.tools.console.smemulatorview.TermKeyListener.kStatusListener.kStatus;
import os.tools.manager.Preferences;
import os.tools.scriptmanager.R;

public class Keyboard extends EmulatorView.BaseEmulatorInputConnection {
    private final Context mContext;
    private final Vibrator mVibrator;
    /**
     * Half the screen width in pixels, computed once here; a key whose left edge lies right of it
     * gets its popup aligned to its right edge instead of its left.
     */
    private final int HALF_WIDTH;
    /**
     * Static, so every construction overwrites it with 17 dip in pixels; it is the gap left
     * between a key and its popup.
     */
    public static int UP_OFFSET = 0;
    /**
     * In milliseconds: repeating starts only once the touch has been held more than 200 ms, and
     * after that at most once per gap of more than 100 ms.
     */
    private static final long START_REPEAT_TIME = 200, REPEAT_TIME = 100;
    /**
     * Holds every key made by instantiateKey, so onChangeSwitch can swap their labels on a shift
     * change.
     */
    Vector upLowKeys = new Vector();
    /**
     * At most one Alt-Fn key; instantiateAltFn throws on a second call.
     */
    private Key keyAltFn = null;
    private boolean keyAltFnPressed = false;
    /**
     * Holds every key-code key; an Alt-Fn release force-releases each of their flags.
     */
    Vector keyCodeKeys = new Vector();
    /**
     * The key touched last, so a second pointer going down can be turned into a release of that
     * key.
     */
    Key lastKey = null;

    /**
     * A single popup, reused for all keys, whose content view is a big Key.
     */
    private PopupWindow floatingKey;
    /**
     * The key the popup is showing now, or null; it lets showFloatingKey skip all work while the
     * finger stays on the same key.
     */
    private Key lastPopupAnchor;

    public Keyboard(EmulatorView emulatorView) {
        super(emulatorView);
        mContext = emulatorView.getContext();
        mVibrator = (Vibrator) mContext
                .getSystemService(Context.VIBRATOR_SERVICE);
        UP_OFFSET = Misc.getDipToPixel(mContext, 17);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        // Shifting right by one halves the width, e.g. 1080 gives 540.
        HALF_WIDTH = metrics.widthPixels >> 1;
        // The popup must exist before any touch, because showFloatingKey and dismissFloatingKey
        // use it without a null check.
        updateFloatingKey();
    }

    /**
     * Rebuilds the popup so it takes its size from the current preferences; measuring with 0
     * (unspecified) specs makes the key report its natural size, which becomes the popup size.
     */
    public void updateFloatingKey() {
        Key key = instantiateFloatingKey();
        key.measure(0, 0);
        this.floatingKey = new PopupWindow(key, key.getMeasuredWidth(),
                key.getMeasuredHeight());
        this.floatingKey.setAnimationStyle(0);
        key.setBackgroundColor(Color.BLACK);
        // Clearing the anchor makes the next showFloatingKey reload the new content.
        this.lastPopupAnchor = null;
    }

    /**
     * The first character is the main label and the second the shifted label; only the listed
     * digits and punctuation keep the shifted label visible as a small secondary text.
     */
    public Key instantiateKey(char text, char maysText) {
        Key key = new Key(mContext, false);
        switch (text) {
        case '`':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
        case '0':
        case '-':
        case '=':
        case '\\':
        case '/':
        case '[':
        case ']':
        case ';':
        case '\'':
        case ',':
        case '.':
            key.showMaysText = true;
        }

        // showMaysText must be set before setMaysText, which hides the secondary label when the
        // flag is false.
        key.setText(Character.toString(text));
        key.setMaysText(Character.toString(maysText));
        upLowKeys.add(key);
        return commonInstanceInit(key);
    }

    /**
     * The three images are shown for the unpressed, pressed and locked states in that order, as
     * chosen by onChange.
     */
    public Key instantiateKeyCodeKey(int int1, int int2, int int3, int keyFlag) {
        Key key = new Key(mContext, false);
        key.isKeyCodeKey = true;
        key.keyFlag = keyFlag;
        key.setImage(int1, int2, int3);
        return commonInstanceInit(key);

    }

    public Key instantiateKeyCodeKey(int image, int keyFlag) {
        Key key = new Key(mContext, false);
        key.isKeyCodeKey = true;
        key.keyFlag = keyFlag;
        key.setImage(image);
        return commonInstanceInit(key);

    }

    public Key instantiateKeyCodeKey(String str, int keyFlag) {
        Key key = new Key(mContext, false);
        key.isKeyCodeKey = true;
        key.keyFlag = keyFlag;
        key.setText(str);
        return commonInstanceInit(key);

    }

    private Key instantiateFloatingKey() {
        return commonInstanceInit(new Key(mContext, true));
    }

    /**
     * Makes the single Alt-Fn key; the assignment inside the return stores it in keyAltFn.
     */
    public Key instantiateAltFn(String str) {
        if (keyAltFn != null) {
            throw new RuntimeException("Unexpected");
        }
        Key key = new Key(mContext, false);
        key.setText(str);
        key.isAltFnKey = true;
        return commonInstanceInit(keyAltFn = key);
    }

    /**
     * Sets parent, which Key.onChange needs to reach onChangeSwitch. Key-code keys are collected,
     * and flags 57/58, 59/60 and 113/114 register for the ALT, CAP and CONTROL status. Other flags
     * get no listener.
     */
    private Key commonInstanceInit(Key key) {
        key.parent = this;
        if (key.isKeyCodeKey) {
            keyCodeKeys.add(key);
            switch (key.keyFlag) {
            case 57:
            case 58:
                registerListener(key, kStatusListener.Key.ALT);
                break;
            case 59:
            case 60:
                registerListener(key, kStatusListener.Key.CAP);
                break;
            case 113:
            case 114:
                registerListener(key, kStatusListener.Key.CONTROL);
                break;
            }
        }
        return key;
    }

    /**
     * Runs from a registered modifier's onChange. Only the CAP flags swap the labels of the
     * character keys, but any modifier change clears the Alt-Fn toggle.
     */
    final void onChangeSwitch(Key key, kStatus status) {
        switch (key.keyFlag) {
        case 59:
        case 60:
            for (Iterator i = upLowKeys.iterator(); i.hasNext();) {
                Key k = (Key) i.next();
                k.shiftPressed(status);
            }
            break;
        }
        setAltFnKeyPresed(false);
    }

    /**
     * Does nothing when there is no Alt-Fn key; the label turns green when on and goes back to the
     * theme text color when off.
     */
    private void setAltFnKeyPresed(boolean b) {
        if (keyAltFn != null) {
            keyAltFnPressed = b;
            int color;
            if (keyAltFnPressed) {
                color = Color.GREEN;
            } else {
                color = mContext.getResources().getColor(
                        R.color.button_flat_text);
            }
            keyAltFn.Text.setTextColor(color);
        }
    }

    /**
     * Key-code keys send their flag on release, or while moving if repeatable. For a press at 1000
     * ms, a move at 1150 sends nothing (150 is not over 200), a move at 1250 sends and records
     * 1250, a move at 1300 waits, and a move at 1360 sends again.
     */
    public void MiOnTouch(Key key, MotionEvent event) {
        int action = event.getAction();
        // A second pointer going down acts as a release of the last touched key
        if (lastKey != null && (action & MotionEvent.ACTION_MASK) == 5) {
            key = lastKey;
            action = MotionEvent.ACTION_UP;
        }
        // Set after the redirect, so a redirected event keeps the same lastKey.
        lastKey = key;
        if (key.isKeyCodeKey) {
            if (action == MotionEvent.ACTION_UP) {
                key.lastDownEvent = event.getEventTime();
                keyDownS(key.keyFlag);
            } else if (key.isRepetable && action == MotionEvent.ACTION_MOVE) {
                if (event.getEventTime() - key.lastDownEvent > REPEAT_TIME
                        && event.getEventTime() - event.getDownTime() > START_REPEAT_TIME) {
                    key.lastDownEvent = event.getEventTime();
                    keyDownS(key.keyFlag);
                }
            }

        } else if (key.isAltFnKey) {
            if (action == MotionEvent.ACTION_UP) {
                // Every key-code flag is force-released before the Alt-Fn state toggles.
                for (Object element : keyCodeKeys) {
                    forceReleaseS(((Key) element).keyFlag);
                }
                setAltFnKeyPresed(!keyAltFnPressed);
            }
        } else {
            if (action == MotionEvent.ACTION_UP) {
                try {
                    key.lastDownEvent = event.getEventTime();
                    // Sends the first character of the current label, which shiftPressed may have
                    // swapped to the shifted one; an IOException is printed and the key press is
                    // lost.
                    mapAndSend(key.Text.getText().charAt(0));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Vibrates for 30 ms only on the first touch, and only when the preference is on.
        if (action == MotionEvent.ACTION_DOWN
                && Preferences.getVibrateOnKeyboardKeyPress(mContext)) {
            mVibrator.vibrate(30);
        }
        // The popup follows down and move events; any other action, including the up made by the
        // redirect above, hides it.
        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_MOVE) {
            showFloatingKey(key);

        } else {
            dismissFloatingKey();
        }

    }

    /**
     * Reloads only when the anchor changes, copying whichever face of the key (image or text) is
     * visible into the popup key.
     */
    private synchronized void showFloatingKey(Key key) {
        if (this.lastPopupAnchor != key) {
            this.lastPopupAnchor = key;
            Key view = (Key) this.floatingKey.getContentView();
            if (key.image.getVisibility() == View.VISIBLE) {
                view.Text.setVisibility(View.GONE);
                view.image.setVisibility(View.VISIBLE);
                view.setImage(key.showingImage);
            } else {
                view.Text.setVisibility(View.VISIBLE);
                view.image.setVisibility(View.GONE);
                view.setText(key.Text.getText().toString());
            }
            view.setVisibility(View.VISIBLE);
            int location[] = new int[2];
            key.getLocationOnScreen(location);
            // With a half width of 540, a key at x=600 that is 100 wide and a popup 170 wide, offx
            // is -70, so the right edges of key and popup line up.
            int offx = (location[0] > HALF_WIDTH) ? key.getWidth()
                    - this.floatingKey.getWidth() : 0;
            // showAsDropDown places the popup below its anchor; shifting up by the key height plus
            // the popup height plus UP_OFFSET puts it wholly above the key. For example 100+170+45
            // gives -315.
            int offy = key.getHeight() + this.floatingKey.getHeight()
                    + UP_OFFSET;
            if (this.floatingKey.isShowing()) {
                // The popup is dismissed first so it can be shown again at the new anchor.
                this.floatingKey.dismiss();
            }
            this.floatingKey.showAsDropDown(key, offx, -offy);
        }
    }

    /**
     * Clearing the anchor makes the next show reload its content, even for the same key.
     */
    public synchronized void dismissFloatingKey() {
        this.lastPopupAnchor = null;
        this.floatingKey.dismiss();
    }

    /**
     * A button view inflated from a layout, with a main label, a secondary label and an image.
     */
    public static class Key extends FrameLayout implements kStatusListener {
        private static final float BIG_FACTOR = 1.7f;

        private Context mContext;
        /**
         * Images for the unpressed and locked states; imageResIdEnabled is the pressed image.
         */
        int imageResId;
        int imageResIdLocked;
        private int imageResIdEnabled;
        /**
         * Plain and shifted labels, which shiftPressed swaps between the two text views.
         */
        private String strLowCase;
        private String strUpCase;

        boolean isRepetable = false;
        long lastDownEvent = 0;

        Keyboard parent;
        boolean isKeyCodeKey;
        int keyFlag;
        TextView Text;
        private TextView maysText;
        ImageView image;
        /**
         * The resource shown now, copied into the popup by showFloatingKey.
         */
        int showingImage;
        /**
         * Kept so that later resizes reuse the same width multiplier.
         */
        float ratio;

        private final boolean isBig;

        private Key(Context context, AttributeSet attrs, boolean isBig) {
            super(context, attrs);
            this.isBig = isBig;
            init(context);
        }

        Key(Context context, boolean isBig) {
            super(context);
            this.isBig = isBig;
            init(context);
        }

        boolean isAltFnKey = false;
        boolean showMaysText = false;

        /**
         * Returns this so the call can be chained.
         */
        public Keyboard.Key setRepetable(boolean repetable) {
            this.isRepetable = repetable;
            return this;
        }

        final void setImage(int imageResId, int imageResIdEnabled,
                int imageResIdLocked) {
            this.imageResId = imageResId;
            this.imageResIdEnabled = imageResIdEnabled;
            this.imageResIdLocked = imageResIdLocked;
            setImage(imageResId);
        }

        private void init(Context context) {
            strLowCase = "";
            strUpCase = "";
            mContext = context;
            inflate(mContext, R.layout.key, this);
            maysText = (TextView) findViewById(R.id.mayskey);
            Text = (TextView) findViewById(R.id.key);
            image = (ImageView) findViewById(R.id.image);
            setWidthRatio(1f);
            setFocusable(false);
        }

        /**
         * Stores the text as the plain label and hides the image, then resizes the key.
         */
        final void setText(String str) {
            strLowCase = str;
            Text.setText(str);
            image.setVisibility(View.GONE);
            measure(0, 0);
            setWidthRatio(ratio);
            measure(0, 0);

        }

        /**
         * Hides the secondary label unless showMaysText was set before this call.
         */
        final void setMaysText(String str) {
            strUpCase = str;
            if (!showMaysText)
                maysText.setVisibility(View.GONE);
            maysText.setText(str);
            image.setVisibility(View.GONE);
            setWidthRatio(ratio);
        }

        public char getChar() {
            return Text.getText().charAt(0);
        }

        /**
         * Hides both labels so only the image shows.
         */
        final void setImage(int resid) {
            Text.setVisibility(View.GONE);
            maysText.setVisibility(View.GONE);
            showingImage = resid;
            image.setImageResource(resid);
            setWidthRatio(ratio);
        }

        /**
         * Creates FrameLayout params when the view has none, otherwise edits them in place;
         * setLayoutParams applies the change.
         */
        private void updateParams(View v, int width, int height) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(width, height);
            } else {
                lp.height = height;
                lp.width = width;
            }
            v.setLayoutParams(lp);
        }

        public void updateSize() {
            setWidthRatio(ratio);
        }

        /**
         * Width is the key-width preference times ratio, times 1.7 for the big key: 40 at ratio
         * 1.5 gives 60, or 102 when big. Height ignores ratio. A text size of 20 becomes 34 when
         * big, and the secondary label or a label of more than one character gets half of it,
         * rounded down. The image is resized only when it is visible.
         */
        public void setWidthRatio(final float ratio) {
            this.ratio = ratio;
            int width = (int) (Preferences.getConsoleKeyWidth(mContext) * ratio * (isBig ? BIG_FACTOR
                    : 1f));
            int height = (int) (Preferences.getConsoleKeyHeigth(mContext) * (isBig ? BIG_FACTOR
                    : 1f));
            setPadding(1, 0, 1, 0);
            updateParams(this, width, height);
            updateParams(((View) Text), width, height);
            final int scaledText = (int) (Preferences
                    .getConsoleKeyTextSizeSp(mContext) * (!isBig ? 1f : BIG_FACTOR));

            maysText.setTextSize(scaledText / 2);
            if (Text.getText().length() > 1)
                Text.setTextSize(scaledText / 2);
            else
                Text.setTextSize(scaledText);
            if (image.getVisibility() == View.VISIBLE) {
                image.setScaleType(ScaleType.FIT_CENTER);
                updateParams(image, width, height);
            }
        }

        /**
         * Maps the status to a text color and an icon, swaps the icon only while the image is
         * visible, then tells the keyboard; any other status throws.
         */
        @Override
        public void onChange(kStatus status) {
            int color;
            int resIcon;
            switch (status) {
            case UNPRESSED:
                color = getResources().getColor(R.color.button_flat_text);
                resIcon = imageResId;
                break;
            case PRESSED:
                color = Color.GREEN;
                resIcon = imageResIdEnabled;
                break;
            case LOCKED:
                color = Color.RED;
                resIcon = imageResIdLocked;
                break;
            default:
                throw new RuntimeException("UE");

            }
            Text.setTextColor(color);
            if (image.getVisibility() == View.VISIBLE) {
                image.setImageResource(resIcon);
                this.showingImage = resIcon;

            }
            parent.onChangeSwitch(this, status);
        }

        /**
         * UNPRESSED restores the plain label; PRESSED and LOCKED both show the shifted label as
         * the main text and the plain one as the secondary text.
         */
        final void shiftPressed(kStatus status) {
            switch (status) {
            case UNPRESSED:
                Text.setText(strLowCase);
                maysText.setText(strUpCase);
                break;
            case PRESSED:
            case LOCKED:
                Text.setText(strUpCase);
                maysText.setText(strLowCase);
                break;
            }
        }
    }

}
