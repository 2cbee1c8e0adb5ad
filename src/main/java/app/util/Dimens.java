/*
 * Static helpers for views, the status bar, the clipboard and screen sizes; none of them keeps
 * state between calls.
 */
package app.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

public class Dimens {

    /**
     * Turns the view half a turn each call; returns true when it ends up turned, which is the
     * config view of the drawer.
     */
    public static boolean toggleConfigView(View v) {
        final float rotation = v.getRotation();
        ViewPropertyAnimator animator = v.animate().setDuration(200);
        // This is an exact comparison on the rotation at call time. A call made while the turn to
        // 180 is still running reads a non-zero value, sends the view back to 0 and returns false.
        if (rotation == 0f) {
            animator.rotation(180f);
            return true;
        }
        animator.rotation(0f);
        return false;
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }

    public static void applyStatusBar(Activity activity, int colorRes) {
        setStatusBarColor(activity, colorRes);
    }

    public static void scrollToView(final NestedScrollView scrollView, final View view) {
        // Posting makes the scroll run after the pending layout, when getTop holds a measured
        // value. getTop is relative to the view's own parent, not to the scroll view.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, view.getTop());
            }
        });
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", text));
    }

    public static int dpToPx(Context context, int dp) {
        // At density 2.0, 16dp gives 32px. Math.round rounds 1.5 × 3dp = 4.5 up to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Columns of about 120dp that fit the screen width, at least 2.
     */
    public static int getColumnCount(Context context) {
        float widthDp = context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density;
        // 1080px at density 2.625 is about 411dp, and 411 / 120 = 3.4, which truncates to 3. Any
        // width under 240dp truncates below 2 and is raised to 2.
        return Math.max(2, (int) (widthDp / 120));
    }
}
