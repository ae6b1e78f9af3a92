/*
 * Text editor fragment that loads the file named by the activity's intent into a monospace
 * EditText. Its toolbar can save, share or insert scanned QR text. orgText holds the text last
 * read from disk and is the baseline for every unsaved-changes check, and doSave refreshes it from
 * disk after writing. Closing, back and share ask for confirmation when the text differs. Saving
 * goes through AutoRW_RO_Manager, which may defer the write behind a remount prompt.
 * onCreateViewSMFragment must set file and et before onViewCreated reads them.
 */
package os.tools.manager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.base.SMFragment$Toast;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.utils.Misc;
import os.devwom.smbrowserlibrary.widgets.ConfirmDialog;
import os.tools.fileroottypes.FilerootFile;
import os.tools.scriptmanager.R;

public class textEditor$textEditorFragment extends SMFragment implements Toolbar.OnMenuItemClickListener {
    SMBFileroot file;
    EditText et;
    String orgText;
    final textEditor editor;

    public textEditor$textEditorFragment(textEditor owner) {
        this.editor = owner;
    }

    public void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If fileroot init fails, nothing is inflated and the fragment finishes after a long
        // toast.
        if (FilerootFile.initFilerrot(getBaseContext())) {
            super.onCreateViewSMFragment(inflater, container, savedInstanceState, R.layout.texteditor);
            AutoRW_RO_Manager.checkUncompleteRemount(getBaseContext());
            setHasOptionsMenu(true);
            try {
                this.file = PluginManager.parseIntent(this.editor, getIntent(), null);
                this.et = (EditText) findViewById(R.id.editor);
                this.et.setTextSize(Preferences.getFontSize(getBaseContext()));
                this.et.setTypeface(Typeface.MONOSPACE);
                this.et.setHorizontallyScrolling(true);
                // Returning here skips the failure toast at the end of the method.
                return;
            } catch (PluginInterface.UnparseableUri e) {
                SMFragment$Toast.makeText(this, "Unparseable Uri", Toast.LENGTH_SHORT).show();
                finish();
                return;
            } catch (PluginInterface.MalformedUri e2) {
                SMFragment$Toast.makeText(this, "Malformed Uri", Toast.LENGTH_SHORT).show();
                finish();
                return;
            } catch (IOException e3) {
                throw new RuntimeException("Unexpected IOException", e3);
            }
        }
        SMFragment$Toast.makeText(this, "Unable init Fileroot", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Reads the whole file into orgText and the editor. The close listener and toolbar are
     * installed only if that read succeeds, and a failure finishes the fragment.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            this.orgText = this.file.readText();
            this.et.setText(this.orgText);
            setTitle(this.file.getName());
            setCloseClickListener(new textEditor$textEditorFragment$1(this));
            inflateToolbar(R.menu.menutexteditor, this);
        } catch (IOException e) {
            e.printStackTrace();
            SMFragment$Toast.makeText(this, "Unable read file", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public boolean useSmallTitle() {
        return true;
    }

    /**
     * Returns false when the text equals orgText. Otherwise it shows the save dialog and returns
     * true at once, before the user answers, so true means the dialog is handling it. For example,
     * with orgText "a", text "a" returns false and text "ab" shows the dialog.
     */
    final boolean isModified(final boolean closeOnConfirm) {
        final String newText = this.et.getText().toString();
        if (newText.equals(this.orgText)) {
            return false;
        }
        ConfirmDialog dialog = new textEditor$textEditorFragment$2(this, this.editor, R.string.save,
                getResources().getString(R.string.wantsavechanges), newText, closeOnConfirm);
        dialog.setNegativeButton(R.string.cancel, new textEditor$textEditorFragment$3(this, closeOnConfirm));
        dialog.show();
        return true;
    }

    /**
     * Returns isModified's result, which is true exactly when the save dialog was shown.
     */
    public boolean onBackPressed() {
        return isModified(true);
    }

    /**
     * After writing, the file is read back into orgText so the baseline matches the disk. On an
     * IOException from either call, orgText is kept and the method returns false, so the text
     * still counts as modified.
     */
    final boolean doSave(String newText) {
        boolean ret = true;
        try {
            this.file.createWithText(newText);
            this.orgText = this.file.readText();
        } catch (IOException e1) {
            e1.printStackTrace();
            SMFragment$Toast.makeText(this, "Unable save file", Toast.LENGTH_LONG).show();
            ret = false;
        }
        return ret;
    }

    /**
     * A false result does not always mean a failed write. When a remount is needed, the alert is
     * shown and the write happens later in its onClick.
     */
    final boolean save(final String newText) {
        AutoRW_RO_Manager remount = new AutoRW_RO_Manager(null, null, this.file);
        if (remount.needsRemounting()) {
            new textEditor$textEditorFragment$4(this, getBaseContext(), remount, newText).show();
            return false;
        }
        return doSave(newText);
    }

    final void shareScript() {
        File emailFile = new File(this.file.getRealPath());
        Intent emailIntent = new Intent("android.intent.action.SEND");
        emailIntent.setType("plain/text");
        if (emailFile.canRead()) {
            emailIntent.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + this.file.getRealPath()));
        } else {
            try {
                emailIntent.putExtra("android.intent.extra.TEXT", this.file.readText());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        emailIntent.putExtra("android.intent.extra.SUBJECT", this.file.getName());
        startActivity(Intent.createChooser(emailIntent, "Choice email App"));
    }

    /**
     * Unchanged text is shared directly. Otherwise the user chooses to save and share, or to share
     * the stored version.
     */
    private void share() {
        final String newText = this.et.getText().toString();
        if (newText.equals(this.orgText)) {
            shareScript();
            return;
        }
        ConfirmDialog dialog = new textEditor$textEditorFragment$5(this, this.editor, R.string.save,
                getResources().getString(R.string.wantsavechanges), newText);
        dialog.setNegativeButton(R.string.cancel, new textEditor$textEditorFragment$6(this));
        dialog.show();
    }

    /**
     * Starts the external scanner with request code 0, which onActivityResult matches. If no
     * activity handles the intent, it shows a toast and calls Misc.launchMarket with that package
     * name.
     */
    private void qrinsert() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setPackage("com.google.zxing.client.android");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            SMFragment$Toast.makeText(this, "com.google.zxing.client.android must be installed", Toast.LENGTH_LONG).show();
            Misc.launchMarket(getBaseContext(), "com.google.zxing.client.android");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // -1 is Activity.RESULT_OK, and 0 is the code qrinsert used.
        if (requestCode == 0 && resultCode == -1) {
            String result = intent.getStringExtra("SCAN_RESULT");
            // getSelectionStart is -1 when there is no cursor, so max moves the insert to position
            // 0. With the cursor at 5, the text goes in at 5.
            int i = Math.max(0, this.et.getSelectionStart());
            this.et.getText().insert(i, result);
        }
    }

    /**
     * Only replaces file. The EditText and orgText keep their current content. It returns true
     * only on a successful parse, a bad URI returns false silently, and a fileroot init failure
     * shows a toast before returning false.
     */
    public boolean parseIntent(Intent intent) {
        if (FilerootFile.initFilerrot(getBaseContext())) {
            try {
                this.file = PluginManager.parseIntent(this.editor, intent, null);
                return true;
            } catch (PluginInterface.UnparseableUri e) {
            } catch (PluginInterface.MalformedUri e2) {
            } catch (IOException e3) {
                throw new RuntimeException("Unexpected IOException", e3);
            }
        } else {
            SMFragment$Toast.makeText(this, "Unable init Fileroot", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Unknown ids return false. The result of save is not checked, because save reports through a
     * toast or a dialog.
     */
    public boolean onMenuItemClick(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.qrinsert:
                qrinsert();
                break;
            case R.id.save:
                save(this.et.getText().toString());
                break;
            case R.id.share:
                share();
                break;
            default:
                res = false;
                break;
        }
        return res;
    }
}
