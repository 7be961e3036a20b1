/*
 * An OK listener that only dismisses its dialog, as its parent does.
 */
package common;

public class ErrorOkListener extends VendorHelpOkListener {
  public ErrorOkListener(BaseDialog dialog) {
    super(dialog);
  }
}
