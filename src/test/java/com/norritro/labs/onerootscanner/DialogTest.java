/*
 * Robolectric tests of MainActivity's dialogs and its device info view. assertOkCloses, which
 * SubmitTest also uses, finds the shown dialog fragment of a class, presses its positive button,
 * and checks that the dialog and its fragment are gone. The device info test feeds a Wi-Fi network
 * and then no network through the shadow connectivity manager.
 */
package com.norritro.labs.onerootscanner;

import static com.norritro.labs.onerootscanner.Launcher.startMainActivity;
import static com.norritro.labs.onerootscanner.MainActivity.decodeString;
import static com.norritro.labs.onerootscanner.MainActivity.encodedData;
import static com.norritro.labs.onerootscanner.ScanTest.text;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
  /** The shown dialog of the given class; OK must close it. */
  static void assertOkCloses(Activity activity, Class<? extends DialogFragment> type) {
    // Drains the main looper so a fragment commit posted by an earlier click has taken effect.
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment shown = null;
    for (Fragment fragment : activity.getFragmentManager().getFragments()) {
      // If several fragments match, the last one in the list is used; if none match, shown stays
      // null and the next line throws.
      if (type.isInstance(fragment)) {
        shown = (DialogFragment) fragment;
      }
    }
    AlertDialog dialog = (AlertDialog) shown.getDialog();
    assertTrue(dialog.isShowing());
    // The click runs the dialog's OK listener; the second idle lets the fragment removal from the
    // dismissal finish.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    assertFalse(activity.getFragmentManager().getFragments().contains(shown));
  }

  @Test
  public void patchfixOpensVendorHelpAndOkClosesIt() {
    MainActivity activity = startMainActivity();
    activity.findViewById(R.id.patchfix).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The tag is built with the decoder, not written out, and is looked up both before and after
    // OK.
    String tag = decodeString(-encodedData[127], encodedData[76], encodedData[76] + 289);
    assertTrue(activity.getFragmentManager().findFragmentByTag(tag)
        instanceof MainActivity.VendorHelpDialog);
    assertOkCloses(activity, MainActivity.VendorHelpDialog.class);
    // A null lookup shows the fragment was removed from the manager, not just hidden.
    assertNull(activity.getFragmentManager().findFragmentByTag(tag));
  }

  @Test
  public void deviceInfoShowsTheModelAndTheNetwork() {
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    // The shadow network gets a type name, so getTypeName returns WIFI, which must end the device
    // info text.
    ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
    shadowOf(connectivity).setActiveNetworkInfo(wifi);
    String info = text(startMainActivity(), R.id.deviceinfo);
    assertTrue(info, info.contains(Build.MODEL) && info.endsWith("WIFI"));

    // With no active network, the text must end with the no_network string.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    MainActivity offline = startMainActivity();
    assertTrue(text(offline, R.id.deviceinfo).endsWith(offline.getString(R.string.no_network)));
  }
}
