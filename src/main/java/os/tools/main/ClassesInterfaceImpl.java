/*
 * Tells the browser library which activity classes to open: launcherActivity as the main browser
 * class and FileBrowser as the browser-only class.
 */
package os.tools.main;

import os.devwom.smbrowserlibrary.base.StaticInterface$ClassesInterface;
import os.tools.manager.FileBrowser;
import os.tools.scriptmanager.launcherActivity;

class ClassesInterfaceImpl implements StaticInterface$ClassesInterface {
    @Override
    public Class getBrowserMainClass() {
        return launcherActivity.class;
    }

    @Override
    public Class getOnlyBrowserClass() {
        return FileBrowser.class;
    }
}
