/*
 * Builds a JSON report from the saved scanner ID and findings plus the build's manufacturer, model
 * and release. It sends the report over plain HTTP to the host and path in the string resources;
 * setDoOutput turns the request into a POST. An HTTP 200 reply sets the static flag that
 * isSubmitDisabled returns, and nothing clears it, so it holds for the rest of the process.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.norritro.labs.onerootscanner.R;
import com.norritro.trustone.Application;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static com.norritro.labs.onerootscanner.MainActivity.decodeString;
import static com.norritro.labs.onerootscanner.MainActivity.encodedData;

/**
 * Sends the device report (scanner ID, saved findings, make, model and release) to the report
 * server named by R.string.submit_host. Once the server has accepted a report, submitting stays
 * disabled for the rest of the process.
 */
public class ReportTask extends AsyncTask<Void, Void, Void> {
  /**
   * Volatile because doInBackground writes it on a worker thread while the UI thread reads it.
   */
  private static volatile boolean submitDisabled = false;

  public static boolean isSubmitDisabled() {
    return submitDisabled;
  }

  @Override
  protected Void doInBackground(Void... params) {
    Application app = Application.getInstance();
    // The tests open the same decoded preferences name and keys to check what the scan saved.
    SharedPreferences settings = app.getSharedPreferences(
        decodeString(encodedData[0], encodedData[114], 408), Context.MODE_PRIVATE);
    try {
      JSONObject report = new JSONObject()
          .put("id", settings.getString(
              decodeString(encodedData[10], 95 + encodedData[10], 203), ""))
          .put("findings", settings.getString(decodeString(encodedData[19], 92, 303), ""))
          .put("manufacturer", Build.MANUFACTURER)
          .put("model", Build.MODEL)
          .put("release", Build.VERSION.RELEASE);
      HttpURLConnection connection = (HttpURLConnection) new URL("http://"
          + app.getString(R.string.submit_host) + app.getString(R.string.submit_path))
          .openConnection();
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(report.toString().getBytes(StandardCharsets.UTF_8));
      }
      // getResponseCode sends the request; any status other than 200, like an IOException or
      // JSONException, leaves the flag false so a later submit can try again.
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        submitDisabled = true;
      }
      connection.disconnect();
    } catch (IOException | JSONException failed) {
      // Not sent: submitting stays enabled.
    }
    return null;
  }
}
