package common;

import android.content.DialogInterface;

/** The OK button of a dialog: closes it. SuccessOkListener and ErrorOkListener do the same. */
public class VendorHelpOkListener implements DialogInterface.OnClickListener {
  private final BaseDialog dialog;

  public VendorHelpOkListener(BaseDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    dialog.dismiss();
  }
}
