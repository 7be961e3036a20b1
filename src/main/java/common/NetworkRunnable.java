/*
 * Reads the build fields and the active network's type name, using the no_network string when
 * there is no connectivity service or no active network. It formats them into the device info
 * string and posts that text to the main thread through the activity's handler, where it fills the
 * device info view.
 */
package common;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.TextView;

import com.norritro.labs.onerootscanner.MainActivity;
import com.norritro.labs.onerootscanner.R;

/** Builds the device info off the UI thread and shows it in R.id.deviceinfo. */
public class NetworkRunnable implements Runnable {
  private final MainActivity activity;
  private final ConnectivityManager connectivity;

  public NetworkRunnable(MainActivity activity, ConnectivityManager connectivity) {
    this.activity = activity;
    this.connectivity = connectivity;
  }

  @Override
  public void run() {
    NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
    final String info = activity.getString(R.string.deviceinfo, Build.MANUFACTURER, Build.MODEL,
        Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.ID,
        network == null ? activity.getString(R.string.no_network) : network.getTypeName());
    // The view is set only inside the posted runnable, because run is meant to execute off the UI
    // thread.
    MainActivity.getHandler(activity).post(new Runnable() {
      @Override
      public void run() {
        ((TextView) activity.findViewById(R.id.deviceinfo)).setText(info);
      }
    });
  }
}
