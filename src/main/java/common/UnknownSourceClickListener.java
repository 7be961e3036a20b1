package common;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.norritro.labs.onerootscanner.MainActivity;

/** Opens the system security settings, where installs from unknown sources are switched. */
public class UnknownSourceClickListener implements View.OnClickListener {
  private final MainActivity activity;

  public UnknownSourceClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
  }
}
