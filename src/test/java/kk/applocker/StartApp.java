/*
 * Boots the app the way a launcher tap would, with no permissions granted and no preferences
 * preset, so the printed chain shows which screens a fresh install passes through before one of
 * them starts nothing more.
 */
package kk.applocker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: launches the manifest's launcher activity under Robolectric,
 * follows every activity it starts, prints their class names and saves the last screen as
 * target/start-screen.png. Run with: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first launcher match; get(0) throws if the manifest declares no launcher
		// activity for this package.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
		Class<?> next = Class.forName(launcher.activityInfo.name);
		Activity activity = null;
		while (next != null) {
			System.out.println("Started " + next.getName());
			// setup() brings the activity to resumed and visible, and each activity gets the
			// intent that started it, so that intent's extras arrive.
			activity = Robolectric.buildActivity(next.asSubclass(Activity.class), intent).setup().get();
			// Runs posted main-looper work before checking, because an activity may start the next
			// one from a posted task rather than during setup.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			intent = shadowOf(activity).getNextStartedActivity();
			// The loop always runs at least once, so activity is set by the time the screen is
			// drawn below.
			next = intent == null ? null : Class.forName(intent.getComponent().getClassName());
		}
		View root = activity.getWindow().getDecorView();
		// Width and height come from the last activity's laid-out decor view; createBitmap throws
		// if either is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}
}
