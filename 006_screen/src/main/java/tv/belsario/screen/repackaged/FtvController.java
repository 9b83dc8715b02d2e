/*
 * Screen controller whose constructor ignores its context, whose component setup does nothing, and
 * whose foreground and background handling only defer to BaseScreenController.
 */
package tv.belsario.screen.repackaged;

import android.content.Context;

public class FtvController extends BaseScreenController {

  public static final String TAG = "VZBSDK_FTVController";

  public FtvController(Context context) {}

  @Override
  public void initComponents() {

  }

  @Override
  public void onForeground() {
    super.onForeground();
  }

  @Override
  public void onBackground() {
    super.onBackground();
  }
}
