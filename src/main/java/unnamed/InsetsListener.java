/*
 * Pads the view it is attached to so that content clears the system bars and display cutouts, plus
 * a margin that shrinks on short screens. The owner's shortScreen and veryShortScreen flags choose
 * the margins, and owner.dp converts them. The insets are returned unchanged, so other listeners
 * still receive them.
 */
package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final PreloaderView owner;

    public InsetsListener(PreloaderView owner) {
        this.owner = owner;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int safeLeft;
        int safeTop;
        int safeRight;
        int safeBottom;
        boolean veryShort = owner.veryShortScreen;
        boolean shortScreen = owner.shortScreen;
        // On API 30 and later the safe area combines the system-bar and display-cutout insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            safeLeft = systemInsets.left;
            safeTop = systemInsets.top;
            safeRight = systemInsets.right;
            safeBottom = systemInsets.bottom;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || insets.getDisplayCutout() == null) {
            safeLeft = 0;
            safeTop = 0;
            safeRight = 0;
            safeBottom = 0;
        } else {
            safeLeft = insets.getDisplayCutout().getSafeInsetLeft();
            safeTop = insets.getDisplayCutout().getSafeInsetTop();
            safeRight = insets.getDisplayCutout().getSafeInsetRight();
            safeBottom = insets.getDisplayCutout().getSafeInsetBottom();
        }
        // On a short screen that is not very short, an 80 px top cutout gives a top padding of 80
        // px + dp(10) and dp(24) on each side. On a normal screen the sides get dp(34), the top
        // dp(18) and the bottom dp(14).
        v.setPadding(safeLeft + owner.dp(shortScreen ? 24.0f : 34.0f), safeTop + owner.dp(veryShort ? 8.0f : shortScreen ? 10.0f : 18.0f), safeRight + owner.dp(shortScreen ? 24.0f : 34.0f), safeBottom + owner.dp(veryShort ? 6.0f : shortScreen ? 8.0f : 14.0f));
        return insets;
    }
}
