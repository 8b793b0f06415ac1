/*
 * Application subclass that sets up process-wide singletons when the process starts. It stores
 * itself in a static field so getAppContext can hand out the application context, builds a shared
 * Picasso instance with ImageRequestHandler registered, and installs console and disk Logger
 * adapters whose isLoggable always returns false, so Logger calls produce no output.
 */
package kk.applocker;

import android.app.Application;
import android.content.Context;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.squareup.picasso.Picasso;

import kk.common.RatingHelper;
import kk.helper.ImageRequestHandler;
import app.utils.FontUtils;

public class MyApplication extends Application {

    /**
     * Assigned in onCreate, so getAppContext throws a NullPointerException if it is called before
     * the application has been created.
     */
    private static MyApplication instance;
    /**
     * Single Picasso built once with the custom request handler, so all image loads go through
     * ImageRequestHandler alongside Picasso's built-in handlers.
     */
    public static Picasso picasso;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        RatingHelper.init(0);

        instance = this;

        FontUtils.loadFonts(this);

        //Picasso initialization with a custom request handler
        Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
        // Extra request handlers must be added before build(); the finished instance cannot take
        // more.
        picasso = builder.addRequestHandler(new ImageRequestHandler(this)).build();

        //initialize logger
        PrettyFormatStrategy strategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)
                .tag("GalleryLock")
                .build();

        //disable all console logs
        Logger.addLogAdapter(new AndroidLogAdapter(strategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });

        //disable all disk logs
        Logger.addLogAdapter(new DiskLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;

            }
        });
    }
}
