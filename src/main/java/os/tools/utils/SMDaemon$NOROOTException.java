/*
 * IOException thrown when the daemon shell cannot be launched; carries a localized message.
 */
package os.tools.utils;

import java.io.IOException;

class SMDaemon$NOROOTException extends IOException {
  private static final long serialVersionUID = 1L;
  public SMDaemon$NOROOTException(String msg) {
    super(msg);
  }
}
