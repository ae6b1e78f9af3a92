/*
 * Shows a terminal emulator view attached to a shell or script process and lets the user drive it.
 * parseIntent accepts the intents the console handles. restaurar turns the intent action
 * ("reatach:<pid>", "script:<id>", a shell-scheme view, the external launch actions or a script-id
 * URI) into a process registered through androidShellPty and attached to emulatorView. A
 * saveStatus snapshot carries the process across configuration changes. The restaurada flag,
 * checked under the instance lock, makes restoration run once, after the first layout. The class
 * also builds a split on-screen keyboard beside the terminal, keeps the status bar current and
 * exposes a static controller that plugin processes use to reach the shown console.
 */
package os.tools.console;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar.OnMenuItemClickListener;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootFile;
import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.base.SMFragment$FloatingDialogCancelableDismissableBuilder;
import os.devwom.smbrowserlibrary.base.SMFragment$Toast;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.tools.batch.multiScriptsLauncher;
import os.tools.console.smemulatorview.TermKeyListener;
import os.tools.console.smemulatorview.fontSizeCols;
import os.tools.fileroottypes.FilerootFile;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.main.LauncherActivityMainFragment.TypeFragment;
import os.tools.main.SManagerApp;
import os.tools.main.launcherActivityReal;
import os.tools.manager.Preferences;
import os.tools.manager.androidShellPty;
import os.tools.manager.androidShellPty.scriptsButtons;
import os.tools.manager.fileops.modifyFiles;
import os.tools.manager.scriptManagerActivity;
import os.tools.manager.scriptOption;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.Misc;
import os.tools.utils.SMDaemon;
import os.tools.utils.SMDaemon$ScriptCtl$ScriptCtlException;
import os.tools.utils.termProcess$GUIHandlerControler;
import os.tools.widgets.Keyboard;
import os.tools.widgets.Keyboard.Key;

