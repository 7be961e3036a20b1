package common;

import android.app.FragmentManager;

/** Shows the activity's dialogs through its fragment manager. */
public class DialogManager {
  private final FragmentManager fragmentManager;

  public DialogManager(FragmentManager fragmentManager) {
    this.fragmentManager = fragmentManager;
  }

  public void show(BaseDialog dialog, String tag) {
    dialog.show(fragmentManager, tag);
  }
}
