/*
 * Wraps two window calls: one stops the decor from fitting system windows, and the other lets
 * swiped system bars appear transiently.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowHelper {
  public static void disableDecorFit(Window window) {
    window.setDecorFitsSystemWindows(false);
  }

  public static void setSwipeBarsBehavior(WindowInsetsController controller) {
    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }
}
