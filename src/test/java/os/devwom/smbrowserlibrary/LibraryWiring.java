package os.devwom.smbrowserlibrary;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.net.Uri;

import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.plugins.fileroot.FilerootJavaFile;
import os.devwom.smbrowserlibrary.base.StaticInterface$ClassesInterface;
import os.devwom.smbrowserlibrary.base.StaticInterface$CommandsInterface;
import os.devwom.smbrowserlibrary.base.StaticInterface$PreferencesInterface;

/**
 * Test wiring of the library's host interfaces: answers by method name, defaults otherwise
 * (false, 0, null).
 */
public class LibraryWiring {
    public static final Map<String, Object> answers = new HashMap<String, Object>();

    public static void install() {
        answers.clear();
        answers.put("getContext", RuntimeEnvironment.getApplication());
        answers.put("isInited", true);
        answers.put("getDefaultEditor", "");
        answers.put("getShowUseBar", true);
        answers.put("getShowToolBar", true);
        answers.put("convertExternalStorageToShell", (java.util.function.Function<Object[], Object>) a -> a[0]);
        StaticInterface.setInterfaces(stub(StaticInterface$PreferencesInterface.class),
                stub(StaticInterface$ClassesInterface.class), stub(StaticInterface$CommandsInterface.class));
    }

    /** A file: plugin of java.io.File roots (the library's FilerootJavaFile) */
    public static PluginInterface filePlugin() {
        answers.put("parsesUri", (java.util.function.Function<Object[], Object>) a -> a[0] != null && "file".equals(((Uri) a[0]).getScheme()));
        answers.put("parseIntent", (java.util.function.Function<Object[], Object>) a -> {
            Uri u = ((Intent) a[1]).getData();
            return "file".equals(u.getScheme()) ? new FilerootJavaFile(u.getPath()) : null;
        });
        return stub(PluginInterface.class);
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> c) {
        return (T) Proxy.newProxyInstance(c.getClassLoader(), new Class[]{c}, (p, m, args) -> {
            if (answers.containsKey(m.getName())) {
                Object a = answers.get(m.getName());
                return a instanceof java.util.function.Function ? ((java.util.function.Function<Object[], Object>) a).apply(args) : a;
            }
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            return null;
        });
    }
}
