/*
 * Shows a full-screen help layout on top of other apps and removes it on a tap or after five
 * seconds, whichever comes first. show builds the view and window parameters through showHelp,
 * then attaches the view. dismiss nulls its references after removal, so the second trigger finds
 * nothing to remove.
 */
package app.priletia;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import inno.messagelocker.R;

public class UsageStatsHelpOverlay {

    private Context context;
    private Handler handler;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View helpView;

    public UsageStatsHelpOverlay(Context context) {
        this.context = context;
        this.handler = new Handler();
    }

    private void showHelp() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        helpView = LayoutInflater.from(context).inflate(R.layout.usage_with_stats_help_overlay, null);
        layoutParams = new WindowManager.LayoutParams
                (WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The timed dismiss stays posted even after a tap; the null check in dismiss turns that
        // later call into a no-op.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 5000);

    }

    public void dismiss() {
        // remove the help view if it is still shown
        if (windowManager != null && helpView != null) {
            windowManager.removeView(helpView);
            windowManager = null;
            helpView = null;
        }
    }

    public void show() {
        showHelp();
        // showHelp must run first because it creates the window manager and view used here.
        windowManager.addView(helpView, layoutParams);
    }
}
