/*
 * Robolectric tests of the whole scan: the state after start and after a menu rescan, findings for
 * the four flawed archives in res/raw, a clean set, the unknown-sources row, and the intent extra
 * that finishes the activity. Packages are installed through Launcher.install before the activity
 * starts, because the scan reads the installed list while it runs. The helpers open the same
 * decoded preferences name and keys that the app writes, so tests can compare what was saved with
 * what is shown.
 */
package com.norritro.labs.onerootscanner;

import static com.norritro.labs.onerootscanner.Launcher.awaitScan;
import static com.norritro.labs.onerootscanner.Launcher.install;
import static com.norritro.labs.onerootscanner.Launcher.startMainActivity;
import static com.norritro.labs.onerootscanner.MainActivity.decodeString;
import static com.norritro.labs.onerootscanner.MainActivity.encodedData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
  /**
   * One archive per flaw, in the order of the scanner's flags; each must yield exactly one flaw
   * name.
   */
  private static final String[] FLAWED = {
      "dup_entry.zip", "extra_field.zip", "name_mismatch.zip", "fake_issuer.jar"};

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static SharedPreferences preferences() {
    return RuntimeEnvironment.getApplication().getSharedPreferences(
        decodeString(encodedData[0], encodedData[114], 408), Context.MODE_PRIVATE);
  }

  static String savedFindings() {
    // Defaults to null, not an empty string, so a test can tell that no findings were saved.
    return preferences().getString(decodeString(encodedData[19], 92, 303), null);
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static int visibility(Activity activity, int id) {
    return activity.findViewById(id).getVisibility();
  }

  /**
   * A one-entry zip with none of the four patterns, so the scan must list no line for it.
   */
  private String cleanApk() throws IOException {
    File apk = folder.newFile("clean.apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("classes.dex"));
      zip.write(new byte[] {'d', 'e', 'x'});
      zip.closeEntry();
    }
    return apk.getPath();
  }

  @Test
  public void startScansToTheEndAndMenuRescanKeepsTheId() {
    MainActivity activity = startMainActivity();
    assertEquals(View.GONE, visibility(activity, R.id.progressBar1));
    assertEquals(View.GONE, visibility(activity, R.id.progressBarPatches));
    assertFalse(text(activity, R.id.scanstatus).isEmpty());
    assertEquals(View.VISIBLE, visibility(activity, R.id.patch));
    // The host's ZipFile takes the duplicate-name archive without refusing it: a flag is false.
    assertEquals(View.VISIBLE, visibility(activity, R.id.patchfix));
    assertFalse(activity.isFinishing());
    // The ID must come through a rescan unchanged.
    String idKey = decodeString(encodedData[10], 95 + encodedData[10], 203);
    String id = preferences().getString(idKey, "");
    assertFalse(id.isEmpty());

    // The progress bar shows as soon as the rescan starts, before awaitScan drains the looper.
    shadowOf(activity).clickMenuItem(R.id.rescan);
    assertEquals(View.VISIBLE, visibility(activity, R.id.progressBar1));
    awaitScan(activity);
    assertEquals(View.GONE, visibility(activity, R.id.progressBar1));
    assertEquals(id, preferences().getString(idKey, ""));
  }

  @Test
  public void flawedArchivesAreFoundAndSavedUnreadableOnesSkipped() throws IOException {
    for (String name : FLAWED) {
      // Relative paths resolve against the working directory, so these tests must run from the
      // module root.
      install(new File("src/main/res/raw", name).getAbsolutePath());
    }
    install(cleanApk());
    // A path that does not exist cannot be opened, so the scan skips this package and counts it
    // once in the status.
    install("/nonexistent/missing.apk");
    MainActivity activity = startMainActivity();

    String findings = text(activity, R.id.scanfindings);
    Set<String> flaws = new HashSet<>();
    for (String name : FLAWED) {
      // A finding line is the file name used as the label, the generated package and a version in
      // parentheses, then the flaw names after the colon; with no comma there, only one flaw was
      // found.
      Matcher line = Pattern.compile("(?m)^" + Pattern.quote(name) + " \\(apk\\.\\w+, .*\\): (.+)$")
          .matcher(findings);
      assertTrue(findings, line.find());
      assertFalse(line.group(1), line.group(1).contains(","));
      flaws.add(line.group(1));
    }
    // Four distinct names show that each archive set a different flag.
    assertEquals("each archive shows its own flaw", FLAWED.length, flaws.size());
    assertFalse(findings.contains("clean.apk"));
    // The saved findings equal the shown text character for character.
    assertEquals(findings, savedFindings());

    // One skipped package; its list stays hidden until the show-skipped toggle is clicked.
    assertTrue(text(activity, R.id.scanstatus).contains(" 1 "));
    assertEquals(View.VISIBLE, visibility(activity, R.id.scanshowskipped));
    assertEquals(View.GONE, visibility(activity, R.id.scanskipped));
    activity.findViewById(R.id.scanshowskipped).performClick();
    assertEquals(View.VISIBLE, visibility(activity, R.id.scanskipped));
    assertTrue(text(activity, R.id.scanskipped).contains("missing.apk"));
  }

  @Test
  public void aCleanSetSavesNoFindings() throws IOException {
    install(cleanApk());
    MainActivity activity = startMainActivity();
    // The findings view still holds text with no flaws found, yet nothing is saved under the
    // findings key.
    assertFalse(text(activity, R.id.scanfindings).isEmpty());
    assertNull(savedFindings());
    assertEquals(View.GONE, visibility(activity, R.id.scanshowskipped));
  }

  @Test
  public void unknownSourcesAreShownAndTheRowOpensSecuritySettings() {
    String[] shown = new String[2];
    for (int allowed = 0; allowed <= 1; allowed++) {
      // The setting is written before each start, because ScanRunnable reads it during the scan.
      Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
          Settings.Secure.INSTALL_NON_MARKET_APPS, allowed);
      MainActivity activity = startMainActivity();
      shown[allowed] = text(activity, R.id.nonmarket);
      // The fix button shows only while unknown sources are allowed.
      assertEquals(allowed == 1 ? View.VISIBLE : View.GONE,
          visibility(activity, R.id.nonmarketfix));
      // Whether or not unknown sources are allowed, the row opens the security settings.
      activity.findViewById(R.id.unknownSourceLayout).performClick();
      assertEquals(Settings.ACTION_SECURITY_SETTINGS,
          shadowOf(activity).getNextStartedActivity().getAction());
    }
    assertNotEquals(shown[0], shown[1]);
  }

  @Test
  public void theIntentExtraFinishesTheActivityAfterTheScan() {
    // The extra's key is built with the decoder; the value true must make the activity finish once
    // the scan ends.
    String finishKey = decodeString(encodedData[52], 88 + encodedData[52],
        (encodedData[52] | 0x58) - 4);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra(finishKey, true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    awaitScan(activity);
    assertTrue(activity.isFinishing());
  }
}
