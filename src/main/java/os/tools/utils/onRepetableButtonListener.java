/*
 * Touch listener that calls onRepeat while a view is held down. The first call comes after 300 ms,
 * then one every stepMS. When incremental is set, the interval shrinks by 50 ms per repeat after
 * the fifth. Timing is checked only when move events arrive, and a tap with no repeat fires
 * onRepeat once on release.
 */
package os.tools.utils;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public abstract class onRepetableButtonListener implements View.OnTouchListener {

    private boolean isFirstRepeat;
    private long stepMS;
    private long lastEvent;
    private long elap;
    private boolean incremental;
    private int changed = 0;
    boolean isRepeteable;

    public onRepetableButtonListener(int stepMS,boolean incremental) {
        this(stepMS,incremental,true);
    }

    public onRepetableButtonListener() {
        this(300,true,true);
    }

    public onRepetableButtonListener(int stepMS ,boolean incremental, boolean isRepeteable) {
        this.stepMS=stepMS;
        this.incremental=incremental;
        this.isRepeteable=isRepeteable;
    }

    public void setRepeteable (boolean isRepeteable) {
        this.isRepeteable=isRepeteable;
    }

    public abstract void onRepeat(View v);

    @Override
    public boolean onTouch(View v,MotionEvent event) {
        long now;

        final int action =event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            lastEvent = SystemClock.uptimeMillis() - 10000;
            lastEvent = SystemClock.uptimeMillis();
            elap = 300;
            isFirstRepeat = true;
            changed = 0;
        } else if (action == MotionEvent.ACTION_MOVE) {
            now = SystemClock.uptimeMillis();
            // With stepMS 300, repeats one to five stay at 300 ms, then the interval drops to 250,
            // 200 and so on down to 0. From then on every later move event fires.
            if (isRepeteable && (now - lastEvent > elap)) {
                if (isFirstRepeat) {
                    elap = stepMS;
                    isFirstRepeat = false;
                }
                if (incremental) {
                    if (changed < 5)
                        changed++;
                    else
                    if (elap > 0)
                        elap -= 50;
                }
                lastEvent = now;
                onRepeat(v);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // If no repeat fired while the view was held, the release counts as a single press.
            if (isFirstRepeat)
                onRepeat(v);
        }
        // Returning false leaves the view's own touch handling in place, and that handling decides
        // whether later move events reach this listener.
        return (false);
    }
}
