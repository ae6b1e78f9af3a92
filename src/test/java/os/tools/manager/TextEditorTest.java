/*
 * Loads a UTF-8 file into textEditor from a VIEW intent, checks the text, saves an edit through
 * the save menu item, then edits again and presses back. The back press must offer to save, write
 * the file on OK and finish the activity.
 */
package os.tools.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import os.tools.scriptmanager.R;

@RunWith(RobolectricTestRunner.class)
public class TextEditorTest {
    @Test
    public void opensChangesAndSavesAFile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File f = new File(ctx.getFilesDir(), "note.txt");
        // The ñ is two bytes in UTF-8, so the loaded text only matches if the file is decoded as
        // UTF-8.
        Files.write(f.toPath(), "old line ñ\n".getBytes(StandardCharsets.UTF_8));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain");
        textEditor a = Robolectric.buildActivity(textEditor.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        textEditor$textEditorFragment fr = (textEditor$textEditorFragment) a.getSupportFragmentManager().getFragments().get(0);
        EditText et = (EditText) fr.findViewById(R.id.editor);
        assertEquals("old line ñ\n", et.getText().toString());

        et.setText("echo new\n");
        // The save item is passed straight to the fragment; idling lets the write finish before
        // the file is read.
        fr.onMenuItemClick(new RoboMenuItem(R.id.save));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("echo new\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));

        // back with unsaved changes offers to save them, then closes
        et.setText("echo newer\n");
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the unsaved-changes question saves the newer text and then closes the editor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("echo newer\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        assertTrue(a.isFinishing());
    }
}
