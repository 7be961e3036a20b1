package com.norritro.labs.onerootscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part under Robolectric. It installs the APK files named by the
 * system property apks (comma-separated), starts MainActivity, waits for its scan and device
 * info, and prints the text of every shown view.
 *
 * mvn test -Dtest=Launcher -Dapks=/path/a.apk,/path/b.apk
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void launch() {
    for (String path : System.getProperty("apks", "").split(",")) {
      if (!path.isEmpty()) {
        install(path);
      }
    }
    print(startMainActivity().getWindow().getDecorView());
  }

  /** Starts MainActivity as the launcher does and waits for its scan. */
  static MainActivity startMainActivity() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    awaitScan(activity);
    return activity;
  }

  /** Installs an APK file as a package named and labelled after the file. */
  static void install(String path) {
    String name = new File(path).getName();
    PackageInfo info = new PackageInfo();
    info.packageName = "apk." + name.replaceAll("[^A-Za-z0-9]", "_");
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = info.packageName;
    info.applicationInfo.sourceDir = path;
    info.applicationInfo.nonLocalizedLabel = name;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  /** Runs the main looper until the scan has ended and the device info is shown. */
  static void awaitScan(Activity activity) {
    for (int tries = 0; tries < 1000; tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (activity.findViewById(R.id.progressBar1).getVisibility() == View.GONE
          && ((TextView) activity.findViewById(R.id.deviceinfo)).length() > 0) {
        return;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("the scan did not end");
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
        print(((ViewGroup) view).getChildAt(child));
      }
    }
  }
}
