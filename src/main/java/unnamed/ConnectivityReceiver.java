/*
 * Receives connectivity broadcasts and passes a single up or down flag to the browser activity
 * through setNetworkState on every broadcast.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.fenmedex.BrowserActivity;

/**
 * Tells the activity whether the network is up on each connectivity broadcast.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

  final BrowserActivity activity;

  public ConnectivityReceiver(BrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The no-connectivity extra is checked first. When it is absent or false, the active network
    // is also queried, so the flag stays true only if that network exists and reports itself
    // connected.
    boolean up = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    if (up) {
      NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      up = info != null && info.isConnected();
    }
    activity.setNetworkState(up);
  }
}
