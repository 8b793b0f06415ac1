/*
 * Puts a full-screen pattern lock over another app by adding an inflated layout straight to the
 * window manager, then removes it once the drawn pattern matches the stored one. show builds and
 * wires the view through inflateOverlay before attaching it. The pattern listener sends each
 * finished pattern to checkPattern, which either unlocks or counts a miss and may request an
 * intruder photo. unlock broadcasts the package as passed and removes the view at once, while hide
 * can also fade it out, guarded by a static flag on OuterLockService.
 */
package app.priletia;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.orhanobut.logger.Logger;

import inno.messagelocker.R;

import java.io.File;

import kk.applocker.MyApplication;
import kk.applocker.ThemeActivity;
import kk.new_services.DetectorService;
import app.settings.IndividualSettingActivity;
import app.settings.SettingActivity;
import app.utils.AdManager;
import app.utils.CameraHelper;
import app.utils.DisplayUtils;
import app.utils.FontUtils;
import app.utils.PatternStorage;
import app.utils.ThemeHelper;

public class LockPatternOverlay {

    private Context context;
    private SharedPreferences prefs;
    private String lockedPackage;
    private Handler handler;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View overlayRoot;
    private LinearLayout lockView;
    private LinearLayout passwordAttemptView;
    private RelativeLayout topLayout;
    private ImageView backgroundImage;
    private View overlayView;
    private LinearLayout adContainer;
    private ImageView topbarLogo;
    private Button themeButton;
    private ImageView logoImage;
    private TextView timerText;
    private TextView messageText;

    /**
     * Wrong patterns seen by this instance. It is only ever incremented, so the count carries over
     * between checks until a new overlay object is made.
     */
    private int wrongAttempts = 0;
    /**
     * Set once a photo request succeeds, so each instance requests at most one intruder photo.
     */
    private boolean intruderCaptured = false;
    private LinearLayout fullContainer;
    private LinearLayout topContainer;
    private LinearLayout bottomContainer;
    private PatternView patternView;
    private PatternView.PatternListener patternListener;
    /**
     * Stored pattern string, read on each inflate. While it is null no drawn pattern can match, so
     * every attempt counts as wrong.
     */
    private String savedPattern;

    public LockPatternOverlay(Context context) {
        this.context = context;
        this.handler = new Handler();
    }


