/*
 * Registers the preference, class and command adapters with StaticInterface in a single init call.
 */
package os.tools.main;

import os.devwom.smbrowserlibrary.base.StaticInterface;

public class SMBLibraryInterface {
    static void init() {
        StaticInterface.setInterfaces(
                new PreferencesInterfaceImpl(),
                new ClassesInterfaceImpl(),
                new CommandsInterfaceImpl()
        );
    }
}
