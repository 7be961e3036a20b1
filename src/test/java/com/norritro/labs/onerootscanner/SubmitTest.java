/*
 * Robolectric tests of report submission. AsyncTasks go to a paused executor and run only when
 * runTasks drains it, so a test controls when a report is sent relative to starting the server.
 * The first test sends while no server listens and checks that nothing is marked sent. It then
 * submits through the button to a local ReportServer and checks the one stored JSON line against
 * the saved ID and findings. The second test drives the failed check directly and expects the
 * error dialog.
 */
package com.norritro.labs.onerootscanner;

import static com.norritro.labs.onerootscanner.DialogTest.assertOkCloses;
import static com.norritro.labs.onerootscanner.Launcher.awaitScan;
import static com.norritro.labs.onerootscanner.Launcher.install;
import static com.norritro.labs.onerootscanner.Launcher.startMainActivity;
import static com.norritro.labs.onerootscanner.MainActivity.decodeString;
import static com.norritro.labs.onerootscanner.MainActivity.encodedData;
import static com.norritro.labs.onerootscanner.ScanTest.preferences;
import static com.norritro.labs.onerootscanner.ScanTest.savedFindings;
import static com.norritro.labs.onerootscanner.ScanTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import common.ReportTask;

import stubs.ReportServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SubmitTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final PausedExecutorService tasks = new PausedExecutorService();

  @Before
  public void runTasksOnDemand() {
    // Runs before each test, so every AsyncTask, ReportTask included, queues on this executor.
    ShadowPausedAsyncTask.overrideExecutor(tasks);
  }

  private void runTasks() {
    // Repeats because work a task posts to the main looper may start more tasks.
    while (tasks.runAll() > 0) {
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void aReportReachesOnlyARunningServerAndThenSubmitStaysHidden() throws Exception {
    // The duplicate-entry archive gives the scan findings to save and report.
    install(new File("src/main/res/raw/dup_entry.zip").getAbsolutePath());
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    awaitScan(activity);

    // No server is running yet, so the send fails and the flag must stay false.
    new ReportTask().execute();
    runTasks();
    assertFalse("nothing is marked sent while the server is down", ReportTask.isSubmitDisabled());

    Path reports = folder.getRoot().toPath().resolve("reports.txt");
    // The server writes each report it receives to the file; it is stopped in finally even if an
    // assertion fails.
    HttpServer server = ReportServer.start(reports, 8642);
    try {
      activity.findViewById(R.id.disubmit).performClick();
      runTasks();
      assertOkCloses(activity, MainActivity.SubmitSuccessDialog.class);
    } finally {
      server.stop(0);
    }
    List<String> lines = Files.readAllLines(reports);
    // Only one line, so the failed first send stored nothing.
    assertEquals(1, lines.size());
    JSONObject report = new JSONObject(lines.get(0));
    assertEquals(preferences().getString(
        decodeString(encodedData[10], 95 + encodedData[10], 203), null), report.getString("id"));
    assertNotNull(savedFindings());
    assertEquals(savedFindings(), report.getString("findings"));
    assertTrue(ReportTask.isSubmitDisabled());

    // After a resume, the submit button must be gone because the flag is still set.
    controller.pause().resume();
    assertEquals(View.GONE, visibility(activity, R.id.disubmit));
  }

  @Test
  public void anUnresolvedHostShowsTheErrorAndTheButtonComesBack() {
    MainActivity activity = startMainActivity();
    activity.findViewById(R.id.disubmit).performClick();
    // The button hides as soon as it is clicked, while the check is pending.
    assertEquals(View.INVISIBLE, visibility(activity, R.id.disubmit));
    // Calls onPostExecute with false directly, without running the task, as a failed host check
    // would.
    activity.new SubmitCheckTask().onPostExecute(false);
    assertOkCloses(activity, MainActivity.SubmitErrorDialog.class);
    // Closing the error dialog brings the submit button back.
    assertEquals(View.VISIBLE, visibility(activity, R.id.disubmit));
  }
}
