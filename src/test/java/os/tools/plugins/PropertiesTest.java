/*
 * Builds the properties view for a temporary file and drives it. The checkboxes are read from an
 * explicit rw-r--r-- mode, apply is enabled only after a box changes, and the chmod is applied to
 * the file. It also computes the MD5 on demand, shows mount actions only for a mount point, and
 * runs the owner dialog, whose lists fill in off the UI thread. The static init flag is cleared
 * and initFilerrot called first so the file backend is set up for this test's data folder.
 */
package os.tools.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.security.auth.module.UnixSystem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import os.tools.fileroottypes.FilerootFile;
import os.tools.scriptmanager.R;
import os.tools.utils.Users;
import os.tools.widgets.DWDropDown;

/** The properties view of a local file: chmod checkboxes, MD5, mount actions, the owner/group dialog. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void props() throws Exception {
		Field inited = FilerootFile.class.getDeclaredField("isInited");
		inited.setAccessible(true);
		inited.setBoolean(null, false);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FilerootFile.initFilerrot(activity, true);
		File f = tmp.newFile("p.txt");
		Files.write(f.toPath(), "abc".getBytes());
		// The mode is set explicitly so the expected labels and checkboxes do not depend on the
		// process umask.
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r--r--"));

		Button apply = new Button(activity);
		View v = PluginFileroot.getInstance().getPropertiesView(activity, new FilerootFile(f.getPath()), apply);
		assertEquals("Permissions: -rw-r--r--", ((TextView) v.findViewById(R.id.permissions)).getText().toString());
		assertTrue(((CheckBox) v.findViewById(R.id.ur)).isChecked());
		assertFalse(((CheckBox) v.findViewById(R.id.gw)).isChecked());
		// Apply starts disabled because no box differs from the file yet; toggling group-write
		// enables it.
		assertFalse(apply.isEnabled());
		((CheckBox) v.findViewById(R.id.gw)).setChecked(true);
		assertTrue(apply.isEnabled());
		apply.performClick();
		// rw-r--r-- plus group write gives rw-rw-r--; after applying, the label refreshes and
		// apply is disabled again.
		assertEquals("rw-rw-r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
		assertEquals("Permissions: -rw-rw-r--", ((TextView) v.findViewById(R.id.permissions)).getText().toString());
		assertFalse(apply.isEnabled());
		// A temporary file is not a mount point, so the mount actions stay hidden.
		assertEquals(View.GONE, v.findViewById(R.id.mountactions).getVisibility());

		v.findViewById(R.id.computemd5).performClick();
		// The digest is that of the three bytes "abc" written above; it appears only after the
		// compute button is clicked.
		assertEquals("MD5:\n900150983cd24fb0d6963f7d28e17f72", ((TextView) v.findViewById(R.id.md5value)).getText().toString());

		// At a mount point: remount offered, unmount only under /mnt, /storage or /sdcard.
		View root = PluginFileroot.getInstance().getPropertiesView(activity, new FilerootFile("/"), new Button(activity));
		assertEquals(View.VISIBLE, root.findViewById(R.id.mountactions).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.umount).getVisibility());
		// Only the prefix of the remount label is compared, leaving the rest of the label
		// unchecked.
		assertTrue(((Button) root.findViewById(R.id.mode)).getText().toString().startsWith("Remount / as r"));

		// Owner and group: the lists are built on a worker thread and set up on the UI thread.
		v.findViewById(R.id.changeownergroup).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each round so
		// the UI-thread setup can run; a click listener on applyuserid marks that setup as done.
		for (int i = 0; i < 200 && !d.findViewById(R.id.applyuserid).hasOnClickListeners(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		DWDropDown users = (DWDropDown) d.findViewById(R.id.users);
		EditText userid = (EditText) d.findViewById(R.id.userid);
		int owner = (Integer) Files.getAttribute(f.toPath(), "unix:uid");
		// The id field starts with the file's current uid and the dropdown with that uid's name.
		assertEquals("" + owner, userid.getText().toString());
		assertEquals(Users.getuidnam(owner), users.getText().toString());
		// Picking another user puts its id in the field.
		users.performClick();
		// Position 1 picks the second entry; the test checks only that the name and the id stay in
		// agreement, not which user was chosen.
		users.onItemClick(null, null, 1, 1);
		assertEquals(users.getText().toString(), Users.getuidnam(Integer.parseInt(userid.getText().toString())));

		int me = (int) new UnixSystem().getUid();
		// A non-root process may give the file only to its own uid, so that is the target; as
		// root, uid 1 is used so the target differs from the current owner.
		int target = me == 0 ? 1 : me;
		userid.setText("" + target);
		((CheckBox) d.findViewById(R.id.recursive)).setChecked(false);
		d.findViewById(R.id.applyuserid).performClick();
		assertEquals(target, Files.getAttribute(f.toPath(), "unix:uid"));
		// Applying also refreshes the owner label in the properties view that opened the dialog.
		assertEquals("Owner: " + Users.getuidnam(target), ((TextView) v.findViewById(R.id.owner)).getText().toString());
	}
}
