/*
 * Declares two no-argument callbacks, guiDataShownIface and hideGUI, for implementers.
 */
package os.tools.utils;

public interface termProcess$GUIThreadDataControler {
    void guiDataShownIface();
    void hideGUI();
}
