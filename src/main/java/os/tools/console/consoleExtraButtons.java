/*
 * Builds and caches the list of extra keys the console shows: an optional push-pin toggle, the
 * fixed keys from staticButtons that preferences enable, then the stored alias keys. The list
 * lives in the shared buttons vector and is rebuilt lazily. updateButtons only sets needReload,
 * and the next getAllButtons or getShowKeys call runs reloadButtons. Rebuilds and invalidation
 * synchronize on buttons, while the getters read needReload outside that lock.
 */
package os.tools.console;

import android.content.Context;

import java.util.Vector;

import os.tools.manager.Preferences;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;

/**
 * A collection of extra/narrow keys
 */
public class consoleExtraButtons {
    /**
     * Whether the last rebuild produced any button; read through getShowKeys.
     */
    private static boolean showExtraKeys = true;
    /**
     * Starts true so that the first getter call builds the list.
     */
    private static boolean needReload = true;

    /**
     * Fixed key table. The two modifiers carry no command and are marked as switches. The rest
     * send their escape or control string and are marked repeteable, except the last two, which
     * are not.
     */
    private static consoleExtraButtons$extraButton[] staticButtons = new consoleExtraButtons$extraButton[]{
            // on/off modifiers
            new consoleExtraButtons$extraButton(R.string.key_ctl, null, false, true),
            new consoleExtraButtons$extraButton(R.string.key_alt, null, false, true),
            // single press buttons
            new consoleExtraButtons$extraButton(R.string.zt_key_arrowL, "\033[D", true, false),
            new consoleExtraButtons$extraButton(R.string.key_arrowU, "\033[A", true, false),
            new consoleExtraButtons$extraButton(R.string.key_arrowD, "\033[B", true, false),
            new consoleExtraButtons$extraButton(R.string.zt_key_arrowR, "\033[C", true, false),
            new consoleExtraButtons$extraButton(R.string.key_tab, "\011", true, false),
            new consoleExtraButtons$extraButton(R.string.key_esc, "\033", true, false),
            new consoleExtraButtons$extraButton(R.string.key_sup, "\033[3~", true, false),
            new consoleExtraButtons$extraButton(R.string.key_del, "\177", true, false),
            new consoleExtraButtons$extraButton(R.string.key_home, "\033[1~", true, false),
            new consoleExtraButtons$extraButton(R.string.key_end, "\033[4~", true, false),
            new consoleExtraButtons$extraButton(R.string.key_pgplus, "\033[5~", true, false),
            new consoleExtraButtons$extraButton(R.string.key_pgminus, "\033[6~", true, false),
            new consoleExtraButtons$extraButton(R.string.key_ins, "\033[2~", true, false),
            // Fn
            new consoleExtraButtons$extraButton(R.string.key_f1, "\033OP", true, false),
            new consoleExtraButtons$extraButton(R.string.key_f2, "\033OQ", true, false),
            new consoleExtraButtons$extraButton(R.string.key_f3, "\033OR", true, false),
            new consoleExtraButtons$extraButton(R.string.key_f4, "\033OS", true, false),
            new consoleExtraButtons$extraButton(R.string.key_f5, "\033[15~", true, false),
            new consoleExtraButtons$extraButton(R.string.key_f6, "\033[17~", true, false),
            new consoleExtraButtons$extraButton(R.string.key_f7, "\033[18~", true, false),
            new consoleExtraButtons$extraButton(R.string.key_f8, "\033[19~", true, false),
            new consoleExtraButtons$extraButton(R.string.key_f9, "\033[20~", true, false),
            new consoleExtraButtons$extraButton(R.string.key_f10, "\033[21~", true, false),
            new consoleExtraButtons$extraButton(R.string.key_f11, "\033[23~", true, false),
            new consoleExtraButtons$extraButton(R.string.key_f12, "\033[24~", true, false),
            // other
            new consoleExtraButtons$extraButton(R.string.key_sys, "\033[32~", false, false),
            new consoleExtraButtons$extraButton(R.string.key_pause, "\033[34~", false, false)    // Pause - CODE 34
    };

    private static Vector<consoleExtraButtons$extraButton> buttons = new Vector<consoleExtraButtons$extraButton>();

    /**
     * Returns the shared vector itself, not a copy, so a later rebuild clears and refills the
     * object a caller already holds.
     */
    public static Vector<consoleExtraButtons$extraButton> getAllButtons(Context context) {
        if (needReload)
            reloadButtons(context);
        return buttons;
    }

    /**
     * Returns the full fixed table, whatever the per-key visibility settings say.
     */
    public static consoleExtraButtons$extraButton[] getExtraButtons(Context context) {
        return staticButtons;
    }

    private static void reloadButtons(Context context) {
        synchronized (buttons) {
            buttons.clear();
            // static buttons.
            if (Preferences.getShowPushPin())
                buttons.add(new consoleExtraButtons$extraButton(R.string.pushpin, null, false, true));
            // Each fixed key is kept only if the per-key setting, looked up under its label text
            // from context.getString, allows it.
            if (Preferences.getShowExtraKeys(context))
                for (int i = 0; i < staticButtons.length; i++)
                    if (Preferences.getShowKey(context, context.getString(staticButtons[i].resNameId)))
                        buttons.add(staticButtons[i]);
            // preferences
            if (scriptManagerActivity.isInited(null) && Preferences.getShowAliasKeys()) {
                // getButtons rereads the alias preferences file on every rebuild, so edits show up
                // after the next invalidation.
                for (consoleExtraButtons$extraButton button : consoleExtraButtons$PreferencesAliasKeys.getButtons(context)) {
                    buttons.add(button);
                }
            }
            // clean up.
            if (Preferences.getShowPushPin())
                if (buttons.size() == 1)
                    buttons.clear();
            // Because the push-pin is added first, a size of one means nothing else qualified, so
            // the list is cleared and the keys are hidden. For example, push-pin on with all other
            // sources empty gives size 1, then 0, then showExtraKeys false.
            showExtraKeys = buttons.size() > 0;
            needReload = false;
        }
    }


    public static boolean getShowKeys(Context context) {
        if (needReload)
            reloadButtons(context);
        return showExtraKeys;
    }

    /**
     * Only marks the cache stale; no preferences are read until a getter runs.
     */
    public static void updateButtons() {
        synchronized (buttons) {
            needReload = true;
        }
    }
}
