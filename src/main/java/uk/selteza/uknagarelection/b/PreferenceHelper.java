/*
 * Stores a first-launch flag in a private SharedPreferences file named "Rohtang-Permit".
 */
package uk.selteza.uknagarelection.b;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

  SharedPreferences prefs;
  SharedPreferences.Editor editor;
  Context context;
  int privateMode = Context.MODE_PRIVATE;

  public PreferenceHelper(Context context) {
    this.context = context;
    prefs = this.context.getSharedPreferences("Rohtang-Permit", privateMode);
    editor = prefs.edit();
  }

  /**
   * commit writes the change synchronously before returning.
   */
  public void setFirstTimeLaunch(boolean launch) {
    editor.putBoolean("IsFirstTimeLaunch", launch);
    editor.commit();
  }

  /**
   * Defaults to true when the flag has never been stored, so a fresh install counts as a first
   * launch.
   */
  public boolean isFirstTimeLaunch() {
    return prefs.getBoolean("IsFirstTimeLaunch", true);
  }

}
