/*
 * Completion listener for the Firebase instance-ID request. A failed task is only logged. A
 * successful one passes its token and the activity's application context to
 * AppUtil.sendTokenToServer for registration with the server.
 */
package app.main.support;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.melnorix.mobile2.MainActivity;

public class TokenRegistrationListener implements OnCompleteListener<com.google.firebase.iid.InstanceIdResult> {

  public final MainActivity activity;

  public TokenRegistrationListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onComplete(Task<com.google.firebase.iid.InstanceIdResult> task) {
    if (!task.isSuccessful()) {
      Log.w("MainActivity", "FCM getInstanceId failed", task.getException());
      return;
    }

    // Get new Instance ID token
    com.google.firebase.iid.InstanceIdResult result = task.getResult();
    String token = result.getToken();

    Log.d("MainActivity", "FCM_TOKEN received");
    AppUtil.sendTokenToServer(token, activity.getApplicationContext());
  }
}
