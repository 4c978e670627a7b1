/*
 * Dialog click handler that finishes the activity held in the shared ActivityState, then cancels
 * its toast. A toast failure is only printed; a failure to finish shows a short toast.
 */
package app.main.support;

import android.content.DialogInterface;
import android.widget.Toast;

public class ExitDialogListener implements DialogInterface.OnClickListener {
  public final ActivityState holder;
  public ExitDialogListener(ActivityState holder) {
    this.holder = holder;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    try {
      holder.activity.finish();
      try {
          holder.toast.cancel();
      } catch(Exception e) {
          e.printStackTrace();
      }
    } catch (Exception e) {
      Toast.makeText(holder.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }
}
