/*
 * Runs a device scan each time the screen resumes and shows the results. onResume resets the
 * result views to a pending state, and loads or creates a persistent random ID in shared
 * preferences. It then starts a ScanRunnable thread and a NetworkRunnable thread, and gives the
 * scan a ScanCallback that posts through the main-thread handler. The static helpers
 * showPatchState and updateScanStatus take the activity and fill in the patch, unknown-sources,
 * status and findings views. The submit button first checks off the main thread whether the submit
 * host resolves, then starts a ReportTask and shows a success or error dialog. Display text,
 * preference keys and dialog tags are rebuilt at run time by decodeString from byte tables.
 */
package com.norritro.labs.onerootscanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norritro.trustone.Application;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import common.BaseActivity;
import common.BaseDialog;
import common.DialogManager;
import common.ErrorOkListener;
import common.NetworkRunnable;
import common.NonMarketClickListener;
import common.ReportTask;
import common.ScanCallback;
import common.ScanRunnable;
import common.SuccessOkListener;
import common.UnknownSourceClickListener;
import common.VendorHelpOkListener;

/**
 * Screen that ties the scan, the preference state and the submit flow together; the static helpers
 * below take the activity explicitly rather than using this.
 */
public class MainActivity extends BaseActivity {
  /**
   * Source table for the outer decodeString: a call reads bytes from index stringNum + 5 onward,
   * and many callers also pass single entries of this table as arguments, so editing or reordering
   * any byte changes both the text produced and the arguments other calls depend on.
   */
  public final static byte [] encodedData = new byte [] {
    20, 80, -56, 126, 17, -1, 14, -77, 69, 12, 
    0, -8, 34, -78, 78, -11, 12, -2, -5, 7, 
    7, 7, -1, -82, 66, 16, 1, 4, -82, 71, 
    10, 7, -6, -9, 9, 13, 0, 1, -8, -1, 
    18, -10, 14, -12, 12, 6, 68, 13, 2, 10, 
    -75, 68, 3, -2, 6, -14, -1, 18, -14, 0, 
    -52, 71, -6, 5, -12, -3, 4, -2, 2, 11, 
    -6, -68, 66, 16, 1, -71, 76, -73, -8, 84, 
    -7, -1, 8, 1, -10, 0, 14, 1, 10, 1, 
    -8, 1, 20, -14, 12, 74, 11, -82, 79, 2, 
    6, -83, 66, 16, 1, -3, -2, -5, -1, 2, 
    11, -6, -40, -12, 56, 10, 0, 7, -53, -1, 
    39, 17, -81, 16, 16, -26, 18, -25, 55, 32, 
    -8, 3, -8, 14, -16, 2, 11, -6, -40, -12, 
    56, 10, 0, 7, -53, -1, 39, 17, -81, 16, 
    16, 43, 10, 0, 7, -83, 68, 13, -2, 4, 
    4, -52, -26, 2, 14, 1, 10, 1, -8, 1, 
    -13, 29, 5, 52, -13, -70, 18, -25, 49, 18, 
    20, -16, 6, -2, 0, -39, -12, 56, 10, 0, 
    7, -53, -1, 39, 17, -81, 16, 16, 34, 6, 
    -83, 66, 12, 1, 4, 9, -17, 0, 44, 1, 
    4, 9, -17, 0, 21, -2, -68, 71, 10, -2, 
    1, 4, 9, -13, 6, -6, -70, 66, 16, 1, 
    4, -82, 88, -17, 14, -12, -68, 79, 2, 6, 
    -83, 84, -15, -1, 14, 1, -8, 0, -67, 69, 
    18, -15, -68, 85, -4, -78, 68, 13, 2, 10, 
    -88, 81, 3, -2, 6, -14, -1, 18, -10, 7, 
    0, -77, 80, 4, -81, 67, 4, 5, 6, -6, 
    -70, 86, -6, 5, -12, -3, 4, -2, 2, 11, 
    -6, -68, 67, 24, -88, 85, -11, -2, -68, 84, 
    -15, -1, 14, 1, -8, 14, -55, -47, 4, 6, 
    -9, 6, 6, -6, 13, 43, 10, 0, 7, -83, 
    68, 13, -2, 4, 4, -52, -26, 2, 23, 1, 
    -8, 1, 1, 1, -13, 29, 5, 52, -13, -70, 
    21, 19, 2, -14, 14, -6, -5, 21, 34, -18, 
    18, 3, -10, 6, -6, -70, 84, -15, -1, 14, 
    -63, 1, 1, 0, 2, 4, 5, -4, 2, 6, 
    16, 10, -9, 12, 4, -28, 28, -11, -2, 20, 
    -14, -32, 38, -7, 12, 4, -7, -32, 45, -16, 
    7, 7, -7, 10, 7, -5, 0, 9, -5, 0, 
    0, 28, 11, -5, -27, -4, 12, 0, -8, 14, 
    1, -2, 4, 43, 10, -15, -2, 14, 10, -40, 
    32, -8, -18, 30, 1, 6, -32, 17, -1, 14, 
    1, -8, 14, 3, 4, 2, 2, -3, 5, -3, 
    43, 10, -15, -2, 14, 10, -36, 17, -1, 14, 
    1, -8, 14, -2, 4, -3, 4, -1, -5
  };
  
//Handler used by the scan callback to post back to the UI thread.
  private Handler handler;
  /** The latest scan's callback; an earlier scan's is cancelled. */
  private ScanCallback scanCallback;
  /**
   * Re-derived from the launching intent on every onResume; updateScanStatus checks it last and
   * finishes the activity when it is set.
   */
  private boolean finishAfterScan = false;
  
