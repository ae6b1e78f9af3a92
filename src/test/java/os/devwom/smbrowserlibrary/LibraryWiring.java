/*
 * Resets the library's static wiring between tests and lets a test answer host commands itself.
 * initFileroot clears FilerootFile's isInited flag by reflection, so initFilerrot runs again
 * against the new test's data folder. overrideCommands swaps StaticInterface.cmds for a dynamic
 * proxy, and restoreCommands puts the saved object back. Both entry points restore first, so
 * proxies never wrap each other.
 */
package os.devwom.smbrowserlibrary;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.base.StaticInterface$CommandsInterface;
import os.tools.fileroottypes.FilerootFile;

/**
 * The app wires the library (SManagerApp, SMBLibraryInterface.init). Statics outlive a test while
 * each test gets a new data folder, so the file roots are set up again; and the host commands a
 * test can not run (root, remount) may be answered by the test, by method name, the others going
 * to the app's.
 */
public class LibraryWiring {
    /**
     * The real command object while a proxy is installed, null otherwise.
     */
    private static StaticInterface$CommandsInterface appCommands;

    /** Sets up the app's file roots and plugins again, as the app does at its start */
    public static void initFileroot(Context context) throws Exception {
        // The real commands must be in place before init, because a proxy left from an earlier
        // test would answer its calls.
        restoreCommands();
        Field inited = FilerootFile.class.getDeclaredField("isInited");
        inited.setAccessible(true);
        inited.setBoolean(null, false);
        if (!StaticInterface.cmds.initFilerrot(context)) throw new IllegalStateException("no file roots");
    }

    /** Host commands answered by the test (a value, or a Function of the arguments) */
    public static void overrideCommands(final Map<String, Object> answers) {
        restoreCommands();
        final StaticInterface$CommandsInterface app = StaticInterface.cmds;
        appCommands = app;
        StaticInterface.cmds = (StaticInterface$CommandsInterface) Proxy.newProxyInstance(
                StaticInterface$CommandsInterface.class.getClassLoader(),
                new Class[]{StaticInterface$CommandsInterface.class}, (p, m, args) -> {
                    // Answers are looked up by name only, so every overload of a method gets the
                    // same answer. The map is read on each call, so puts made after installation
                    // take effect at once.
                    if (answers.containsKey(m.getName())) {
                        Object a = answers.get(m.getName());
                        // A Function receives the raw argument array, which the proxy mechanism
                        // passes as null for methods without arguments.
                        return a instanceof Function ? ((Function<Object[], Object>) a).apply(args) : a;
                    }
                    try {
                        return m.invoke(app, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping lets callers see the app's own exception rather than the
                        // reflection wrapper.
                        throw e.getTargetException();
                    }
                });
    }

    public static void restoreCommands() {
        // Repeated calls are harmless: nothing is swapped back when no proxy is installed.
        if (appCommands != null) StaticInterface.cmds = appCommands;
        appCommands = null;
    }
}
