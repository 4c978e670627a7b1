package app.main.support;

import android.widget.Toast;

import com.melnorix.mobile2.MainActivity;

/**
 * A mutable holder shared by listeners for the activity, its current toast and the time of the
 * last back press.
 */
public class ActivityState {
  public MainActivity activity;
  public Toast toast;
  public long lastBackPressedTime = 0; 

  public ActivityState(MainActivity activity) {
    this.activity = activity;
  } 
}
