/*
 * Forwards a shortcut launch as a broadcast. It accepts only the ACTION_SHORTCUT_RUN action,
 * copies the incoming data and extras into a new intent with that same action, sends it and
 * finishes at once.
 */
package os.tools.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SMDummyActivity extends Activity {

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        if ( !getIntent().getAction().equals("os.devwom.smwidgets.ACTION_SHORTCUT_RUN"))
            throw new RuntimeException("Unexpected");
        Intent i = new Intent();
        i.setAction("os.devwom.smwidgets.ACTION_SHORTCUT_RUN");
        i.setData(getIntent().getData());
        i.putExtras(getIntent());
        sendBroadcast(i);
        finish();
    }
}
