package common;

import android.os.Handler;
import android.widget.TextView;

import com.norritro.labs.onerootscanner.MainActivity;
import com.norritro.labs.onerootscanner.R;

/** Carries the scan thread's results to the UI thread through the activity's handler. */
public class ScanCallback {
  private final Handler handler;
  private final MainActivity activity;
  private boolean cancelled;

  public ScanCallback(Handler handler, MainActivity activity) {
    this.handler = handler;
    this.activity = activity;
  }

  /** Drops this scan's results not yet shown, once a newer scan has cleared the views. */
  public void cancel() {
    cancelled = true;
  }

  public void patchState(final boolean[] valid, final String unknownSources) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!cancelled)
          MainActivity.showPatchState(activity, valid, unknownSources);
      }
    });
  }

  public void finding(final String line) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!cancelled)
          ((TextView) activity.findViewById(R.id.scanfindings)).append(line);
      }
    });
  }

  public void done(final int skipped, final String skippedList) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!cancelled)
          MainActivity.updateScanStatus(activity, skipped, skippedList);
      }
    });
  }
}
