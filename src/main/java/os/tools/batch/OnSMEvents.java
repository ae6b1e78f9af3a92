/*
 * Declares an empty subclass that inherits all behavior from onBroadcastReceiver.
 */
package os.tools.batch;

public class OnSMEvents extends onBroadcastReceiver {

}
