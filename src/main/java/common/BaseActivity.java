/*
 * Gives the activity one DialogManager, built from its fragment manager on first request and
 * reused after.
 */
package common;

import android.app.Activity;

public class BaseActivity extends Activity {
  private DialogManager dialogManager;

  public DialogManager getDialogManager() {
    if (dialogManager == null) {
      dialogManager = new DialogManager(getFragmentManager());
    }
    return dialogManager;
  }
}
