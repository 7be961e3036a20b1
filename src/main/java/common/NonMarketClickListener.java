package common;

import com.norritro.labs.onerootscanner.MainActivity;

/** Set while unknown sources are allowed; opens the same security settings. */
public class NonMarketClickListener extends UnknownSourceClickListener {
  public NonMarketClickListener(MainActivity activity) {
    super(activity);
  }
}
