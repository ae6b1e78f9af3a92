package os.tools.manager;

import android.view.View;

class textEditor$textEditorFragment$1 implements View.OnClickListener {
    final textEditor$textEditorFragment this$1;

    textEditor$textEditorFragment$1(textEditor$textEditorFragment this$1) {
        this.this$1 = this$1;
    }

    public void onClick(View view) {
        // The editor closes at once only when nothing changed; otherwise the save dialog decides.
        if (!this.this$1.isModified(true)) {
            this.this$1.finish();
        }
    }
}
