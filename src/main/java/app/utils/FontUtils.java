/*
 * Holds typefaces in static fields, loaded from bundled assets; loadFonts must run before the
 * getters, which return null until then.
 */
package app.utils;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtils
{
	private static Typeface regularFont;
	private static Typeface semiBoldFont;
	private static Typeface condensedFont;

	public static Typeface getRegularFont()
	{
		return regularFont;
	}

	public static void loadFonts(Context context)
	{
		// Each call reloads all three faces from the given context's assets and replaces any
		// earlier instances.
		regularFont = Typeface.createFromAsset(context.getAssets(), "HindGuntur-Regular.ttf");
		semiBoldFont = Typeface.createFromAsset(context.getAssets(), "HindGuntur-SemiBold.ttf");
		condensedFont = Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf");
	}

	public static Typeface getCondensedFont()
	{
		return condensedFont;
	}
}
