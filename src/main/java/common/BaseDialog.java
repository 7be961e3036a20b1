/*
 * Subclasses build their Dialog in createDialog, which onCreateDialog returns; show passes the
 * dialog and its tag to a DialogManager.
 */
package common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public abstract class BaseDialog extends DialogFragment {
  public abstract Dialog createDialog();

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return createDialog();
  }

  public void show(DialogManager manager, String tag) {
    manager.show(this, tag);
  }
}
