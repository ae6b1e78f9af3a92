package os.tools.plugins;

import android.net.Uri;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;

/**
 * Never instanciate (use #getInstance). There is singleton class necessary to
 * handle local files within the application
 * 
 */
public final class PluginFileroot extends PluginFilerootBase {

  /**
   * Private so the shared instance below is the only object of this class; callers go through
   * getInstance.
   */
  private PluginFileroot() {
  }

  /**
   * Created eagerly at class load, so getInstance never returns null and needs no locking.
   */
  private static final PluginInterface instance = new PluginFileroot();

  public static PluginInterface getInstance() {
    return instance;
  }

  public String getPackageName() {
    return PluginFileroot.class.getPackage().getName();
  }

  public boolean parsesUri(Uri uri) {
    // A null uri or any scheme other than "file" is rejected, so other plugins can claim those
    // uris.
    return uri != null && getSchemeStatic().equals(uri.getScheme());
  }

  /**
   * Returns the unique identifier of the plugin. not suitable for some
   * executions. ex: not suitable for creating open connection options menu
   * items because there could exist different bookmarks pointing to this plugin
   * 
   * @return unique identifier of the plugin.
   */
  public static String getSchemeStatic() {
    return "file";
  }
  

  @Override
  public SMBFileroot parseIntent(os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor activity,
                                 android.content.Intent intent,
                                 PluginInterface.OnSubFileroot onSubFileroot)
      throws os.devwom.smbrowserlibrary.base.SMBFilerootException$PermissionDenied,
             os.devwom.smbrowserlibrary.plugins.PluginInterface.UnparseableUri{
    // Parsing is left entirely to FilerootFile; its PermissionDenied and UnparseableUri exceptions
    // reach the caller unchanged.
    return os.tools.fileroottypes.FilerootFile.parseIntent(activity, intent, onSubFileroot);
  }

  /**
   * return the correspondent icon
   *
   * @param uri the uri to be displayed
   * @return the icon to be displayed or null if this plug-in is not used
   */
  public android.graphics.Bitmap getFolderIcon(Uri uri) {
    // Returns null for uris this plugin does not parse, so a caller can try each plugin in turn.
    return parsesUri(uri) ? os.tools.fileroottypes.FilerootFile.getRootFolderIconStatic() : null;
  }
}
