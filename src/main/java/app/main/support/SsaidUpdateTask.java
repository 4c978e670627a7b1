/*
 * Posts a form body over HTTPS in the background and reports the outcome to an UpdateCallback.
 * doInBackground stores either the response text in result or the exception in error.
 * onPostExecute then calls onSuccess when error is null and onFail otherwise, so the error field
 * alone selects the branch.
 */
package app.main.support;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SsaidUpdateTask extends AsyncTask<Object, Integer, Object> { 

  public UpdateCallback callback;
  public Exception error;
  public String result;

  public SsaidUpdateTask(UpdateCallback callback) {
    this.callback = callback;
  }

  @Override
  public Object doInBackground(Object[] objects) {

    final String[] array = (String[]) objects;
    System.out.println(array[0]);
    HttpsURLConnection conn = null;
    try {

      String url = array[0];

      // The cast admits only https URLs; an http URL throws ClassCastException, which is stored in
      // error and so reaches onFail.
      conn = (HttpsURLConnection) new URL(url).openConnection();
      conn.setReadTimeout(10000);
      conn.setConnectTimeout(10000);
      conn.setRequestMethod("POST");
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      byte[] postData = array[1].getBytes("UTF-8");
      conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
      OutputStream out = conn.getOutputStream();
      out.write(postData);
      out.close();      

      // 서버에서 응답
      conn.getResponseCode();
      // getInputStream throws for HTTP status 400 and above, so a server error response goes to
      // onFail rather than onSuccess.
      InputStream is = conn.getInputStream();

      // Convert to String
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      String inputLine = "";
      StringBuffer sb = new StringBuffer();
      // Lines are joined without separators, so a multi-line response arrives as a single line.
      while ((inputLine = reader.readLine()) != null) {
        sb.append(inputLine);
      }
      reader.close();
      result = sb.toString();

    } catch (Exception e) {

      e.printStackTrace();
      error = e;
    } finally {
      // Disconnecting also closes the connection's streams when a write or read threw.
      if (conn != null) conn.disconnect();
    }
    // onPostExecute receives the response, or null when the POST failed.
    return result;
  }
 
  @Override
  public void onPostExecute(Object result) {

    super.onPostExecute(result);
    if (callback != null && error == null) {
      callback.onSuccess(result);
    } else if (callback != null) {
      callback.onFail(error, result);
    }
  }
}
