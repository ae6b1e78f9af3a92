package os.tools.utils;

import android.content.Context;

import os.tools.console.GUIFragmentControler;

/**
 * Node in a tree of GUI controllers; a thread is stored only on leaves, and visibility is asked
 * from the root down.
 */
public abstract class termProcess$GUIHandlerControler {

    GuiThread guiThread;
    private final termProcess$GUIHandlerControler parent;
    private boolean hasChilds=false;

    protected termProcess$GUIHandlerControler() {
        this(null);
    }

    protected termProcess$GUIHandlerControler(final termProcess$GUIHandlerControler parent) {
        // Marks the parent as inner node so it never keeps a GuiThread reference itself.
        if (parent != null)
            parent.hasChilds=true;
        this.parent = parent;
    }

    public abstract Context getContext();
    /**
     * Only valid on nodes built with a parent; the root would throw a NullPointerException.
     */
    public Context getParentContext() {return parent.getContext(); }

    public abstract GUIFragmentControler getGuiActivity();
    public GUIFragmentControler getParentGuiActivity() {return parent.getGuiActivity(); }

    boolean checkVisible(GuiThread thread, String scriptName) {
        boolean ret = false;

        if (!hasChilds)
            guiThread = thread;

        guiDataRequest();

        // A node asks to be visible only when all its ancestors agreed; otherwise it is told to
        // stay hidden.
        if (parent == null || parent.checkVisible(thread, scriptName))
            ret=askVisible(true,scriptName);
        else  // If parent is not visible no ask for visible (set as "do not visible" in tree)
            askVisible(false, scriptName);

        return(ret);

    }

    public final void notifyIsVisible() {
        if (guiThread!=null)
            guiThread.notifyIsVisible();
    }

    void guiDataShownLocal() {
        // Nullify this element in HandlerControler tree
        guiThread = null;
        guiDataShown();
    }

    //Funciones implementadas en la clase heredera
    public abstract void guiDataRequest();        // Notifica que se va a mostrar algun tab con datos de ejecucion
    public abstract void guiDataShown();
    public abstract void hideGui();
    public abstract boolean askVisible(boolean visible, String scriptName);
}
