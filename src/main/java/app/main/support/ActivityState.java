package app.main.support;

import android.widget.Toast;

import com.melnorix.mobile2.MainActivity;

/**
 * A mutable holder shared by listeners for the activity, its current toast and a start time.
 */
public class ActivityState {
  public MainActivity activity;
  public Toast toast;
  public long startTime = 0; 

  public ActivityState(MainActivity activity) {
    this.activity = activity;
  } 
}
