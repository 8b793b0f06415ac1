/*
 * A Picasso request handler for a custom scheme. It claims URIs with that scheme, takes the
 * package name from the rest of the URI, asks PackageManager for that app's icon and hands Picasso
 * a bitmap of it.
 */
package kk.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Lets Picasso load installed apps' icons: "app-icon:" followed by the package name.
 */
public class ImageRequestHandler extends RequestHandler {

    private static final String SCHEME = "app-icon";

    private PackageManager packageManager;

    public ImageRequestHandler(Context context) {
        packageManager = context.getPackageManager();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return SCHEME.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // For "app-icon:a.b" this is "a.b".
        String packageName = request.uri.getSchemeSpecificPart();
        Drawable icon;
        try {
            icon = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // Picasso then shows the request's error image
            throw new IOException("No app " + packageName);
        }
        // Reported as loaded from disk, since the icon is read locally and not over the network.
        return new Result(toBitmap(icon), Picasso.LoadedFrom.DISK);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable is used as it is, without a copy, unless it holds no bitmap.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Adaptive and vector icons have no bitmap of their own: draw them into one
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
