/*
 * Cancels the dialog it is attached to when clicked, which leaves the activity running; it is
 * built with an ActivityState.
 */
package app.main.support;

import android.content.DialogInterface;

/**
 * The quit dialog's Cancel: closes the dialog and keeps the activity running.
 */
public class ExitCancelListener implements DialogInterface.OnClickListener {
  public final ActivityState holder;
  public ExitCancelListener(ActivityState holder) {
    this.holder = holder;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
