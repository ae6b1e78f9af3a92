/*
 * Checks that the text editor activity, when recreated from saved state, builds its editor
 * fragment again instead of relying on one restored from that state. One activity saves its state
 * into a bundle, and a second activity is set up from that bundle with the same intent. The
 * fragment in the content view must then be an SMFragment that has a view.
 */
package os.tools.scriptmanager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import os.devwom.smbrowserlibrary.base.SMFragment;
import os.tools.manager.textEditor;

@RunWith(RobolectricTestRunner.class)
public class AuxFragmentActivityTest {
	/** The editor's fragment takes the activity in its constructor: restored from saved state, the activity makes a new one. */
	@Test
	public void activityRestoredFromSavedStateMakesItsFragmentAgain() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.txt");
		try (FileWriter w = new FileWriter(file)) {
			w.write("echo hi\n");
		}
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
		Bundle state = new Bundle();
		// The first controller exists only to fill the bundle; the recreated activity is the
		// second one.
		Robolectric.buildActivity(textEditor.class, view).setup().saveInstanceState(state);
		textEditor restored = Robolectric.buildActivity(textEditor.class, view).setup(state).get();
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment is looked up by the content container id, where the activity places it.
		Fragment fragment = restored.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(fragment instanceof SMFragment);
		assertNotNull(fragment.getView());
	}
}
