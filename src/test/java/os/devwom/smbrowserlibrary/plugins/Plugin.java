/*
 * Builds, for any package name, a dynamic PluginInterface whose getVersion answers 3,
 * getPackageName the given name, every boolean method false and every other method null.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.content.Context;

import java.lang.reflect.Proxy;

/** Test stand-in for an add-on package's entry point, which PluginManager loads by this name. */
public class Plugin {
    public static PluginInterface check(Context context, final String packageName) {
        return (PluginInterface) Proxy.newProxyInstance(Plugin.class.getClassLoader(),
                new Class[] { PluginInterface.class }, (p, m, args) -> m.getName().equals("getVersion") ? 3
                        : m.getName().equals("getPackageName") ? packageName
                        : m.getReturnType() == boolean.class ? false : null);
    }
}
