/*
 * An OK listener that only dismisses its dialog, as its parent does.
 */
package common;

public class SuccessOkListener extends VendorHelpOkListener {
  public SuccessOkListener(BaseDialog dialog) {
    super(dialog);
  }
}
