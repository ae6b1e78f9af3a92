/*
 * Exposes the app's Preferences to the browser library. Each method forwards to the Preferences
 * method of the same name, including setShowToolBar, toggleGridMode and setBookmarksOnNewBrowse,
 * which write values rather than read them. The class keeps no state of its own, so every call
 * reads or writes Preferences directly. Only getDefaultEditor needs an argument that the library
 * does not give; the application context fills it in.
 */
package os.tools.main;

import os.devwom.smbrowserlibrary.base.StaticInterface$PreferencesInterface;
import os.tools.manager.Preferences;

class PreferencesInterfaceImpl implements StaticInterface$PreferencesInterface {
    @Override
    public String getDefaultEditor() {
        // The library's call carries no context, so the application-wide one from SManagerApp is
        // supplied.
        return Preferences.getDefaultEditor(SManagerApp.getContext());
    }

    @Override
    public int getBrowserZoom() {
        return Preferences.getBrowserZoom();
    }

    @Override
    public boolean getShowToolBar() {
        return Preferences.getShowToolBar();
    }

    @Override
    public boolean getShowUseBar() {
        return Preferences.getShowUseBar();
    }

    @Override
    public boolean getShowClose() {
        return Preferences.getShowClose();
    }

    @Override
    public boolean getGridMode() {
        return Preferences.getGridMode();
    }

    @Override
    public void setShowToolBar(boolean shown) {
        Preferences.setShowToolBar(shown);
    }

    @Override
    public void toggleGridMode() {
        Preferences.toggleGridMode();
    }

    @Override
    public boolean getHideLsInfo() {
        return Preferences.getHideLsInfo();
    }

    @Override
    public boolean getShowthumbnail() {
        return Preferences.getShowthumbnail();
    }

    @Override
    public boolean getCaseSensitiveOrder() {
        return Preferences.getCaseSensitiveOrder();
    }

    @Override
    public String getBaseDir() {
        return Preferences.getBaseDir();
    }

    @Override
    public void setBookmarksOnNewBrowse(boolean value) {
        Preferences.setBookmarksOnNewBrowse(value);
    }

    @Override
    public boolean getBookmarksOnNewBrowse() {
        return Preferences.getBookmarksOnNewBrowse();
    }

    @Override
    public boolean hideNavigationButtons() {
        return Preferences.hideNavigationButtons();
    }

    @Override
    public boolean getShowSeInfo() {
        return Preferences.getShowSeInfo();
    }
}