  /**
   * The handler is created here, on the main thread, so the no-argument Handler binds to the main
   * looper and posts made through it run on the UI thread.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main2);
    ((TextView) findViewById(R.id.deviceinfo)).setMovementMethod(
        LinkMovementMethod.getInstance()); //Display links
    ((TextView) findViewById(R.id.about)).setMovementMethod(
        LinkMovementMethod.getInstance()); //Display links
    
    //We need to communicate back to the UI thread
    handler = new Handler();
  }

  /**
   * SubmitCheckTask.onPostExecute later makes the button visible again if the host lookup fails,
   * or hides it for good if it succeeds.
   */
  public void onSendButtonClick(View vw) {
    vw.setVisibility(View.INVISIBLE); //Don't allow a submit to be clicked twice
    SubmitCheckTask task = new SubmitCheckTask();
    task.execute();  
  }
  
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.main, menu);
      return true;
   }
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
     // The rescan item reuses buttonClick, which ignores its view argument, so passing null works.
     switch (item.getItemId()) {
       case R.id.rescan:
         buttonClick(null);
         return true;
       default:
         return super.onOptionsItemSelected(item);
     }
   }

  /**
   * Writes false under a boolean key in the same preferences file that onResume uses, then calls
   * onResume directly to clear the views and start a new scan; onResume sets the same key back to
   * true.
   */
  public void buttonClick(View vw) {
    SharedPreferences settings = getSharedPreferences(
        decodeString(encodedData[0], encodedData[114], 408),
      MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    editor.putBoolean(
        decodeString(encodedData[52], 90, 401),
      false);
    
    // commit writes synchronously, so the stored value is already updated when onResume opens the
    // same preferences on the next line.
    editor.commit();
    onResume();
  }
  
  /**
   * Returns quietly if either view is missing from the layout; otherwise the skipped list follows
   * the checkbox state, the same rule updateScanStatus applies after a scan.
   */
  public void onSkippedClick(View v) {
    CheckBox checkbox = (CheckBox) findViewById(R.id.scanshowskipped);
    if (checkbox == null) return;
    TextView skippedview = (TextView) findViewById(R.id.scanskipped);
    if (skippedview == null) return;
    
    if (checkbox.isChecked()) {
      skippedview.setVisibility(View.VISIBLE);
    } else {
      skippedview.setVisibility(View.GONE);
    }
  }
  
  /**
   * Static accessor for the main-thread handler; it returns null if called before onCreate has
   * run.
   */
  public static Handler getHandler(final MainActivity activity) {
    return activity.handler;
  }
  
  /**
   * valid needs at least four entries, one per patchname element, and unknownSources must be
   * non-null.
   * Results are built as HTML fragments and rendered with Html.fromHtml.
   */
  public static void showPatchState(final MainActivity activity, boolean [] valid,
    String unknownSources) {
    // Hides only the patch progress bar; progressBar1 for the main scan is handled separately in
    // updateScanStatus.
    ProgressBar progressbar = (ProgressBar) activity.findViewById(R.id.progressBarPatches);
    if (progressbar != null) {
      progressbar.setVisibility(View.GONE);
    }
    
    String analysis = "";
    String[] patchname = new String [] {
        decodeString(encodedData[45], encodedData[45] | 0x28, 390), 
        decodeString(encodedData[45], -encodedData[307], 448),
        decodeString(encodedData[19], encodedData[120], 358),
        decodeString(encodedData[19], encodedData[120], 428)};
    // The first three remedy texts come from identical calls, so they hold the same text; only the
    // fourth differs.
    String [] patchfix = new String [] {             
        decodeString(encodedData[82], encodedData[275], 
            encodedData[275] | 0x10c),
        decodeString(encodedData[82], encodedData[275], 
            encodedData[275] | 0x10c),  
        decodeString(encodedData[82], encodedData[275], 
            encodedData[275] | 0x10c),  
        decodeString(encodedData[63], 60, 396)};
    int missingpatch = 0;
    
    // Three outcomes per entry: valid with the compared name on an API level below Honeycomb gets
    // a line with no remedy; any other valid entry gets a line that includes its remedy; an
    // invalid entry is counted and gets a line with a different opening fragment plus its remedy.
    // For example, valid = {true, true, false, true} on API 10 sends index 1 to the first branch
    // and index 2 to the last, so missingpatch ends at 1.
    for (int cx = 0; cx < 4; cx++) {   
      if (valid[cx] && // They have the version we talked about, and its OK
          patchname[cx].equals(decodeString(encodedData[45], -encodedData[307], 
              448)) &&
        Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        
        // The decoded pieces are HTML fragments; the concatenated string is parsed only once, by
        // Html.fromHtml below.
        analysis += decodeString(-encodedData[127], -encodedData[127] * 2, 146) +
          patchname[cx] +
          decodeString(encodedData[423], encodedData[423] & 0x77, 90);
      } else if (valid[cx]) {
        analysis += decodeString(-encodedData[127], -encodedData[127] * 2, 146) +
          patchname[cx] +
          decodeString(encodedData[26], encodedData[328] - 1, encodedData[171]) +
          patchfix[cx] +
          decodeString(encodedData[328] - 1, (encodedData[328] - 1) | 9, 171);
      } else {
        // The count decides only whether the patchfix view is revealed; the count itself is not
        // shown.
        missingpatch++;
        analysis += decodeString(-encodedData[127], -encodedData[127] * 2, (-encodedData[127] * 2) | 0x104) +
          patchname[cx] +
          decodeString(encodedData[26], encodedData[328] - 1, encodedData[171]) +
          patchfix[cx] +
          decodeString(-encodedData[127], (-encodedData[127]) | 6, 121);
      }
    }
    TextView patchview = (TextView) activity.findViewById(R.id.patch);
    if (patchview != null) {
      patchview.setText(Html.fromHtml(analysis));
      patchview.setVisibility(View.VISIBLE);
    }
    // onResume hides this view at the start of every scan, so it stays visible only when the
    // latest result has at least one invalid entry.
    if (missingpatch > 0) {
      TextView patchfixview = (TextView) activity.findViewById(R.id.patchfix);
      if (patchfixview != null) {
        patchfixview.setVisibility(View.VISIBLE);
      }
    }
    
    // The click listener and the nonmarket text depend on whether unknownSources equals one
    // decoded value; only the other case also reveals the nonmarketfix view.
    RelativeLayout unknownSourceLayout = 
        (RelativeLayout) activity.findViewById(R.id.unknownSourceLayout);
    
    //Show the unknown sources state
    if (unknownSources.equals(decodeString(encodedData[10], encodedData[382], 
        encodedData[232] - 1))) {
      if (unknownSourceLayout != null) {
        unknownSourceLayout.setOnClickListener(
            new UnknownSourceClickListener(activity));
      }

      // The text and its color are set inside a try whose catch is empty. An exception while
      // updating the view is ignored, and the method carries on.
      String nonmarketanalysis = decodeString(encodedData[30], encodedData[46], 193);
      // Color.parseColor throws IllegalArgumentException for text it cannot parse, and this call
      // sits outside the try below.
      int color = Color.parseColor(decodeString(encodedData[45], -encodedData[127], encodedData[261]));

      try {
        TextView nonmarketview = (TextView) activity.findViewById(R.id.nonmarket);
        if (nonmarketview != null) {
          nonmarketview.setTextColor(color);
          nonmarketview.setText(nonmarketanalysis);
        }
      } catch (Exception ex) {}

    } else {
      if (unknownSourceLayout != null) {
        unknownSourceLayout.setOnClickListener(
            new NonMarketClickListener(activity));
      }
      
      // In this branch the text is red and, unlike the other branch, the nonmarketfix view is
      // revealed afterwards. The empty catch lets that reveal still run if setting the text
      // throws.
      String nonmarketanalysis = 
          decodeString(encodedData[45], encodedData[128], 203);
      
      try {
        TextView nonmarketview = (TextView) activity.findViewById(R.id.nonmarket);
        if (nonmarketview != null) {
          nonmarketview.setTextColor(Color.RED);
          nonmarketview.setText(nonmarketanalysis);
        }
      } catch (Exception ex) {}
      
      TextView nonmarketfix = (TextView) activity.findViewById(R.id.nonmarketfix);
      if (nonmarketfix != null) {
        nonmarketfix.setVisibility(View.VISIBLE);
      }
    }
  }
  
  /**
   * Called once a scan ends. It hides the spinner, builds the status line, then either saves the
   * findings text or replaces it with a decoded placeholder, and finally sets up the skipped-items
   * views.
   */
  public static void updateScanStatus(final MainActivity activity, 
    int skippedcnt, String falseNegats) {
    //Hide the progress bar
    ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar1);
    if (bar != null) {
      bar.setVisibility(View.GONE);
    }
    
    TextView scanview = (TextView) activity.findViewById(R.id.scanstatus);
    if (scanview != null) {
      String status = decodeString(encodedData[82], -encodedData[77], encodedData[5]);
      
      // When skippedcnt is above zero, the count goes between two decoded fragments. For example,
      // 3 gives status + fragment + "3" + fragment; zero leaves the base status alone.
      if (skippedcnt > 0) {
        status += decodeString(encodedData[26], encodedData[178], 120) + String.valueOf(skippedcnt) +
          decodeString(-encodedData[112], encodedData[328] - 1, 41);      
      } 
      scanview.setText(status);
    }
    
    TextView findings = (TextView) activity.findViewById(R.id.scanfindings);

    if (findings != null) {
      // The findings view is read back as the scan's output. onResume clears it to "", so an empty
      // string means the scan wrote nothing.
      String findingsText = findings.getText().toString();
      
      //Look at the number of findings, if none, we say So
      if (findingsText.equals("") == false &&
          findingsText.startsWith(decodeString(encodedData[328] - 1, 
              encodedData[46], encodedData[19]))  == false) {
        //Update the SharedPreferences after everything is done
        SharedPreferences settings = 
            activity.getSharedPreferences(
                decodeString(encodedData[0], encodedData[114], 408), 
                MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
  
        editor.putString(
            decodeString(encodedData[19], 92, 303), 
            findingsText);
        
        editor.commit();
      } else {
        // Replaces the red set by onResume with the parsed color, and the empty text with the
        // placeholder.
        findings.setTextColor(Color.parseColor(decodeString(encodedData[45], -encodedData[127], encodedData[261])));      
        findings.setText(
            decodeString(encodedData[328] - 1, encodedData[46], encodedData[19]));
      }
    }
    
    // The checkbox is offered only when something was skipped. The list's visibility then mirrors
    // the checkbox, as in onSkippedClick.
    CheckBox checkbox = (CheckBox) activity.findViewById(R.id.scanshowskipped);
    TextView skippedview = (TextView) activity.findViewById(R.id.scanskipped);  
    
    if (skippedcnt > 0) {
      if (skippedview != null) { 
        // The decoded prefix is followed by the falseNegats text passed in by the caller.
        skippedview.setText(decodeString(94, encodedData[95], 209) + falseNegats);
      }

      if (checkbox != null) {
        checkbox.setVisibility(View.VISIBLE);

        if (checkbox.isChecked()) {
          skippedview.setVisibility(View.VISIBLE);
        } else {
          skippedview.setVisibility(View.GONE);
        }
      }
    } else {
      if (checkbox != null) {
        checkbox.setVisibility(View.GONE);
      }
      if (skippedview != null) {
        skippedview.setVisibility(View.GONE);
      }
    }
    
    // Runs last, so every view is updated before the activity closes.
    if (activity.finishAfterScan)
      activity.finish();
  }
  
  @Override
  protected void onResume() { 
    super.onResume();
    
    // Hides the submit button when ReportTask reports that submitting is disabled; otherwise the
    // button keeps whatever visibility it already has.
    if (ReportTask.isSubmitDisabled()) {
      Button sendbutton = (Button) findViewById(R.id.disubmit);
      if (sendbutton != null) {
        sendbutton.setVisibility(View.GONE);
      }
    }
    
    // Reset first so that a resume without the extra never keeps an earlier true value.
    finishAfterScan = false;
    
    // The flag is set only when the extra is present and true; the default false covers the case
    // where the extra is present but not a boolean.
    if (getIntent().hasExtra(decodeString(encodedData[52], 88 + encodedData[52], (encodedData[52] | 0x58) - 4)) && 
      getIntent().getBooleanExtra(decodeString(encodedData[52], 88 + encodedData[52], 
          (encodedData[52] | 0x58) - 4), false)) {
      finishAfterScan = true;
    }
    
    // These steps return every result view to its pending state before a new scan starts: spinner
    // shown, findings emptied and red, skipped controls and both remedy views hidden.
    ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar1);
    if (bar != null) {
      bar.setVisibility(View.VISIBLE);
    }

    TextView findings = (TextView) findViewById(R.id.scanfindings);
    if (findings != null) {
      findings.setTextColor(Color.RED);
      findings.setText("");
    }
    CheckBox checkbox = (CheckBox) findViewById(R.id.scanshowskipped);    
    if (checkbox != null) {
      checkbox.setVisibility(View.GONE);
    }
    TextView skippedview = (TextView) findViewById(R.id.scanskipped);  
    if (skippedview != null) {
      skippedview.setVisibility(View.GONE);
    }


    
    TextView scanview = (TextView) findViewById(R.id.scanstatus);
    if (scanview != null) {
      // The status line shows a decoded in-progress message until updateScanStatus replaces it.
      scanview.setText(decodeString(-encodedData[242], -encodedData[77], 343));
    }

    //Hide the button to fix patch info
    TextView fixview = (TextView) findViewById(R.id.patchfix);
    if (fixview != null) {
      fixview.setVisibility(View.GONE);
    }

    fixview = (TextView) findViewById(R.id.nonmarketfix);
    if (fixview != null) {
      fixview.setVisibility(View.GONE);
    }
        
    
    // This is the same preferences file name that buttonClick and updateScanStatus use, so all
    // three read and write one store.
    SharedPreferences settings = getSharedPreferences(
    decodeString(encodedData[0], encodedData[114], 408), 
      MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    String current_uid = settings.getString(
      decodeString(encodedData[10], 95 + encodedData[10], 203), 
      "");

    // The ID is created only when no stored value exists or it is empty. It is then saved, so
    // every later resume reuses it. It is two SecureRandom longs joined by a decoded separator;
    // for example, -42 and 7 give "-42" + separator + "7", and either part may carry a minus sign.
    if (current_uid == null || current_uid.equals("")) {
      //Make and save a new unique ID
      SecureRandom crypto = new SecureRandom();

      current_uid = String.valueOf(crypto.nextLong()) + 
          decodeString(encodedData[10], -encodedData[446], encodedData[232] - 1) +
          String.valueOf(crypto.nextLong());
      
      editor.putString(
        decodeString(encodedData[10], 95 + encodedData[10], 203), 
        current_uid);
    }
    
    // getString already returns the decoded default when the key is absent. The null check covers
    // a stored null and falls back to the same default.
    String scanOption = settings.getString(
        decodeString(encodedData[10], 106 + encodedData[10], 209), 
        decodeString(encodedData[10], 110 + encodedData[10], 209));
    
    if (scanOption == null) {
      scanOption = decodeString(encodedData[10], 110 + encodedData[10], 209);
    }
      
    // Sets to true the boolean that buttonClick clears before it re-runs this method.
    editor.putBoolean(
        decodeString(encodedData[52], 90, 401), 
      true);
    
    // One commit writes the ID (if new) and the flag together before the scan thread starts.
    editor.commit();

    // A scan still running from an earlier resume or rescan would post into the cleared views.
    if (scanCallback != null) {
      scanCallback.cancel();
    }
    // Each resume gets a new callback bound to the main-thread handler and this activity. It goes
    // to the ScanRunnable along with the persistent ID and the scan option.
    scanCallback = new ScanCallback(handler, this);
    ScanRunnable runnable = new ScanRunnable(MainActivity.this, scanCallback, 
        current_uid, scanOption);
    
    Thread scanThread = new Thread(runnable);
    scanThread.start();
    
    //Do this in a background thread
    ConnectivityManager cm = (ConnectivityManager) getSystemService(
        decodeString(encodedData[69], encodedData[232] + 1, encodedData[423]));
    NetworkRunnable run = new NetworkRunnable(this, cm);
    Thread thread = new Thread(run);
    thread.start();
  }
 
  /**
   * Static bridge so that callers holding only the activity can ask PackageManager about an
   * installed package.
   */
  public static String getVersionOf(final MainActivity activity, String packageName) {
    return activity.queryVersion(packageName);
  }
  
  /**
   * Returns versionCode + separator + versionName for an installed package, for example 12 and
   * "1.2" give "12" + separator + "1.2". A missing package gives a decoded fallback text, and a
   * null PackageInfo leaves the result as "".
   */
  private String queryVersion(String packageName) {
    PackageManager packageManager = getPackageManager();
    String version = "";
    
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 
          PackageManager.GET_META_DATA);
      if (packageInfo != null) {
        version += packageInfo.versionCode +
            decodeString(encodedData[10], 22 + encodedData[10], encodedData[261]) +
            packageInfo.versionName;
      }
    } catch (PackageManager.NameNotFoundException e) {
      version = decodeString(encodedData[27], 91, 404);
    }
    
    return version;
  }
  
  /**
   * Shows the vendor help dialog through the activity's DialogManager under a decoded tag.
   */
  public void vendorHelpClick(View vw) {
    BaseDialog dialog = new VendorHelpDialog();
    DialogManager manager = getDialogManager();
    dialog.show(manager, decodeString(-encodedData[127], encodedData[76], 
        encodedData[76] + 289));
  }
  
  /**
   * Rebuilds one string of cnt + 1 characters from encodedData. The first character code is 10 +
   * val. Each later code is the previous code plus the next table byte (starting at index
   * stringNum + 5) minus one. For example, val 60 gives a first code of 70, and a next table byte
   * of 5 gives 70 + 5 - 1 = 74. The byte cast keeps the low 8 bits, and String(byte[], 0) maps
   * each byte to a character from 0 to 255. intern returns the pooled instance for that text. A
   * negative cnt throws NegativeArraySizeException, and reading past the table's end throws
   * ArrayIndexOutOfBoundsException.
   */
  public static String decodeString(int cnt, int val, int stringNum) {
    int key = 10 + val;
    byte [] encoded = encodedData, decoded_str = new byte [cnt + 1];
    int cx = 0, ey = stringNum + 5;
    
    while (true) {
      decoded_str [cx++] = (byte) key; //Save the byte

      //See if we've decoded the entire string.
      if (cx == cnt + 1)  
        return new String(decoded_str, 0).intern();

      //Next key: the encoded byte added to the key, minus one
      key = key + encoded [ey++] - 1;
    }
  }
  
  /**
   * Inner task bound to its activity. The host lookup runs in doInBackground, off the UI thread,
   * and the UI is updated in onPostExecute on the main thread.
   */
  public final class SubmitCheckTask extends AsyncTask<Object, Void, Boolean> {
    private MainActivity activity;
    
    public SubmitCheckTask() {
      this.activity = MainActivity.this;
    }
    
    /**
     * The lookup counts as unreachable only when it throws UnknownHostException; a returned
     * address counts as reachable.
     */
    private boolean isHostReachable() {
      try {
        return (InetAddress.getByName(Application.getInstance().getString(R.string.submit_host)) != null);
      } catch (UnknownHostException e) { }
      
      return false;
    }
    
    @Override
    protected Boolean doInBackground(Object... params) {
      return isHostReachable();    
    }
    
    @Override
    protected void onPostExecute(Boolean host_reachable) {
      View sendView = activity.findViewById(R.id.disubmit);
      
      // On failure, an error dialog appears and the button returns so the user can retry. On
      // success, the button is removed, a ReportTask is started with any exception from starting
      // it ignored, and the success dialog is shown either way.
      if (host_reachable == false) {
        String errorDialogTag = 
            decodeString(encodedStrings [40], encodedStrings [35], encodedStrings [29]);
        
        SubmitErrorDialog dialog = new SubmitErrorDialog();
        dialog.show(activity.getDialogManager(), errorDialogTag.intern());
        sendView.setVisibility(View.VISIBLE);
      } else {
        sendView.setVisibility(View.GONE);

        try {
          ReportTask reportTask = new ReportTask();
          reportTask.execute();
        } catch (Exception ex) { }
        
        SubmitSuccessDialog dialog = new SubmitSuccessDialog();
        dialog.show(activity.getDialogManager(), 
            decodeString(encodedStrings [37], encodedStrings [52], -encodedStrings [83]).intern());
      }
    }
    
    /**
     * This method hides the outer decodeString by name, so the calls in onPostExecute use it. It
     * produces 30 - cnt characters, starts reading at index 76 - val with a first code of 83 -
     * stringNum, and derives each next code by subtracting the table byte and adding one. For
     * example, a code of 70 and a byte of -3 give 74.
     */
    private String decodeString(int cnt, int val, int stringNum) {
      byte [] encoded = encodedStrings, decoded_str = new byte [30 - cnt];
      int ex = 76 - val, ey = 0;
      int key = 83 - stringNum;
      
      while (true) {
        decoded_str [ey++] = (byte) key; //Save the byte
        
        //See if we've decoded the entire string.
        if (ey == decoded_str.length)  
          return new String(decoded_str, 0);
        
        //Next key: the encoded byte subtracted from the key, plus one
        key = key - encoded [ex++] + 1;
      }
    }
    
    /**
     * Instance table, filled in when the task is constructed and so in place before onPostExecute
     * can decode from it.
     */
    private final byte [] encodedStrings = new byte [] {
      46, 62, -108, 76, -32, 34, -22, -14, -2, 9, 
      -2, 8, 40, -36, 9, -10, -2, 9, 34, -43, 
      18, -5, -5, 9, -8, -5, -33, 20, -10, 5, 
      -10, 1, 12, -4, 8, 72, -67, 0, -16, 14, 
      7, -1, 70, -72, -4, 9, -8, -32, -16, 14, 
      7, -1, 29, -36, 9, -8, 28, -19, 8, -12, 
      4, -7, 48, -36, 9, -10, -2, 9, 34, -43, 
      18, -5, -5, 9, -8, -5, -41, -8, 17, 4, 
      -12, -8, 38, -15, 3, -12, 1, 10, -12
    };
  }
  
  /**
   * Dialog with a decoded message and one positive button that is handed to VendorHelpOkListener.
   */
  public final static class VendorHelpDialog extends BaseDialog {
    @Override
    public Dialog createDialog() {
      
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      
      String message = 
              decodeString(encodedStrings [16], encodedStrings [22], 
                  encodedStrings [16]);
      
      builder.setMessage(message.intern())
        .setPositiveButton(
            decodeString(encodedStrings [22], encodedStrings [16], 
                encodedStrings [22]).intern(), 
            new VendorHelpOkListener(this));
      return builder.create();
    }
    
    /**
     * Parameters come in the order (val, cnt, stringNum), unlike the outer method. The length is
     * 431 - cnt * 429, so cnt 1 gives 2 characters and cnt 0 gives 431. Reading starts at 434 -
     * stringNum * 430 (index 4 for stringNum 1). The first code is 79 - val * 14, and each next
     * code adds the table byte with no adjustment.
     */
    private static String decodeString(int val, int cnt, int stringNum) {
      byte [] encoded = encodedStrings, decoded_str = new byte [431 - cnt * 429];
      int ex = 434 - stringNum * 430, ey = 0;
      int key = 79 - (val * 14);
      
      while (true) {
        decoded_str [ey++] = (byte) key; //Save the byte
        
        //See if we've decoded the entire string.
        if (ey == decoded_str.length)  
          return new String(decoded_str, 0);
        
        //Decode a byte by adding up the encoded data and the key
        key = key + encoded [ex++];
      }
    }

    /**
     * Source table for this dialog's decodeString only; the dialog's arguments are also taken from
     * it, so its entries are tied together.
     */
    private final static byte [] encodedStrings = new byte [] {
      109, 34, 113, -80, 50, -83, 79, -9, -70, 42, 
      43, -9, 13, -89, 18, -2, 1, 3, -8, -12, 
      39, 40, 0, -8, 5, -7, -69, 73, 5, -10, 
      5, -6, -2, 19, -15, 14, -83, 84, -12, -3, 
      13, -13, -69, 65, 17, -13, -69, 22, -10, 7, 
      -3, 0, -16, 75, 3, 1, 8, -9, -78, 85, 
      -7, -5, 8, 4, -16, -69, 33, 45, -10, 14, 
      -3, -6, -5, -68, 68, 1, 17, -13, -6, 2, 
      14, -71, -12, 69, -4, 2, 5, -72, 79, -9, 
      -70, 87, -15, 1, -6, 5, -72, 82, -13, 12, 
      4, -12, 9, -13, 14, -83, 65, -65, 85, -7, 
      -5, 8, 4, -16, -69, 86, -1, -9, 2, -9, 
      13, -17, 1, 7, 3, -3, 11, 5, -89, 70, 
      3, 15, -74, -14, 0, 53, 25, -8, 9, 3, 
      2, 1, -7, -13, 19, -15, 7, 13, -77, -12, 
      73, 11, -84, 73, 10, -83, 78, 1, 5, -84, 
      80, 2, -17, 2, 17, -11, -6, -2, 11, -76, 
      70, 9, 3, -82, 34, 42, 9, -16, -3, 13, 
      9, -88, 84, -5, -79, 84, -2, -17, 2, 8, 
      -75, 85, -5, -12, -3, 19, -15, -69, 73, 5, 
      -8, 9, 3, -5, -12, 19, -11, 6, -1, -78, 
      65, 2, 15, -3, 4, 0, -83, 84, -12, -7, 
      19, -84, 77, -12, 13, 11, -89, 68, 1, 17, 
      -13, -6, 2, 14, -69, -14, 41, 29, -70, 89, 
      -10, 6, -85, 65, 17, -13, -69, 78, 1, 5, 
      -84, 83, 2, -3, -13, -69, 73, -3, -70, 89, 
      -10, 6, -3, -82, 83, -3, -11, -2, 6, -3, 
      3, -6, -67, 68, 1, 17, -13, -6, 2, -69, 
      72, -7, 18, -83, 65, 13, -78, 85, -5, -12, 
      -3, 19, -15, -69, 65, 21, -21, 8, 3, -11, 
      1, 10, -7, -57, -12, 87, -18, -69, 83, 2, 
      -14, 0, -2, 14, 1, -84, 89, -10, 6, -85, 
      67, 12, -1, 6, -19, 2, 17, -84, 67, 18, 
      -2, 1, -5, -2, -8, 13, -82, 83, 2, -5, 
      0, -1, 3, 2, -84, 65, 19, -84, 89, -10, 
      6, -3, -82, 80, -8, 7, -1, -9, -69, 77, 
      -12, 13, 7, -15, -5, 2, 17, 1, -3, -13, 
      13, -82, 79, 3, -82, 68, 5, 10, 1, -2, 
      -9, -7, 19, -1, -15, 13, -82, 70, 9, 3, 
      -82, 84, -12, -3, -69, 77, 2, 4, 1, -84, 
      85, -5, -67, 71, -5, -66, 55, -3, 19, -15, 
      -69, 83, 1, -19, 19, 1, -2, -83, 65, 13, 
      -10, -68, 73, 5, -8, 9, 3, -5, -12, 19, 
      -11, 6, -1, -64, -4
    };
    
    
  }
  
  /**
   * Success dialog with a decoded message and an OK button that is handed to SuccessOkListener.
   */
  public final static class SubmitSuccessDialog extends BaseDialog {
    @Override
    public Dialog createDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      
      String message = 
              decodeString(encodedStrings [23], encodedStrings [23], 
                  -encodedStrings [15]);
      
      builder.setMessage(message.intern())
        .setPositiveButton(
            decodeString(-encodedStrings [15], -encodedStrings [15], 
                encodedStrings [23]).intern(), 
            new SuccessOkListener(this));
      return builder.create();
    }
    
    /**
     * The length is 30 - cnt * 28, so cnt 1 gives 2 characters and cnt 0 gives 30. Reading starts
     * at 33 - stringNum * 29 (index 4 for stringNum 1, index 33 for stringNum 0). The first code
     * is 84 - 5 * val, and each next code subtracts the table byte and adds two, so a code of 70
     * with a byte of -2 gives 74.
     */
    private static String decodeString(int val, int cnt, int stringNum) {
      byte [] encoded = encodedStrings, decoded_str = new byte [30 - (cnt * 28)];
      int ex = 33 - (stringNum * 29), ey = 0;
      int key = 84 - (5 * val);
      
      while (true) {
        decoded_str [ey++] = (byte) key; //Save the byte
        
        //See if we've decoded the entire string.
        if (ey == decoded_str.length)  
          return new String(decoded_str, 0);
        
        //Next key: the encoded byte subtracted from the key, plus two
        key = key - encoded [ex++] + 2;
      }
    }
    
    private final static byte [] encodedStrings = new byte [] {
      18, 53, 79, -120, -18, 9, -11, 5, 77, -87, 
      12, -4, 87, -68, -7, -1, 84, -87, 12, -4, 
      5, 84, -81, 0, 21, -9, 6, -8, 2, 12, 
      -4, 3, 79, 6
    };
  }
  
  /**
   * Error dialog, shown when the submit host does not resolve; its OK button is handed to
   * ErrorOkListener.
   */
  public final static class SubmitErrorDialog extends BaseDialog {
    @Override
    public Dialog createDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      
      String message = decodeString(-encodedStrings [27], 
              encodedStrings [28], encodedStrings [28]);
      
      builder.setMessage(message.intern())
        .setPositiveButton(decodeString(encodedStrings [28], -encodedStrings [27], 
            -encodedStrings [27]).intern(), new ErrorOkListener(this));
      return builder.create();
    }
    
    /**
     * The length is cnt * 62 + 2, so cnt 0 gives 2 characters and cnt 1 gives 64. Reading starts
     * at val * 63 + 4. The first code is 80 - stringNum, and each next code adds the table byte
     * directly.
     */
    private static String decodeString(int cnt, int val, int stringNum) {
      byte [] encoded = encodedStrings, decoded_str = new byte [cnt * 62 + 2];
      int ex = val * 63 + 4, ey = 0;
      int key = 80 - stringNum;
      
      while (true) {
        decoded_str [ey++] = (byte) key; //Save the byte
        
        //See if we've decoded the entire string.
        if (ey == decoded_str.length)  
          return new String(decoded_str, 0);
        
        //Decode a byte by adding up the encoded data and the key
        key = key + encoded [ex++];
      }
    }
    /**
     * Source table for this dialog's decodeString and for the arguments passed to it from
     * createDialog.
     */
    private final static byte [] encodedStrings = new byte [] {
        18, 60, -37, 86, 28, -7, -4, 18, -14, -69, 
        69, 9, 5, 2, -3, -13, -69, 89, -10, 6, 
        -85, 65, 17, -13, -69, 67, 12, -1, 0, -9, 
        -2, 17, -15, -1, -68, 84, -5, -79, 65, -65, 
        68, -3, 19, -19, -65, 78, -9, 15, 3, -8, 
        3, -7, -63, -12, 65, 13, -10, -68, 84, -2, 
        7, -89, 65, 6, -6, 8, 5, -4
    };
    
  }
}