    /**
     * Inflate the overlay view and set it's content/click listeners..
     */
    private void inflateOverlay(final String packageName, final SharedPreferences prefs) {
        this.lockedPackage = packageName;
        this.prefs = prefs;
        // Fetched again on every inflate because hide sets it to null after removing the view.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        overlayRoot = LayoutInflater.from(context).inflate(R.layout.lock_pattern_activity_overlay, null);
        // Match-parent size with the layout-in-screen, no-limits and fullscreen flags lets the
        // overlay span the whole display as a phone-type window above app windows. Not-focusable
        // keeps it from taking key input focus, while touches on the view still reach the pattern
        // grid.
        layoutParams = new WindowManager.LayoutParams
                (WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
        lockView = (LinearLayout) overlayRoot.findViewById(R.id.lock_view);
        passwordAttemptView = (LinearLayout) overlayRoot.findViewById(R.id.password_attempt_view);
        timerText = (TextView) overlayRoot.findViewById(R.id.text_timer);
        messageText = (TextView) overlayRoot.findViewById(R.id.text_msg);

        timerText.setTypeface(FontUtils.getCondensedFont());
        messageText.setTypeface(FontUtils.getCondensedFont());
        passwordAttemptView.setVisibility(View.GONE);
        topLayout = (RelativeLayout) overlayRoot.findViewById(R.id.top_layout);
        backgroundImage = (ImageView) overlayRoot.findViewById(R.id.background_img);
        overlayView = overlayRoot.findViewById(R.id.imageview_overlay);
        adContainer = (LinearLayout) overlayRoot.findViewById(R.id.adContainer);
        topbarLogo = (ImageView) overlayRoot.findViewById(R.id.imgLogo_topbar);
        themeButton = (Button) overlayRoot.findViewById(R.id.theme_topbar);
        // Hidden until a native ad loads, when it takes over from the large centre logo.
        topbarLogo.setVisibility(View.GONE);
        themeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("theme clicked");
                // Disabled after the first tap so repeated taps don't start ThemeActivity again;
                // nothing here re-enables it.
                v.setEnabled(false);
                Intent intent = new Intent(context, ThemeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        // When an ad fills the container, the large logo is hidden and the same app icon appears
        // in the top bar instead, with the launcher icon as placeholder and error image.
        AdManager.loadNativeAdWithCallback(adContainer, context, new AdManager.AdLoadedCallback() {
            @Override
            public void onAdReady() {
                logoImage.setVisibility(View.GONE);
                topbarLogo.setVisibility(View.VISIBLE);
                MyApplication.picasso.load("app-icon:" + packageName).placeholder(R.mipmap.ic_launcher)
                        .error(R.mipmap.ic_launcher).into(topbarLogo);
            }
        });
        // The theme gradient is always set, whichever background branch below runs.
        topLayout.setBackgroundResource(ThemeHelper.getThemeGradientResource(prefs));
        // The -1 default means no type was saved. It never equals an ordinal, which starts at 0,
        // so it falls through to the resource-id check.
        int type = prefs.getInt("lock_screen_theme_type", -1);
        if (type == ThemeHelper.LockScreenThemeType.USER_DEFINED.ordinal()) {
            backgroundImage.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            // The file's last-modified time is the cache signature, so replacing the picture at
            // the same path makes Glide load it fresh instead of serving the cached copy.
            Glide.with(context).load(new File(prefs.getString("lock_screen_theme_path", "")))
                    .signature(new StringSignature(String.valueOf(new File(prefs.getString("lock_screen_theme_path", "")).lastModified())))
                    .centerCrop().into(backgroundImage);
        } else if (prefs.getInt("lock_screen_theme_resource_id", -1) != -1) {
            backgroundImage.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            Glide.with(context).load(prefs.getInt("lock_screen_theme_resource_id", -1)).centerCrop().into(backgroundImage);
        } else {
            backgroundImage.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);
        }
        logoImage = (ImageView) overlayRoot.findViewById(R.id.imgLogo);
        fullContainer = (LinearLayout) overlayRoot.findViewById(R.id.full_container);
        topContainer = (LinearLayout) overlayRoot.findViewById(R.id.top_container);
        bottomContainer = (LinearLayout) overlayRoot.findViewById(R.id.bottom_container);
        MyApplication.picasso.load("app-icon:" + packageName).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(logoImage);
        adjustLayoutForOrientation();
        patternListener = new LockPatternListener();
        patternView = (PatternView) overlayRoot.findViewById(R.id.patternView);
        patternView.setOnPatternListener(patternListener);
        patternView.setSelectedBitmap(R.drawable.pattern_touched_circle);
        // A 3 by 3 grid with no vibration. Both stealth modes are off, which keeps the drawn path
        // visible, also while it is shown as wrong.
        patternView.setSize(3);
        patternView.setTactileFeedbackEnabled(false);
        patternView.setInStealthMode(false);
        patternView.setInErrorStealthMode(false);
        patternView.resetPattern();
        patternView.setVisibility(View.VISIBLE);
        // Read on every show, so a pattern changed since the last display is used the next time.
        savedPattern = PatternStorage.loadPattern(context);
    }

    /**
     * Called from the listener when a pattern is finished. Success unlocks; failure flashes the
     * error state and may request an intruder photo.
     */
    private void checkPattern() {
        String pattern = patternView.getPatternString();
        if (savedPattern != null && pattern.equals(savedPattern)) {
            unlock();
        } else {
            // The wrong path stays on screen in the error style for 600 ms before the grid clears
            // for the next try.
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            patternView.clearPatternDelayed(600);
            ++wrongAttempts;
            // The threshold is the saved count plus one. With intruder_noof_times = 1,
            // wrongAttempts must exceed 2, so the third wrong pattern is the first to qualify;
            // with the default 0 it is the second.
            if (wrongAttempts > prefs.getInt("intruder_noof_times", 0) + 1) {
                // Capture intruder
                if (!intruderCaptured && captureIntruderSelfie()) {
                    intruderCaptured = true;
                    int breakInCount = prefs.getInt("new_intruder_count", 0) + 1;
                    prefs.edit().putInt("new_intruder_count", breakInCount).commit();
                }
            }
        }
    }

    /**
     * Takes an intruder picture if the intruder selfie setting is enabled.
     *
     * @return true if a picture was requested
     */
    private boolean captureIntruderSelfie() {
        // Defaults to on when the setting was never saved. When it is off, nothing is requested
        // and the intruder flag stays false, so later wrong attempts check the setting again.
        if (prefs.getBoolean("intruder_selfie", true)) {
            CameraHelper.createPreviewTexture();
            CameraHelper.takePicture(context);
            return true;
        }
        return false;
    }


    private class LockPatternListener implements PatternView.PatternListener {

        @Override
        public void onPatternStart() {
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternDetected() {
            checkPattern();
        }

        @Override
        public void onPatternCorrect() {
            patternView.finishPattern();
            patternView.setDisplayMode(PatternView.DisplayMode.Correct);
        }

    }

    /**
     * Splits the screen 40/60 between the top and bottom containers: side by side across the width
     * in landscape, stacked down the height otherwise.
     */
    public void adjustLayoutForOrientation() {
        if (DisplayUtils.isLandscape()) {
            fullContainer.setOrientation(LinearLayout.HORIZONTAL);
            topContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            topContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            bottomContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            bottomContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            fullContainer.setOrientation(LinearLayout.HORIZONTAL);
            // A zero width plus weights makes the full container share its width by weight, 0.4 to
            // 0.6 of the space.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 0.4f;
            params.gravity = Gravity.CENTER;
            topContainer.setLayoutParams(params);
            topContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            bottomParams.weight = 0.6f;
            bottomParams.gravity = Gravity.CENTER;
            bottomContainer.setLayoutParams(bottomParams);
            bottomContainer.setOrientation(LinearLayout.VERTICAL);
        } else {
            fullContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            params.weight = 0.4f;
            params.gravity = Gravity.CENTER;
            topContainer.setLayoutParams(params);
            topContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            bottomParams.weight = 0.6f;
            bottomParams.gravity = Gravity.CENTER;
            bottomContainer.setLayoutParams(bottomParams);
            bottomContainer.setOrientation(LinearLayout.VERTICAL);

        }
    }

    /**
     * Inflates and adds the overlay view to window manager.
     */
    public void show(String packageName, final SharedPreferences prefs) {
        // inflateOverlay must come first because it creates both the view and the window manager
        // reference that addView uses. Every show builds a fresh view.
        inflateOverlay(packageName, prefs);
        windowManager.addView(overlayRoot, layoutParams);
    }

    public void hide(boolean animate) {
        // While the fade-out runs, the flag makes further calls return early.
        if (OuterLockService.isAnimating || overlayRoot == null) return;
        // The animated path sets the shared flag before posting, so a second hide call arriving
        // during the fade returns at the top.
        if (animate) {
            OuterLockService.isAnimating = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (overlayRoot != null) {
                        // Starts after 200 ms and runs 500 ms, so the view leaves the window about
                        // 700 ms after the posted task runs.
                        YoYo.with(Techniques.FadeOut)
                                .duration(500)
                                .delay(200)
                                .withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        // remove the overlay if it is still shown
                                        if (windowManager != null && overlayRoot != null) {
                                            windowManager.removeView(overlayRoot);
                                            windowManager = null;
                                            overlayRoot = null;
                                        }
                                        // Reset even when the view was already gone, so hide can
                                        // run again.
                                        OuterLockService.isAnimating = false;
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {
                                    }
                                }).playOn(overlayRoot);

                    }
                }
            });
        } else {
            // remove the overlay if it is still shown
            if (windowManager != null && overlayRoot != null) {
                windowManager.removeView(overlayRoot);
                windowManager = null;
                overlayRoot = null;
            }
        }
    }

    public void unlock() {
        // Setting the package keeps the broadcast inside this app. Receivers get the unlocked
        // package under EXTRA_PACKAGE_NAME.
        context.sendBroadcast(new Intent().setAction("ACTION_APPLICATION_PASSED")
                .setPackage(context.getPackageName())
                .putExtra("EXTRA_PACKAGE_NAME", lockedPackage));
        hide(false);
        DetectorService.pollIntervalMs = 100;
        // A stored new-intruder count of one or more opens IndividualSettingActivity. Its 'from'
        // extra makes that activity show the intruder photo list rather than the break-in alert
        // page.
        if (prefs.getInt("new_intruder_count", 0) >= 1) {
            Intent intent = new Intent(context, IndividualSettingActivity.class);
            intent.putExtra("title", context.getString(R.string.break_in_alert));
            intent.putExtra("type", SettingActivity.SettingType.BREAK_ALERT);
            intent.putExtra("from", "home");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