public class ConsoleActivity extends GUIFragmentControler implements OnMenuItemClickListener, OnClickListener,
		scriptsButtons, modifyFiles.Parent {

	/**
	 * The console on screen: set in onCreateViewSMFragment and cleared in onDestroyView. The
	 * static GUI controller reads it at call time and falls back to the application context when
	 * it is null.
	 */
	static ConsoleActivity shownConsole = null;

	/**
	 * Action prefixes followed by a number: "script:" plus a config record id, "reatach:" plus a
	 * process pid, for example "reatach:1234".
	 */
	private static final String ACTION_SCRIPT = "script:";
	/**
	 * Used as a URI prefix by runShell, so runShell(ctx, "ls") yields data "shell:ls", whose
	 * scheme equals SCHEME_SHELL.
	 */
	private static final String ACTION_SHELL = "shell:";
	private static final String ACTION_REATACH = "reatach:";
	private static final String SCHEME_SHELL = "shell";

	private static final String LAUNCH_SCRIPT = "os.tools.devwom.action.LAUNCH_SCRIPT";
	private static final String LAUNCH_SCRIPT2 = "os.tools.scriptmanager.action.LAUNCH_SCRIPT";
	private static final String RUN_AS_ROOT_EXTRA = "RUN_AS_ROOT_EXTRA";
	/**
	 * Also a prefix for numbered extras, RUN_ARGS_EXTRA1, RUN_ARGS_EXTRA2 and so on, read in
	 * restaurar.
	 */
	private static final String RUN_ARGS_EXTRA = "RUN_ARGS_EXTRA";
	public static final String ACTION_SCRIPTID_RUN = "os.devwom.smanager.ACTION_SCRIPTID_RUN";

	/**
	 * showing follows onSMShow/onSMHide and isInFront follows onResume/onPause. The console counts
	 * as visible only when both are true.
	 */
	boolean showing = false;
	boolean isInFront = false;
	/**
	 * The foreground process attached to emulatorView. Many methods dereference it directly, so
	 * they need restaurar to have attached a process first.
	 */
	androidShellPty.dataEjecutando ejecutando = null;
	Dialog dialogPlugin;
	/**
	 * Snapshot from getLastNonConfigurationInstance, consumed and set to null by invoqueRestaurar.
	 */
	private saveStatus salvado = null;
	modifyFiles filesModifier = null;
	/**
	 * Set by the first global layout. onSMShow restores the process only after this, once the font
	 * size has been applied to emulatorView.
	 */
	boolean globalLayoutDone;
	EmulatorView emulatorView;
	private TextView exitcode;
	private ImageView imgkill_close;
	private ScriptStatusHandler ssh;
	/**
	 * False while a restoration is pending. invoqueRestaurar sets it after running restaurar, and
	 * closeAndOpenNext, putInBG and onNewIntent reset it to request another.
	 */
	private boolean restaurada = false;
	/**
	 * One twenty-fifth of the longer display side, computed in restaurar; a 1920x1080 display
	 * gives 76.
	 */
	private int topMargin;

	private static final int NOTIFICATION_ID = 1;

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog and onPrepareDialog.
	 */
	private static final int DLG_PROGRESS = 1;
	private static final int DLG_PROGRESS_RO_ALERT = 2;
	private static final int DLG_PLUGIN = 3;

	Keyboard keyboard;
	/**
	 * Measured height of one key row. The keyboard touch listener divides the touch y by it to
	 * pick a row.
	 */
	int KeyboardRowHeight;

	static {
		androidShellPty.captureZombies();
	}

	/**
	 * Posts notification NOTIFICATION_ID, whose one-shot tap intent switches the launcher to the
	 * console fragment. askVisible calls it when no console is visible, and notifyPosibleVisible
	 * cancels it once one is.
	 */
	static void notifyGUIData() {
		long when = System.currentTimeMillis();
		Context context = SManagerApp.getContext();
		String contentTitle = "GUI";
		String contentText = "GUI data";
		Intent notificationIntent = launcherActivityReal.getSwitchToIntent(context, TypeFragment.CONSOLE, false);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_ONE_SHOT);

		Misc.addNotification(context, R.drawable.sb_icon, R.drawable.icon, contentTitle, contentText, true, when,
				contentIntent, NOTIFICATION_ID, true);
	}

	/**
	 * Holds what must survive a configuration change. Building one calls emulatorView.free(), so
	 * it is only created when the current view is being given up.
	 */
	private class saveStatus {
		final ConsoleActivity owner;
		final androidShellPty.dataEjecutando ejecutando;
		modifyFiles filesModifier = null;
		Dialog dialogPlugin = null;
		boolean statusBarInvisible;

		saveStatus(ConsoleActivity owner) {
			this.owner = owner;
			ejecutando = this.owner.ejecutando;
			filesModifier = owner.filesModifier;
			dialogPlugin = owner.dialogPlugin;
			// Stores the getToolbarVisibility result, which restaurar hands back to
			// setToolbarVisibility.
			statusBarInvisible = owner.getToolbarVisibility();
			owner.emulatorView.free();
		}
	}

	/**
	 * While a restoration is still pending, passes the unused snapshot on unchanged and marks it
	 * consumed. Otherwise it builds a new snapshot from the current state.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		synchronized (this) {
			if (!restaurada) {
				restaurada = true;
				return salvado;
			}
			super.onRetainNonConfigurationInstance();
			return new saveStatus(this);
		}
	}

	@Override
	public void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateViewSMFragment(inflater, container, savedInstanceState, R.layout.consoledialog);

		// Registered before any process is attached, so the static controller can find this
		// console from the start.
		shownConsole = this;

		setHasOptionsMenu(true);

		emulatorView = (EmulatorView) findViewById(R.id.out);
		emulatorView.setParent(this);
		registerForContextMenu(emulatorView);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		emulatorView.setDensity(metrics);
		emulatorView.setFocusable(true);
		emulatorView.setFocusableInTouchMode(true);
		emulatorView.requestFocus();
		// Reapplied in onSMShow and onResume so a changed preference takes effect without
		// recreating the view.
		emulatorView.setExtraGestures(Preferences.getExtraGestures(getBaseContext()));
		emulatorView.register(new TermKeyListener());

		emulatorView.setExtaKeysLayout((LinearLayout) findViewById(R.id.extrakeys));

		setLandscapeExtraKeys();

		// While a finger is down or moving over the extra-keys strip, the keys are forced visible,
		// and any other action releases them. Returning false leaves scrolling to the scroll view.
		OnTouchListener extrakeysListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					emulatorView.forceShowExtraKeys(true);
					break;
				default:
					emulatorView.forceShowExtraKeys(false);
					break;
				}
				return false;
			}
		};

		findViewById(R.id.extrakeysscroll).setOnTouchListener(extrakeysListener);

		// Ctrl and Alt modifier states are shown as the background colour of two separator views.
		emulatorView.registerControlListener(new StatusListenerView(this, findViewById(R.id.sep_ctl)));
		emulatorView.registerAltListener(new StatusListenerView(this, findViewById(R.id.sep_alt)));

		exitcode = (TextView) findViewById(R.id.exitcode);
		imgkill_close = (ImageView) findViewById(R.id.imgkill_close);

		imgkill_close.setOnClickListener(this);

		// Only stored here. It is applied after the first layout through invoqueRestaurar.
		salvado = (saveStatus) getLastNonConfigurationInstance();

		globalLayoutDone = false;

		// Runs once, then unregisters itself, so the text size and the restoration happen a single
		// time per view.
		emulatorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				globalLayoutDone = true;
				emulatorView.setTextSize(Preferences.getFontSize(getBaseContext()));
				invoqueRestaurar();
				emulatorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}

		});

		// Process callbacks: an exit refreshes the exit code, button icon and menu, and new output
		// redraws the emulator.
		ssh = new ScriptStatusHandler() {

			@Override
			void onProcessExit(int exitCode) {
				setExitCode();
			}

			@Override
			void onData() {
				emulatorView.invalidate();
			}
		};
		// Marks restoration as pending so the layout listener performs it.
		restaurada = false;
	}

	@Override
	public boolean useSmallTitle() {
		return true;
	}

	@Override
	public boolean titleCanBeCollapsed() {
		return true;
	}

	/**
	 * Only layouts holding both the left_keys and right_keys containers get the split keyboard.
	 * Without them every landscape-key method does nothing.
	 */
	private boolean canDisplayLandscapeExtraKeys() {
		return findViewById(R.id.left_keys) != null && findViewById(R.id.right_keys) != null;
	}

	final void removeLandscapeExtraKeys() {
		if (canDisplayLandscapeExtraKeys()) {
			LinearLayout leftkeys = (LinearLayout) findViewById(R.id.left_keys);
			LinearLayout rigthkeys = (LinearLayout) findViewById(R.id.right_keys);

			leftkeys.removeAllViews();
			rigthkeys.removeAllViews();
		}
	}

	/**
	 * Builds the split keyboard. Each character row is cut to at most twice its key count and
	 * padded with "x" to at least that count. The left half takes the first extraKeys[row]
	 * characters and the right half the last ones, each paired with the shifted character at the
	 * same index. For example "1234567890" with 5 gives 12345 and 67890. "asdfghjkl" with 5 gives
	 * asdfg and, from index 9-5=4, ghjkl.
	 */
	final void setLandscapeExtraKeys() {
		if (canDisplayLandscapeExtraKeys()) {
			if (!Preferences.dontShowLandscapeExtraKeys(getBaseContext())) {
				Context context = getBaseContext();
				int extraKeys[] = { 5, 5, 5, 4 };
				String extraKeysC[] = { "1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm;" };
				String extraKeysN[] = { "!@#$%^&*()", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM:" };

				int row;
				// One slot more than the character rows, for the bottom row added after the loop.
				LinearLayout rowViews[] = new LinearLayout[extraKeys.length + 1];
				LinearLayout rowViewsR[] = new LinearLayout[extraKeys.length + 1];
				LinearLayout leftkeys = (LinearLayout) findViewById(R.id.left_keys);
				LinearLayout rigthkeys = (LinearLayout) findViewById(R.id.right_keys);

				keyboard = new Keyboard(emulatorView);
				for (row = 0; row < extraKeys.length; row++) {
					extraKeysC[row] = extraKeysC[row].substring(0, Math.min(extraKeysC[row].length(), 2 * extraKeys[row]));
					extraKeysN[row] = extraKeysN[row].substring(0, Math.min(extraKeysN[row].length(), 2 * extraKeys[row]));
					while (extraKeysC[row].length() < extraKeys[row]) {
						extraKeysC[row] += "x";
					}
					while (extraKeysN[row].length() < extraKeys[row]) {
						extraKeysN[row] += "x";
					}

					rowViews[row] = new LinearLayout(context);
					rowViews[row].setOrientation(LinearLayout.HORIZONTAL);
					for (int idx = 0; idx < extraKeys[row]; idx++) {

						Key vak = keyboard.instantiateKey(extraKeysC[row].charAt(idx), extraKeysN[row].charAt(idx));
						rowViews[row].addView(vak);
					}
					leftkeys.addView(rowViews[row]);

					rowViewsR[row] = new LinearLayout(context);
					rowViewsR[row].setOrientation(LinearLayout.HORIZONTAL);
					for (int idx = extraKeysN[row].length() - extraKeys[row]; idx < extraKeysN[row].length(); idx++) {
						Key vak = keyboard.instantiateKey(extraKeysC[row].charAt(idx), extraKeysN[row].charAt(idx));

						rowViewsR[row].addView(vak);
					}
					rigthkeys.addView(rowViewsR[row]);
				}
				// The loop leaves row at 4, so index 4 is the bottom row, row-1 is the zxcv row
				// and row-2 the asdf row.
				rowViews[row] = new LinearLayout(context);
				rowViews[row].setOrientation(LinearLayout.HORIZONTAL);
				rowViewsR[row] = new LinearLayout(context);
				rowViews[row].setOrientation(LinearLayout.HORIZONTAL);
				leftkeys.addView(rowViews[row]);
				rigthkeys.addView(rowViewsR[row]);

				// dele y return
				rowViewsR[row - 2].removeViewAt(0);

				// Tab goes in front of the left zxcv row, and delete and enter go at the ends of
				// the two lower right rows.
				rowViews[row - 1].addView(keyboard.instantiateKeyCodeKey(R.drawable.keyboard_tab_holo, KeyEvent.KEYCODE_TAB), 0);
				rowViewsR[row - 2].addView(keyboard.instantiateKeyCodeKey(R.drawable.keyboard_delete_holo,
						KeyEvent.KEYCODE_DEL).setRepetable(true));
				rowViewsR[row - 1].addView(keyboard.instantiateKeyCodeKey(R.drawable.keyboard_return_holo,
						KeyEvent.KEYCODE_ENTER).setRepetable(true));

				// shift cntral inferior
				Key shiftL = keyboard.instantiateKeyCodeKey(R.drawable.keyboard_shift, R.drawable.keyboard_shift_enabled,
						R.drawable.keyboard_shift_locked, KeyEvent.KEYCODE_SHIFT_LEFT);
				rowViews[row + 0].addView(shiftL);

				// controles extras inferiores
				rowViews[row + 0].addView(keyboard.instantiateKeyCodeKey("Ctl", KeyEvent.KEYCODE_CTRL_LEFT));
				rowViews[row + 0].addView(keyboard.instantiateKeyCodeKey("Alt", KeyEvent.KEYCODE_ALT_LEFT));
				Key spaceL = keyboard.instantiateKeyCodeKey(R.drawable.keyboard_space_holo, KeyEvent.KEYCODE_SPACE)
						.setRepetable(true);
				spaceL.setWidthRatio(2f);
				rowViews[row + 0].addView(spaceL);

				Key spaceR = keyboard.instantiateKeyCodeKey(R.drawable.keyboard_space_holo, KeyEvent.KEYCODE_SPACE)
						.setRepetable(true);
				spaceR.setWidthRatio(2f);
				rowViewsR[row + 0].addView(spaceR);
				rowViewsR[row + 0].addView(keyboard.instantiateKey(',', '<'));
				rowViewsR[row + 0].addView(keyboard.instantiateKey('.', '>'));
				Key shiftR = keyboard.instantiateKeyCodeKey(R.drawable.keyboard_shift, R.drawable.keyboard_shift_enabled,
						R.drawable.keyboard_shift_locked, KeyEvent.KEYCODE_SHIFT_RIGHT);
				rowViewsR[row + 0].addView(shiftR);

				// Crear fila de special chars
				LinearLayout tmpRow = new LinearLayout(context);
				tmpRow.setOrientation(LinearLayout.HORIZONTAL);
				tmpRow.addView(keyboard.instantiateKeyCodeKey("Esc", KeyEvent.KEYCODE_ESCAPE).setRepetable(true));
				tmpRow.addView(keyboard.instantiateKey('-', '_'));
				tmpRow.addView(keyboard.instantiateKey('=', '+'));
				tmpRow.addView(keyboard.instantiateKey('[', '{'));
				tmpRow.addView(keyboard.instantiateKey(']', '}'));
				leftkeys.addView(tmpRow, 0);

				tmpRow = new LinearLayout(context);
				tmpRow.setOrientation(LinearLayout.HORIZONTAL);
				tmpRow.addView(keyboard.instantiateKey('`', '~'));
				tmpRow.addView(keyboard.instantiateKey('\\', '|'));
				tmpRow.addView(keyboard.instantiateKey('\'', '"'));
				tmpRow.addView(keyboard.instantiateKey('/', '?'));
				leftkeys.addView(tmpRow, 0);

				// Crear direcciones, página arriba abajo etc..
				tmpRow = new LinearLayout(context);
				tmpRow.setOrientation(LinearLayout.HORIZONTAL);
				tmpRow.addView(keyboard.instantiateKeyCodeKey("Sup", KeyEvent.KEYCODE_FORWARD_DEL).setRepetable(true));
				tmpRow.addView(keyboard.instantiateKeyCodeKey(R.drawable.keyboard_left, KeyEvent.KEYCODE_DPAD_LEFT)
						.setRepetable(true));
				tmpRow.addView(keyboard.instantiateKeyCodeKey(R.drawable.keyboard_down, KeyEvent.KEYCODE_DPAD_DOWN)
						.setRepetable(true));
				tmpRow.addView(keyboard.instantiateKeyCodeKey(R.drawable.keyboard_right, KeyEvent.KEYCODE_DPAD_RIGHT)
						.setRepetable(true));
				tmpRow.addView(keyboard.instantiateKeyCodeKey("Pdw", KeyEvent.KEYCODE_PAGE_DOWN));
				rigthkeys.addView(tmpRow, 0);

				tmpRow = new LinearLayout(context);
				tmpRow.setOrientation(LinearLayout.HORIZONTAL);
				tmpRow.addView(keyboard.instantiateKeyCodeKey("Ins", KeyEvent.KEYCODE_INSERT));
				tmpRow.addView(keyboard.instantiateKeyCodeKey("Home", KeyEvent.KEYCODE_MOVE_HOME));
				tmpRow.addView(keyboard.instantiateKeyCodeKey(R.drawable.keyboard_up, KeyEvent.KEYCODE_DPAD_UP));
				tmpRow.addView(keyboard.instantiateKeyCodeKey("End", KeyEvent.KEYCODE_MOVE_END));
				tmpRow.addView(keyboard.instantiateKeyCodeKey("Pup", KeyEvent.KEYCODE_PAGE_UP));
				rigthkeys.addView(tmpRow, 0);

				// Measuring with zero specs gives the row's natural height. The touch listener
				// treats every row as this tall.
				tmpRow.measure(0, 0);
				KeyboardRowHeight = tmpRow.getMeasuredHeight();
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(metrics);
				// Half the screen width. Raw touches at or right of it, for example x >= 960 on a
				// 1920-pixel screen, are routed to the right block.
				int center = metrics.widthPixels >> 1;
				// Routes a touch to a key by geometry. The first pointer's screen position is
				// converted into the left or right block. The row is y0 / KeyboardRowHeight, for
				// example 130 / 60 = row 2. The key is found by adding up child widths. The event
				// then goes to keyboard.MiOnTouch. Touches outside the block or past the last key
				// dismiss the floating key, and every event is consumed.
				OnTouchListener keysTouchListener = new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// Multi-pointer moves are still consumed because the method returns true
						// below.
						if (event.getPointerCount() > 1 && event.getAction() == MotionEvent.ACTION_MOVE) {
							// multi-touch moves are ignored
						} else {
							int x0 = 0, y0 = 0;
							int[] xy1;

							xy1 = new int[2];
							v.getLocationOnScreen(xy1);
							x0 = xy1[0] + (int) event.getX(0);
							y0 = xy1[1] + (int) event.getY(0);
							View currTxV = leftkeys;
							if (event.getRawX() >= center)
								currTxV = rigthkeys;
							currTxV.getLocationOnScreen(xy1);
							x0 -= xy1[0];
							y0 -= xy1[1];
							int w1 = currTxV.getWidth();
							int h1 = currTxV.getHeight();

							if ((x0 < 0 || y0 < 0 || x0 >= w1 || y0 >= h1)) {
								hideFloating();
							} else {
								int idx = y0 / KeyboardRowHeight;
								LinearLayout ll = ((LinearLayout) (((LinearLayout) currTxV).getChildAt(idx)));
								int xi = 0;
								for (int idx2 = 0; idx2 < ll.getChildCount(); idx2++) {
									Key vx = ((Key) (ll.getChildAt(idx2)));
									View vi = vx;
									int xf = xi + vi.getWidth();
									// A touch exactly on a boundary goes to the left key, because
									// keys are scanned left to right.
									if (x0 >= xi && x0 <= xf) {
										keyboard.MiOnTouch(vx, event);
										return true;
									}
									xi = xf;
								}
								hideFloating();
							}
						}
						return true;
					}

					private void hideFloating() {
						keyboard.dismissFloatingKey();
					}
				};

				// Lets the scroll view scroll first, then also routes the touch to the keys only
				// while the key block is shorter than the emulator.
				OnTouchListener scrollListener = new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						v.onTouchEvent(event);
						if (rigthkeys.getHeight() < emulatorView.getHeight()) {
							keysTouchListener.onTouch(v, event);
						}
						return true;
					};

				};

				rigthkeys.setOnTouchListener(keysTouchListener);
				leftkeys.setOnTouchListener(keysTouchListener);
				findViewById(R.id.right_scroll).setOnTouchListener(scrollListener);
				findViewById(R.id.left_scroll).setOnTouchListener(scrollListener);

			}
		}
	}

	/**
	 * Removes the current process from androidShellPty's lists. A negative pid means there is
	 * nothing left to show, so the console exits. Otherwise a reattach intent for the returned pid
	 * is set and restored at once. The snapshot is cleared and restaurada reset first so
	 * invoqueRestaurar is not skipped.
	 */
	final void closeAndOpenNext() {
		Intent i = new Intent(getBaseContext(), launcherActivity.class);
		salvado = null;
		restaurada = false;
		int pid = androidShellPty.removeFromFGBG(ejecutando);
		if (pid < 0) {
			restaurada = true;
			if (((launcherActivityReal) getActivity()).exitConsole()) {
			}
		} else {
			i.setAction(ACTION_REATACH + pid);
			setIntent(i);
			invoqueRestaurar();
		}
	}

	/**
	 * The guarded entry point to restaurar, used after layout, by closeAndOpenNext and by
	 * onNewIntent. It runs at most once until restaurada is reset.
	 */
	final void invoqueRestaurar() {
		synchronized (this) {
			if (!restaurada) {
				restaurar(salvado);
				salvado = null;
				restaurada = true;
			}
		}
	}

	@Override
	public void onSMShow() {
		super.onSMShow();

		if (emulatorView != null) {
			emulatorView.requestFocus();
			emulatorView.setExtraGestures(Preferences.getExtraGestures(getBaseContext()));
		}

		// After the first layout, every show reattaches the preferred process, or takes the
		// FAKE_ACTION path in restaurar, which starts a shell when there is none.
		if (globalLayoutDone) {

			int prefered = androidShellPty.getPreferredToReatach();
			if (prefered < 0) {
				Intent i = new Intent();
				i.setAction(FAKE_ACTION);
				setIntent(i);
				restaurar(null);
			} else {
				Intent i = new Intent();
				i.setAction(ACTION_REATACH + prefered);
				setIntent(i);
				restaurar(null);
			}
		}
		showing = true;
		notifyPosibleVisible();
	}

	/**
	 * Only when the console is both shown and in front: it clears the new-background-script and
	 * GUI notifications, tells the process it is visible and refreshes the process buttons.
	 */
	private void notifyPosibleVisible() {
		if (showing && isInFront) {
			synchronized (this) {
				multiScriptsLauncher.clearNotifyNewBgScript(getBaseContext());
				Misc.cancelNotification(getBaseContext(), NOTIFICATION_ID);
				if (ejecutando != null) {
					ejecutando.notifyIsVisible();
					addBGButtons();
				}
			}
		}
	}

	@Override
	public void onSMHide() {
		super.onSMHide();
		showing = false;
	}

	/**
	 * Dispatches on the intent action. The recursive calls always rewrite the intent to a reattach
	 * or ACTION_MAIN action, and a reattach never recurses, so the recursion ends.
	 */
	private void restaurar(Object salvado) {
		synchronized (this) {

			// finish() sets the intent to null, so a null intent means the console is closing.
			if (getIntent() == null) {
				finish();
				return;
			}

			Display display = getActivity().getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int heigth = display.getHeight();
			topMargin = (Math.max(width, heigth)) / 25;

			if (salvado == null) {
				String action = getIntent().getAction();
				// "reatach:1234" yields pid 1234. If setInFG finds no such process, the console
				// closes.
				if (action.startsWith(ACTION_REATACH)) {
					ejecutando = androidShellPty.setInFG(Integer.valueOf(action.replace(ACTION_REATACH, "")), showing && isInFront,
							emulatorView.getRows(), emulatorView.getCols(), emulatorView.getMaxRows(), ssh);

					if (ejecutando == null) {
						finish();
						return;
					}
					emulatorView.attachTo(ejecutando, emulatorView.getRows(), emulatorView.getCols(), ejecutando.getFontSize());
				} else {
					configScript script = null;
					if (action.equals(Intent.ACTION_MAIN)) {
						// ACTION_MAIN only reattaches. With no preferred process it keeps an
						// already-empty console as is, and with a process attached it throws.
						int prefered = androidShellPty.getPreferredToReatach();
						if (prefered >= 0) {
							Intent i = new Intent();
							i.setAction(ACTION_REATACH + prefered);
							setIntent(i);
							restaurar(null);
							return;
						} else if (ejecutando == null) {
							return;
						} else {
							throw new RuntimeException("Unexpected");
						}
					} else if (action.startsWith(ACTION_SCRIPT)) {
						long id = Integer.valueOf(action.replace(ACTION_SCRIPT, ""));
						script = configScriptDB.getRecord(getBaseContext(), id);

					} else if (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_MAIN)
							|| action.equals(FAKE_ACTION)) {

						Uri uri = getIntent().getData();
						String scheme = null;
						if (uri != null) {
							scheme = uri.getScheme();
						}

						// Another view scheme is rejected with a toast, and the console closes.
						if (action.equals(Intent.ACTION_MAIN) || (scheme != null && scheme.equals(SCHEME_SHELL))
								|| action.equals(FAKE_ACTION)) {
							FilerootFile.initFilerrot(getBaseContext());

							// An explicit shell: URI always starts a new shell. Other routes first
							// reattach to a preferred process if one exists.
							if (scheme == null || !scheme.equals(SCHEME_SHELL)) {
								int pid = androidShellPty.getPreferredToReatach();
								if (pid >= 0) {
									Intent i = new Intent();
									i.setAction(ACTION_REATACH + pid);
									setIntent(i);
									restaurar(null);
									return;
								}
							}

							// Working directory: the intent data path, otherwise the current
							// directory of the script manager's browser when that is a plain file
							// root. It stays null when the script manager is not initialised.
							String workingDir = null;
							if (scriptManagerActivity.isInited(getActivity())) {
								if (getIntent().getData() != null) {
									workingDir = getIntent().getData().getPath();
								} else {
									FileBrowserExecutor executor = ((scriptManagerActivity) ((launcherActivity) getActivity())
											.getFragment(TypeFragment.SCRIPT_MANAGER)).getCurrentExecutor();
									SMBFileroot currDir = executor.getCurrentSMBFileroot();
									if (currDir instanceof SMBFilerootFile) {
										workingDir = currDir.getRealPath();
									}
								}
							}

							ScriptShell tmpscript = new ScriptShell(workingDir);
							if (Preferences.getShShowIssuesTooltip()) {
								AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
								ad.setMessage(R.string.sh_shellconfigure);
								ad.setPositiveButton(R.string.ok, null);
								ad.setNegativeButton(R.string.dontask, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Preferences.disableShShowIssuesTooltip();
									}
								});
								ad.show();
							}
							// Flag index 1 is the run-as-root flag, as the external launch branch
							// shows. The new shell follows the daemon's root mode.
							tmpscript.setFlag(SMDaemon.getRootMode(), 1);
							script = tmpscript;
						} else {
							SMFragment$Toast.makeText(this, "Unrecogniced scheme " + scheme, Toast.LENGTH_LONG).show();
							finish();
							return;
						}

					} else if (action.equals(LAUNCH_SCRIPT) || action.equals(LAUNCH_SCRIPT2)) {
						FilerootFile.initFilerrot(getBaseContext());
						String path = getIntent().getData().getPath();
						String extra = null;
						SMBFileroot filerootFile = new FilerootFile(path);
						boolean isroot = getIntent().getBooleanExtra(RUN_AS_ROOT_EXTRA, false);
						configScript tmpscript = new configScript(path);

						tmpscript.setAlias(filerootFile.getName());
						ArrayList<String> aextras = new ArrayList<String>();
						// Reads RUN_ARGS_EXTRA1 up to RUN_ARGS_EXTRA256 and stops at the first
						// missing one. With extras 1, 2 and 4, only two arguments are taken. With
						// none, the string-array extra is used instead.
						for (int i = 1; i <= 256; i++) {
							extra = getIntent().getStringExtra(RUN_ARGS_EXTRA + i);
							if (extra == null)
								break;

							aextras.add(extra);
						}
						if (aextras.size() > 0) {
							String extras[] = new String[aextras.size()];
							for (int i = 0; i < extras.length; i++) {
								extras[i] = aextras.get(i);
							}
							tmpscript.setArgs(extras);
						} else {
							tmpscript.setArgs(getIntent().getStringArrayExtra(RUN_ARGS_EXTRA));
						}
						tmpscript.setFlag(isroot, 1);
						script = tmpscript;
					} else if (action.equals(ACTION_SCRIPTID_RUN)) {
						FilerootFile.initFilerrot(getBaseContext());
						String path = getIntent().getDataString().replace("scriptid://scriptid/id/", "");
						long id = Long.valueOf(path);
						script = configScriptDB.getRecord(getBaseContext(), id);
						if (script == null) {
							SMFragment$Toast.makeText(this, getString(R.string.scriptconfigdeleted, id), Toast.LENGTH_SHORT).show();
							setIntent(new Intent(Intent.ACTION_MAIN));
							restaurar(null);
							return;
						}
						script.setAlias(script.getBaseName());
						script.setFlag(script.getFlag(1), 1);
					} else {
						throw new RuntimeException("Unexpected action " + action.toString());
					}

					if (script == null) {
						SMFragment$Toast
								.makeText(this,
										getString(R.string.scriptnotexists) + "(" + getIntent().getAction() + ")",
										1).show();
						finish();
						return;
					}

					androidShellPty sp = null;
					try {
						// The process receives SM_LAUNCHER=MANUAL in its environment and the
						// static controller for plugin GUI requests.
						sp = script.runAsync(staticGUIController, emulatorView.getRows(), emulatorView.getCols(), true,
								new String[] { "SM_LAUNCHER=MANUAL" }, null);
					} catch (SMDaemon$ScriptCtl$ScriptCtlException e) {
						SMFragment$Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
						// Only a shell that was asked to run as root is retried, without root. If
						// it still fails, the console falls back to ACTION_MAIN.
						if (script instanceof ScriptShell && script.getFlag(1)) {
							script.setFlag(false, 1);
							try {
								sp = script.runAsync(staticGUIController, emulatorView.getRows(), emulatorView.getCols(), true,
										new String[] { "SM_LAUNCHER=MANUAL" }, null);
							} catch (SMDaemon$ScriptCtl$ScriptCtlException e2) {
								e2.printStackTrace();
							}
						}
						if (sp == null) {
							setIntent(new Intent(Intent.ACTION_MAIN));
							restaurar(null);
							return;
						}
					}

					// Registers the new process as foreground, with the preference font size
					// stored on its record.
					ejecutando = androidShellPty.addInFG(sp, script.getAlias(), Preferences.getFontSize(getBaseContext()), showing
							&& isInFront, emulatorView.getRows(), emulatorView.getCols(), emulatorView.getMaxRows(), ssh);

					emulatorView.attachTo(ejecutando, emulatorView.getRows(), emulatorView.getCols(), ejecutando.getFontSize());
				}
				setBarValues();
				addBGButtons();
			} else {
				// Takes the process, file modifier and plugin dialog from the snapshot and rebinds
				// the modifier to this instance.
				saveStatus ss = (saveStatus) salvado;
				ejecutando = ss.ejecutando;
				filesModifier = ss.filesModifier;
				dialogPlugin = ss.dialogPlugin;
				if (filesModifier != null) {
					filesModifier.setParent(this);
				}
				if (ejecutando != null) {
					emulatorView.attachTo(ejecutando, emulatorView.getRows(), emulatorView.getCols(), ejecutando.getFontSize());
					setBarValues();
				}
				setToolbarVisibility(ss.statusBarInvisible);
			}
		}
	}

	/**
	 * Rebuilds the process button list from scratch each call.
	 */
	final void addBGButtons() {
		LinearLayout shellLayout = (LinearLayout) findViewById(R.id.openedshells_list);
		shellLayout.removeAllViewsInLayout();
		androidShellPty.addBGButtons(shellLayout);
	}

	/**
	 * Requires an attached process. The root icon is full or greyed. The wake-lock icon shows when
	 * the process holds a wake lock, shows greyed when the preference enables wake locks, and is
	 * otherwise invisible but keeps its space.
	 */
	private void setBarValues() {
		boolean isroot = ejecutando.getShell().isRunningAsRoot();
		setExitCode();
		ImageView wl = (ImageView) findViewById(R.id.wakelock);
		scriptOption.setImageViewIcon((ImageView) findViewById(R.id.imgrunasroot), R.drawable.runasroot, isroot);
		if (isroot) {
			((ImageView) findViewById(R.id.imgrunasroot)).setImageResource(R.drawable.runasroot);
		} else {
			((ImageView) findViewById(R.id.imgrunasroot)).setImageBitmap(Bitmaps.getBitmapGrayedResource(R.drawable.runasroot));
		}
		((ImageView) findViewById(R.id.imgrunasroot)).setVisibility(View.VISIBLE);

		if (ejecutando.getShell().isWakeLocker()) {
			wl.setVisibility(View.VISIBLE);
			scriptOption.setImageViewIcon(wl, R.drawable.runwakelock, true);
		} else {
			scriptOption.setImageViewIcon(wl, R.drawable.runwakelock, false);
			if (Preferences.getWakeLockEnabled(getBaseContext())) {
				wl.setVisibility(View.VISIBLE);
			} else {
				wl.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * Once the process has exited, shows its return code in the colour from getExitCodeClor. The
	 * kill button becomes a close button then, and the menu is rebuilt because its items depend on
	 * the running state.
	 */
	final void setExitCode() {
		if (!ejecutando.getShell().isRunning()) {
			int varRetCode = ejecutando.getShell().getRetCode();
			exitcode.setTextColor(androidShellPty.getExitCodeClor(varRetCode));
			exitcode.setText(getString(R.string.exitcode, varRetCode));
			exitcode.setVisibility(View.VISIBLE);
		} else {
			exitcode.setVisibility(View.GONE);
		}

		imgkill_close
				.setImageResource(ejecutando.getShell().isRunning() ? R.drawable.process_stop : android.R.drawable.ic_menu_close_clear_cancel);

		updateToolBarMenu();
	}

	/**
	 * Reinflates and hides every state item, then enables some. While running, the keyboard toggle
	 * is enabled only with landscape containers, and its size setting only when keys are shown.
	 * Once finished, rerun and share are enabled, and edit when a script is found.
	 */
	private void updateToolBarMenu() {
		inflateToolbar(R.menu.menuconsole, this);

		setMenuItemVisibility(R.id.rerun, false);
		setMenuItemVisibility(R.id.editscript, false);
		setMenuItemVisibility(R.id.sharelog, false);
		setMenuItemVisibility(R.id.showkeyboard, false);
		setMenuItemVisibility(R.id.configkeyboard, false);

		if (ejecutando.getShell().isRunning()) {
			if (canDisplayLandscapeExtraKeys()) {
				setMenuItemVisibility(R.id.showkeyboard, true);
				if (!Preferences.dontShowLandscapeExtraKeys(getBaseContext())) {
					setMenuItemVisibility(R.id.configkeyboard, true);
				}
			}

		} else {
			if (ejecutando.getShell().getScript(getActivity()) != null) {
				setMenuItemVisibility(R.id.editscript, true);
			}
			setMenuItemVisibility(R.id.rerun, true);
			setMenuItemVisibility(R.id.sharelog, true);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean retCode = true;

		switch (item.getItemId()) {
		case R.id.scripts:
			launcherActivityReal.switchTo(getActivity(), TypeFragment.FAVORITES, true);
			break;
		case R.id.exit:
			doEnd();
			break;
		case R.id.console:
			androidShellPty.reatachToScript(getBaseContext(), Preferences.getBaseDir());
			break;
		case R.id.help:
			showHelp();
			break;

		case R.id.showkeyboard:
			Preferences.switchDontShowLandscapeExtraKeys(getBaseContext());
			updateToolBarMenu();
			break;
		case R.id.configkeyboard:
			Preferences.updateConsoleKeySize(getBaseContext(), new Runnable() {
				@Override
				public void run() {
					removeLandscapeExtraKeys();
					setLandscapeExtraKeys();
				}
			});
			break;
		case R.id.rerun:
			// The screen is cleared before the process reruns, then the record is attached again.
			emulatorView.reset();
			this.ejecutando.reRun();
			emulatorView.attachTo(ejecutando, emulatorView.getRows(), emulatorView.getCols(), ejecutando.getFontSize());
			setBarValues();
			break;
		case R.id.sharelog:
			share();
			break;
		case R.id.swstatus:
			setToolbarVisibility(!getToolbarVisibility());
			break;
		case R.id.editscript:
			// Editing needs the script manager. Without it the user only gets a toast.
			if (!scriptManagerActivity.isInited(getActivity())) {
				SMFragment$Toast.makeText(getBaseContext(), R.string.onlyproversion, Toast.LENGTH_LONG).show();
				break;
			}
			final configScript script = this.ejecutando.getShell().getScript(getActivity());
			if (script == null) {
				throw new RuntimeException("UX");
			}
			((scriptManagerActivity) ((launcherActivityReal) getActivity()).getFragment(TypeFragment.SCRIPT_MANAGER))
					.launchExternalEditor(new FilerootFile(script.getRealpath()));
			break;
		case R.id.font:
			// The chosen size is stored on the process record, so reattaching that process later
			// reuses it through getFontSize.
			FontSizeSelector fss = new FontSizeSelector(getBaseContext(), ejecutando.getFontSize()) {
				@Override
				protected void onClick(fontSizeCols font) {
					ejecutando.setFontSize(font.fontSize);
					emulatorView.setTextSize(ejecutando.getFontSize());
				}
			};
			fss.setDefaultSize(ejecutando.getFontSize());
			fss.show();
			break;
		default:
			retCode = super.onOptionsItemSelected(item);
			break;
		}

		return retCode;
	}

	private void showHelp() {
		String string = getString(R.string.help_console, getString(R.string.close));
		AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext());
		builder.setTitle(R.string.help_console_title).setMessage(Html.fromHtml(string));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// User clicked OK button
			}
		});
		builder.show();
	}

	/**
	 * Shares the command line and the full transcript as plain text through a chooser.
	 */
	private void share() {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ejecutando.getName() + " script output");
		String shareText = "Command:\n" + ejecutando.getShell().getCommand() + "\n";
		shareText += "-------------\n";
		shareText += "Out:\n" + emulatorView.getTranscriptText() + "\n";
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		startActivity(Intent.createChooser(emailIntent, "Send mail to..."));
	}

	/**
	 * Clearing the intent makes any later restaurar call close instead of starting a process.
	 */
	@Override
	public void finish() {
		setIntent(null);
		((launcherActivityReal) getActivity()).exitConsole();
	}

	/**
	 * While the process runs, the user picks kill (kill, move to the next process, close), leave
	 * in background (close only) or cancel. A finished process is closed directly.
	 */
	private void doEnd() {
		// Preguntar si salir o no
		if (ejecutando.getShell().isRunning()) {
			AlertDialog.Builder ad = new AlertDialog.Builder(getBaseContext());
			ad.setTitle(R.string.script_is_running);
			ad.setMessage(R.string.watdoyouwhanttodo);
			ad.setPositiveButton(R.string.kill, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ejecutando.getShell().kill();
					closeAndOpenNext();
					finish();
				}
			});
			ad.setNeutralButton(R.string.leavebg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			ad.setNegativeButton(R.string.cancel, null);
			ad.show();

		} else {
			closeAndOpenNext();
			finish();
		}

	}

	/**
	 * Detaches the current process to the background and resets the state so the next
	 * invoqueRestaurar restores a new intent.
	 */
	private void putInBG() {
		if (ejecutando != null) {
			ejecutando.putInBG();
		}
		ejecutando = null;
		salvado = null;
		restaurada = false;
	}

	@Override
	public boolean onBackPressed() {
		// Preguntar si salir o no
		doEnd();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		isInFront = true;
		addBGButtons();
		// Registers for updatedScripts callbacks while in front. onPause unregisters.
		androidShellPty.registerAsRuningListener(this);
		emulatorView.requestFocus();
		emulatorView.setExtraGestures(Preferences.getExtraGestures(getBaseContext()));
		notifyPosibleVisible();
	}

	@Override
	public void onPause() {
		super.onPause();
		isInFront = false;
		androidShellPty.unregisterAsRuningListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		shownConsole = null;
	}

	/**
	 * A null command becomes empty, giving data "shell:".
	 */
	public static void runShell(Context context, String runCommand) {
		if (runCommand == null) {
			runCommand = "";
		}

		Intent i = new Intent(context, launcherActivity.class);
		i.setAction(Intent.ACTION_VIEW);
		i.setData(Uri.parse(ACTION_SHELL + runCommand));
		context.startActivity(i);
	}

	/**
	 * A script with id 7 yields action "script:7".
	 */
	public static Intent getLaunchIntent(Context context, configScript script) {
		Intent i = new Intent(context, launcherActivity.class);
		i.setAction(ACTION_SCRIPT + script.getId());
		return i;
	}

	public static void launch(Context context, configScript script) {
		context.startActivity(getLaunchIntent(context, script));
	}

	public static void launch(Context context, long id) {
		Intent i = new Intent(context, launcherActivity.class);
		i.setData(Uri.parse("scriptid://scriptid/id/" + id));
		i.setAction(ACTION_SCRIPTID_RUN);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}

	/**
	 * NEW_TASK is added only on request. Android requires it when starting from a non-activity
	 * context.
	 */
	public static Intent getReatachIntent(Context context, int id, boolean newTask) {
		Intent i = new Intent(context, launcherActivity.class);
		i.setAction(ACTION_REATACH + id);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (newTask) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return i;
	}

	public static void reatach(Context context, int id, boolean newTask) {
		context.startActivity(getReatachIntent(context, id, newTask));
	}

	/**
	 * If the first restoration is still pending, the snapshot's process goes to the background and
	 * the intent waits for the layout. Otherwise the current process goes to the background and
	 * the new intent is restored at once.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		synchronized (this) {
			if (!restaurada) {
				if (salvado != null) {
					if (salvado.ejecutando != null) {
						salvado.ejecutando.putInBG();
					}
					salvado = null;
				}
				ejecutando = null;
				salvado = null;
				restaurada = false;
				setIntent(intent);
				super.onNewIntent(intent);
			} else {
				putInBG();
				setIntent(intent);
				super.onNewIntent(intent);
				invoqueRestaurar();
			}
		}
	}

	@Override
	public void updatedScripts() {
		// Posted to the UI thread because it rebuilds views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				addBGButtons();
			}
		});
	}

	// StatusBar:

	@Override
	protected RelativeLayout getToolbarView() {
		return (RelativeLayout) findViewById(R.id.statusbar);
	}

	@Override
	protected void setToolbarVisibility(boolean visible) {
		super.setToolbarVisibility(visible);
		// The button list is refreshed whenever the status bar becomes visible.
		if (visible)
			addBGButtons();
	}

	@Override
	public void onFlingToolbarVisivilityChange(boolean isVisible) {
		super.onFlingToolbarVisivilityChange(isVisible);
		// A fling changes the status bar only when StaticInterface.cmds is initialised.
		if (StaticInterface.cmds.isInited(getActivity())) {
			setToolbarVisibility(isVisible);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// While the process runs, the button kills it, and the exit callback then turns the icon
		// into close. Once the process has ended, the same button closes it and moves to the next
		// process.
		case R.id.imgkill_close:
			if (ejecutando.getShell().isRunning()) {
				ejecutando.getShell().kill();
			} else {
				closeAndOpenNext();
			}
			break;
		}
	}

	/**
	 * True for exactly the actions restaurar handles, and false for a null action. A view intent
	 * with "shell:ls" returns true, and one with an http scheme returns false.
	 */
	@Override
	public boolean parseIntent(Intent intent) {
		boolean doSwitch = false;
		String action = intent.getAction();

		Uri uri = intent.getData();
		String scheme = null;
		if (uri != null) {
			scheme = uri.getScheme();
		}

		if (action == null) return false;
		if (action.startsWith(ACTION_REATACH)) {
			doSwitch = true;
		} else if (action.startsWith(ACTION_SCRIPT) || action.equals(Intent.ACTION_MAIN)) {
			doSwitch = true;
		} else if ((action.startsWith(Intent.ACTION_VIEW)) && SCHEME_SHELL.equals(scheme)) {
			doSwitch = true;
		} else if (action.equals(LAUNCH_SCRIPT) || action.equals(LAUNCH_SCRIPT2)) {
			doSwitch = true;
		} else if (action.equals(ACTION_SCRIPTID_RUN)) {
			doSwitch = true;
		}
		return doSwitch;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		// Toggles the landscape keys. On a key-size change, every key is resized and the row
		// height is re-measured from the first left row, so touch routing uses the new height.
		if (key.equals("con_hidelandkeyboard")) {
			if (Preferences.dontShowLandscapeExtraKeys(getBaseContext())) {
				removeLandscapeExtraKeys();
			} else {
				setLandscapeExtraKeys();
			}
		} else if ((key.equals("consoletextkeysize") || key.equals("con_keysize")) && canDisplayLandscapeExtraKeys()) {
			LinearLayout tmp[] = { (LinearLayout) findViewById(R.id.left_keys), (LinearLayout) findViewById(R.id.right_keys) };
			for (int idx1 = 0; idx1 < tmp.length; idx1++) {
				for (int idx2 = 0; idx2 < tmp[idx1].getChildCount(); idx2++) {
					for (int idx3 = 0; idx3 < ((LinearLayout) (tmp[idx1].getChildAt(idx2))).getChildCount(); idx3++) {
						((Key) ((LinearLayout) (tmp[idx1].getChildAt(idx2))).getChildAt(idx3)).updateSize();
					}
				}
			}

			View vv = tmp[0].getChildAt(0);
			if (vv != null) {
				vv.measure(0, 0);
				KeyboardRowHeight = vv.getMeasuredHeight();
				keyboard.updateFloatingKey();
			}
		} else if (key.equals("con_utf8")) {
			emulatorView.updatedUtf8();
		}
	}

	///
	/// Implementating modifyFiles.Parent
	///

	@Override
	public void setProgressValue(int i) {
	}

	/**
	 * A new FakeFileBrowserExecutor is returned on every call.
	 */
	@Override
	public FileBrowserExecutor getCurrentExecutor() {
		return new FakeFileBrowserExecutor(this);
	}

	@Override
	public void notifyUpdatedFile(SMBFileroot oldFile) {

	}

	@Override
	public void readDirectory(SMBFileroot smBrowserFileroot, FileBrowserExecutor executor) {
	}

	@Override
	public SMFragment getSMFragment() {
		return this;
	}

	///
	/// End: Implementating modifyFiles.Parent
	///

	@Override
	public void showDialogProgress() {
		showDialog(DLG_PROGRESS);
	}

	@Override
	public void showDialogRO() {
		showDialog(DLG_PROGRESS_RO_ALERT);
	}

	@Override
	public void removeDialogProgress() {
		removeDialog(DLG_PROGRESS);
	}

	/**
	 * Created lazily on first use, and its parent is rebound on every call.
	 */
	@Override
	public modifyFiles getModifyFiles() {
		if (filesModifier == null)
			filesModifier = new modifyFiles(true);
		filesModifier.setParent(this);
		return filesModifier;
	}

	@Override
	public void onDismisedDialog(DialogInterface dialog) {
		super.onDismisedDialog(dialog);

		// Forgets the plugin dialog once dismissed, so showDialog(builder) does not remove a stale
		// one.
		if (dialog.equals(dialogPlugin)) {
			dialogPlugin = null;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DLG_PROGRESS:
			// The progress dialog starts the file modifier each time it is shown, so one must
			// exist first.
			if (filesModifier == null) {
				throw new RuntimeException("UX");
			}
			filesModifier.start();
			break;

		case DLG_PLUGIN:
			if (dialogPlugin == null) {
				throw new RuntimeException("Unexpected");
			}
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DLG_PROGRESS:
			// Progress and read-only dialogs come from the file modifier, and the plugin dialog is
			// the one prebuilt in showDialog(builder).
			dialog = filesModifier.onCreate();
			break;
		case DLG_PROGRESS_RO_ALERT:
			dialog = filesModifier.onCreateRoAlert();
			break;
		case DLG_PLUGIN:
			dialog = dialogPlugin;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Consumed only when the process has pending GUI data, which is then shown.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		boolean handled = true;
		if (ejecutando.hasGuiData()) {
			ejecutando.notifyIsVisible();
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Removes any earlier plugin dialog before building and showing the new one under DLG_PLUGIN.
	 */
	void showDialog(SMFragment$FloatingDialogCancelableDismissableBuilder builder) {
		if (dialogPlugin != null) {
			removeDialog(DLG_PLUGIN);
		}
		dialogPlugin = builder.create();
		showDialog(DLG_PLUGIN);

	}

	/* Plugin support */

	public final static termProcess$GUIHandlerControler staticGUIController = createStaticGUIControler();

	/**
	 * Every method reads shownConsole when called, so the controller keeps working when the
	 * console is recreated or gone.
	 */
	private static termProcess$GUIHandlerControler createStaticGUIControler() {
		return new termProcess$GUIHandlerControler() {
			
			@Override
			public Context getContext() {
				return shownConsole==null?SManagerApp.getContext():shownConsole.getBaseContext();
			}

			// True only when a console exists and is both in front and shown. Otherwise a GUI
			// notification is posted, and for the caller "WIDGET" the console is also opened
			// directly. The result is false either way.
			@Override
			public boolean askVisible(boolean fromPlugin, String callerPackage) {
				boolean hasVisibleGUI = false;
				if (shownConsole != null && shownConsole.isInFront && shownConsole.showing) {
					hasVisibleGUI = true;
				} else {
					notifyGUIData();

					if ("WIDGET".equals(callerPackage)) {
						Intent i = launcherActivityReal.getSwitchToIntent(SManagerApp.getContext(), TypeFragment.CONSOLE, false);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						SManagerApp.getContext().startActivity(i);
					}
				}
				return hasVisibleGUI;
			}

			@Override
			public void guiDataShown() {
				androidShellPty.updateButtons();
			}

			@Override
			public void guiDataRequest() {
				androidShellPty.updateButtons();
			}

			@Override
			public GUIFragmentControler getGuiActivity() {
				return shownConsole;
			}

			@Override
			public void hideGui() {
				if (shownConsole != null) {
					shownConsole.hideGui();
				}
				androidShellPty.updateButtons();
			}
		};
	}

	/**
	 * At most one GUI activity result can be pending at a time.
	 */
	private FileBrowserExecutor.onActivityResultListener guiOnActivityResultListener;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case RQ_ACTIVITY_GUI:
			// Cleared before the callback runs, so the callback can start another request.
			FileBrowserExecutor.onActivityResultListener onActivityResultListener = guiOnActivityResultListener;
			guiOnActivityResultListener = null;
			onActivityResultListener.onActivityResult(resultCode, data);
			break;
		}
	}

	private static final int RQ_ACTIVITY_GUI = 1;

	public void startActivityForResult(Intent intent, FileBrowserExecutor.onActivityResultListener onActivityResultListener) {
		// A second request while one is outstanding throws.
		if (guiOnActivityResultListener != null) {
			throw new RuntimeException("Unexpected");
		}
		guiOnActivityResultListener = onActivityResultListener;
		startActivityForResult(intent, RQ_ACTIVITY_GUI);
	}

	@Override
	public boolean showCloseButton() {
		return false;
	}
	
	@Override
	public boolean leaveNavigationButonsSpace() {
		return true;
	}
}
