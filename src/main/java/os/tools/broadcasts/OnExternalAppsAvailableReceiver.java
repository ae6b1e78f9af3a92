/*
 * Declares a receiver with no members of its own, so it behaves exactly as onBroadcastReceiver
 * does.
 */
package os.tools.broadcasts;

import os.tools.batch.onBroadcastReceiver;

public class OnExternalAppsAvailableReceiver extends onBroadcastReceiver{
}
