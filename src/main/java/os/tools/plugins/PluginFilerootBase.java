package os.tools.plugins;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import os.devwom.smbrowserlibrary.base.FileBrowserActivityInterface;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.plugins.BookmarkDialog;
import os.devwom.smbrowserlibrary.plugins.Bookmarks;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.tools.fileroottypes.FilerootFile;
import os.tools.manager.Preferences;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;

/**
 * Shared behaviour for local-folder plugins. Connections are bookmarks, new connections cannot be
 * created, and the long-press menu assumes the browser is a scriptManagerActivity.
 */
public abstract class PluginFilerootBase implements PluginInterface {

  /**
   * The uri View will not be displayed.
   *
   * @param context
   * @param uri connection uri
   * @return null
   */
  public android.view.View getUriView(Context context, Uri uri) {
    return null;
  }

  /**
   * does not have particular cases for this uri
   *
   * @param context
   * @param uri
   * @return null
   */
  public String getUriDescription(Context context, Uri uri) {
    return null;
  }

  /**
   * The uri description View will not be displayed
   *
   * @param context
   * @param uri connection uri
   * @return null
   */
  public android.view.View getUriDescriptionView(Context context, Uri uri) {
    return null;
  }

  /**
   * The bookmark name is used as description sort value.
   *
   * @param context
   * @param uri connection uri
   * @return bookmark name of the connection
   */
  public String getUriDescriptionSort(Context context, Uri uri) {
    return Bookmarks.getConectionName(context, uri);
  }

  /**
   * return the existing bookmarks
   *
   * @param context
   * @return bookmarked connections
   */
  public Uri[] getConnections(Context context) {
    // The flag depends on the runtime subclass, so PluginFileroot and any other subclass read
    // different bookmark sets.
    return Bookmarks.getConections(context, this instanceof PluginFileroot);
  }

  public Uri[] getPreferredConnections(Context context) {
    return getConnections(context);
  }

  public void removeConnection(os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor activity, Uri filePath) {
    Bookmarks.removeConnection(activity.getActivity(), filePath);
  }

  /** not supported for local folders */
  public void createConnection(os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor activity, PluginInterface.onCreateConectionListener l) {
    // Always throws; callers must not offer connection creation for this plugin.
    throw new java.lang.RuntimeException("Unexpected");
  }

  /** @return false */
  public boolean editConnections(android.app.Activity activity) {
    return false;
  }

  /**
   * The same implementation must be used to get the description and the
   * description sort value.
   *
   * @param context
   * @return "local folders"
   */
  public String getDescription(Context context) {
    return context.getString(R.string.localfolders);
  }

  /**
   * Use the same value as in getDescription
   *
   * @param context
   * @return "local folders"
   */
  public String getSortDescription(Context context) {
    return context.getString(R.string.localfolders);
  }

  /**
   * get version number
   *
   * @return version number: always 0
   */
  public int getVersion() {
    return 0;
  }

  public Bitmap getIcon(Context context) {
    return FilerootFile.getBitmap();
  }

  /**
   * always reported as updated
   *
   * @return true
   */
  public boolean isUpdated() {
    return true;
  }

  /**
   * Updates a prior created connection with new data
   *
   * @param activity
   * @param filePath
   * @param l
   */
  public void editConnection(final os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor activity, Uri filePath,
                             PluginInterface.onCreateConectionListener l) {
    BookmarkDialog bd = new BookmarkDialog(activity, l, filePath) {
      @Override protected void updateConnection(Context context, Uri filePath,
                                                String newTitle) {
        // The old bookmark is removed before it is stored again, so a rename replaces the entry
        // and does not add a second one with the same uri.
        Bookmarks.removeConnection(context, filePath);
        Bookmarks.setConection(context, filePath, newTitle);
      }

      @Override
      protected String getConectionName(Context context, Uri filePath) {
        return Bookmarks.getConectionName(context, filePath);
      }
    };
    bd.show();
  }

  /**
   * Creates a new properties view from the default SMBFileroot
   *
   * @param smbFileroot
   */
  public View getPropertiesView(Activity parent, SMBFileroot smbFileroot,
                                Button outBackContentsButton) {
    return propertiesSMFileroot.getNewPropertiesSMFileroot(parent, smbFileroot,
                                                           outBackContentsButton);
  }

  /**
   * the options should differ for each plug-in
   * 
   * @param context
   * @param selectedFileroot
   * @return options to be shown on dialog.
   */
  public CharSequence[] getOnLongPressOptions(Context context,
                                               SMBFileroot selectedFileroot) {
    // The order of this array fixes the indexes handled in onSelectedItem: 0 move to home, 1 link,
    // 2 copy path. Both places must be changed together.
    return new CharSequence[]{context.getString(R.string.movetohome),
                               context.getString(R.string.link),
                               context.getString(R.string.copypathclipboard)};
  }

  public void onSelectedItem(final FileBrowserActivityInterface fbai,
                             final SMBFileroot sMFile, final int item) {
    // The cast throws ClassCastException when the browser is not a scriptManagerActivity.
    final scriptManagerActivity parent = (scriptManagerActivity) fbai;
    switch (item) {
      case 0: {
        // The target keeps the file's name but sits directly under the configured base directory.
        SMBFileroot deviceHome = new FilerootFile(Preferences.getBaseDir()).newChild(sMFile.getName());
        parent.renameFull(sMFile, deviceHome, false);

      }
      break;
      case 1: {
        parent.linkTo(sMFile);
      }
      break;
      case 2: {
        String text = sMFile.getRealPath();
        // Uses the older android.text.ClipboardManager, which only stores plain text.
        ClipboardManager clipboard = (ClipboardManager) parent.getBaseContext().getApplicationContext()
                                                              .getSystemService(
                                                                  Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);

        Toast.makeText(parent.getBaseContext(),
                       parent.getBaseContext().getString(R.string.strcopied, text),
                       Toast.LENGTH_SHORT).show();
      }
      break;
      default:
        // Any index outside 0..2 means the options array and this switch no longer agree.
        throw new RuntimeException("unexpected");
    }

  }

}
