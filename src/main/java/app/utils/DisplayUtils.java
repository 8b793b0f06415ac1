/*
 * Reports screen traits from the application-wide context. isLandscape compares display width with
 * height, and uses isSdkAtLeast to choose which display-size call to make. isTablet reads the size
 * bucket from the configuration's screen layout.
 */
package app.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import kk.applocker.MyApplication;

public final class DisplayUtils {
    public static boolean isLandscape() {
        final WindowManager wm = (WindowManager)MyApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        int width, height;

        // Point-based getSize exists from HONEYCOMB_MR2 on, so older platforms fall back to the
        // separate width and height getters.
        if (DisplayUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB_MR2)) {
            final Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            //noinspection deprecation
            width = display.getWidth();
            //noinspection deprecation
            height = display.getHeight();
        }

        // A square display, where width equals height, counts as portrait.
        return width > height;
    }

    public static boolean isSdkAtLeast(int sdkVersion) {
        return Build.VERSION.SDK_INT >= sdkVersion;
    }

    public static boolean isTablet() {
        // Masking keeps only the size bits of screenLayout, so both LARGE and the larger XLARGE
        // bucket pass the check below.
        int screenSize = MyApplication.getAppContext().getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        return ((screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) );
    }
}
