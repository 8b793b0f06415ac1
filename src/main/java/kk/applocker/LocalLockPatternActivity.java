/*
 * Shows a pattern lock screen and, once the drawn pattern matches the stored one, opens
 * ApplicationListActivity. onCreate builds a themed background from prefs, configures the
 * PatternView and loads the saved pattern; LockPatternListener then routes each finished drawing
 * into checkPattern. Wrong attempts are counted per activity instance and can trigger a single
 * camera capture plus an increment of a stored counter. The menu and the forgot-pattern dialog
 * switch to LocalLockPINActivity, and updateLayoutOrientation re-splits the screen whenever the
 * configuration changes.
 */
package kk.applocker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import inno.messagelocker.R;

import java.io.File;

import kk.common.RatingHelper;
import kk.new_ui.BaseLockActivity;
import kk.new_ui.InfoActivity;
import app.priletia.PatternView;
import app.utils.CameraHelper;
import app.utils.DisplayUtils;
import app.utils.PatternStorage;
import app.utils.ThemeHelper;

public class LocalLockPatternActivity extends BaseLockActivity {

    /**
     * Prompt line under the logo; reset to the draw prompt on each new drawing and set to
     * try-again after a miss.
     */
    private TextView infoText;
    private ImageView logoImage;

    private PatternView patternView;
    /**
     * Pattern string read once in onCreate and compared against PatternView.getPatternString(); a
     * null value never matches, because String.equals(null) is false.
     */
    private String savedPattern;

    private LinearLayout topLayout;

    private LinearLayout fullContainer, topContainer, bottomContainer;

    private PatternView.PatternListener patternListener;

    /**
     * Misses since this instance was created; never reset, so the threshold check in checkPattern
     * keeps passing after it is first crossed.
     */
    private int wrongAttempts = 0;

    /**
     * Menu item reused as the switch to the number (PIN) lock; its title is replaced when the menu
     * is built.
     */
    private MenuItem numberLockItem;

    //get background theme related views
    private ImageView backgroundImage;
    /**
     * Dim layer over the background image, shown and hidden together with it.
     */
    private View overlayView;

    /**
     * prevents new intruder counter to increment each time this activity restarts
     */
    private boolean intruderReported = false;

    /**
     * Splits fullContainer 40/60 between topContainer (logo and text) and bottomContainer
     * (pattern), along the width in landscape and along the height in portrait. Each part gets a
     * zero size plus a weight, so LinearLayout hands out the space by weight: on a 1000px-wide
     * landscape screen the top part gets about 400px and the bottom about 600px.
     */
    private void updateLayoutOrientation() {
        //For Landscape Mode
        if (DisplayUtils.isLandscape()) {
            //Set horizontal orientation to full container, to split width into 2 parts
            fullContainer.setOrientation(LinearLayout.HORIZONTAL);

            topContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            topContainer.getLayoutParams().width = LayoutParams.WRAP_CONTENT;

            bottomContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            bottomContainer.getLayoutParams().width = LayoutParams.WRAP_CONTENT;

            //Set full container horizontally (Left-Right parts)
            fullContainer.setOrientation(LinearLayout.HORIZONTAL);

            //Add weightage to top container layout (Organizing it's contents properly)
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            // Weights 0.4 and 0.6 add to 1.0, so they read directly as fractions of the free
            // space.
            topParams.weight = 0.4f;
            topParams.gravity= Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            topContainer.setLayoutParams(topParams);

            //Set top container content in vertical order
            topContainer.setOrientation(LinearLayout.VERTICAL);


            LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            keyParams.weight = 0.6f;

            topParams.gravity= Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            bottomContainer.setLayoutParams(keyParams);

            //Set bottom container content in vertical order
            bottomContainer.setOrientation(LinearLayout.VERTICAL);

        } else {//FOR PORTRAIT MODE

            // Portrait stacks the two parts vertically, with zero height and the same 0.4/0.6
            // weights.
            fullContainer.setOrientation(LinearLayout.VERTICAL);

            //Add weightage to top container layout
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
            params.weight = 0.4f;

            params.gravity= Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

            topContainer.setLayoutParams(params);

            //Set top container content in vertical order
            topContainer.setOrientation(LinearLayout.VERTICAL);

            //Add weightage to pattern container layout
            LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
            keyParams.weight = 0.6f;

            params.gravity= Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            bottomContainer.setLayoutParams(keyParams);

            //Set bottom container content in vertical order
            bottomContainer.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * Info dialog whose OK button leaves the pattern screen for the PIN screen via openPinLock.
     */
    private void showForgotPatternDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.Info));
        alertDialogBuilder.setMessage(getString(R.string.forgot_pattern_msg));
        alertDialogBuilder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                openPinLock();
            }
        });
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * Starts the PIN lock with the fromPatternLock flag and finishes this activity, so back from
     * the PIN screen does not return to the pattern screen.
     */
    private void openPinLock() {
        Intent intent = new Intent(this, LocalLockPINActivity.class);
        intent.putExtra("fromPatternLock", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        finish();
    }

    /**
     * Runs for each completed drawing. A match opens the app list; a miss shows the pattern in
     * Wrong mode, clears it after 600ms and counts the attempt.
     */
    private void checkPattern() {
        if (patternView.getPatternString().equals(savedPattern)) {
            openAppList();
        } else {
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            patternView.clearPatternDelayed(600L);
            infoText.setText(R.string.try_again);
            wrongAttempts++;

            //if wrong attempts are greater than the intruder unlock counter, take intruder selfie
            if (wrongAttempts > prefs.getInt("intruder_noof_times", 0) + 1 && !intruderReported) {
                //Take intruder selfie if enabled and increment counter by 1
                if (captureIntruderSelfie()) {
                    // Set only when a capture was actually started, so a disabled selfie setting
                    // leaves later misses free to try again.
                    intruderReported = true;
                    int counter = prefs.getInt("new_intruder_count", 0) + 1;
                    //store the new intruder count
                    prefs.edit().putInt("new_intruder_count", counter).commit();
                }
            }
        }
    }

    /**
     * Take selfie of the intruder if enabled
     * return status about whether a selfie was taken or not
     */
    private boolean captureIntruderSelfie() {
        // intruder_selfie defaults to true, so the capture runs unless the preference was
        // explicitly stored as false.
        if (prefs.getBoolean("intruder_selfie", true) == true) {
            // The preview texture is created before takePicture is called; the capture runs
            // through CameraHelper with this activity.
            CameraHelper.createPreviewTexture();
            CameraHelper.takePicture(this);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * open application list activity
     */
    public void openAppList() {
        // Finishes after launching, so back from the app list does not return to the lock screen.
        Intent intent = new Intent(this, ApplicationListActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        //Instead of finish(), go to home screen
        Intent startHome = new Intent();
        // Sends the user to the launcher instead of to whatever lies below this activity, then
        // finishes.
        startHome.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startHome);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the split before delegating to super, using the orientation DisplayUtils
        // reports for the new configuration.
        updateLayoutOrientation();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Needed for setStatusBarColor to take effect on Lollipop and later.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.BLACK);
            }
        }

        setContentView(R.layout.lock_pattern_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        topLayout = (LinearLayout) findViewById(R.id.top_layout);
        logoImage = (ImageView) findViewById(R.id.imgLogo);

        infoText = (TextView) findViewById(R.id.textview_info);

        fullContainer = (LinearLayout) findViewById(R.id.full_container);
        topContainer = (LinearLayout) findViewById(R.id.top_container);
        bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);

        //set theme of lock screen before anything else
        //Set theme background
        backgroundImage = (ImageView) findViewById(R.id.background_img);
        overlayView = findViewById(R.id.imageview_overlay);

        //Set base color for background area
        topLayout.setBackgroundResource(ThemeHelper.getThemeGradientResource(prefs));
        // USER_DEFINED themes load an image file from lock_screen_theme_path; otherwise a stored
        // drawable resource id is used, and -1 means no background image, so the image and overlay
        // are hidden and only the gradient shows.
        if (prefs.getInt("lock_screen_theme_type", -1) == ThemeHelper.LockScreenThemeType.USER_DEFINED.ordinal()){
            backgroundImage.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(new File(prefs.getString("lock_screen_theme_path", "")))
                    .signature(new StringSignature(String.valueOf(new File(prefs.getString("lock_screen_theme_path", "")).lastModified())))
                    .centerCrop()
                    .into(backgroundImage);
        } else {
            if (prefs.getInt("lock_screen_theme_resource_id", -1) != -1){
                backgroundImage.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.VISIBLE);
                Glide.with(this).load(prefs.getInt("lock_screen_theme_resource_id", -1)).centerCrop().into(backgroundImage);
            }else{
                backgroundImage.setVisibility(View.GONE);
                overlayView.setVisibility(View.GONE);
            }
        }

        // The listener is attached before input is enabled, so every drawing reaches checkPattern.
        patternListener = new LockPatternListener();
        patternView = (PatternView) findViewById(R.id.patternView);
        patternView.setOnPatternListener(patternListener);
        patternView.setSelectedBitmap(R.drawable.pattern_touched_circle);
        //set grid size in dots
        patternView.setSize(3);
        patternView.setTactileFeedbackEnabled(false);
        patternView.setInStealthMode(false);
        patternView.setInErrorStealthMode(false);
        patternView.enableInput();
        patternView.setVisibility(View.VISIBLE);

        //set info text
        infoText.setText(R.string.draw_pattern_to_unlock);

        //load previously set pattern
        savedPattern = PatternStorage.loadPattern(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        setTitle("");
        // The up arrow shows a custom drawable, and a press is handled by
        // RatingHelper.handleHomeButton in onOptionsItemSelected.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.innorriors);

        logoImage.setImageResource(R.drawable.ic_lock_logo);

        // Runs last, once all containers have been looked up, so the split is correct on first
        // show.
        updateLayoutOrientation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login_activity_menu, menu);
        // The pattern-lock item is kept and retitled, because on this screen it leads to the
        // number lock.
        numberLockItem = menu.findItem(R.id.action_pattern_lock);
        numberLockItem.setTitle(R.string.number_lock);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_forget_bin:
                showForgotPatternDialog();
                break;
            case android.R.id.home:
                RatingHelper.handleHomeButton(this);
                break;
            case R.id.action_about:
                Intent intent = new Intent(this, InfoActivity.class);
                startActivity(intent);
                break;
            case R.id.action_pattern_lock:
                openPinLock();
                break;
            // Opens the theme screen with fromPattern set and finishes; the new background is
            // applied only when this activity is created again.
            case R.id.action_theme:
                intent = new Intent(this, ThemeActivity.class);
                intent.putExtra("fromPattern", true);
                startActivity(intent);
                finish();
                break;
            case R.id.action_share:
                RatingHelper.shareApp(LocalLockPatternActivity.this, getString(R.string.share_app_msg));
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Bridges PatternView callbacks to this activity: the start and clear events reset the prompt,
     * and detection runs the match check.
     */
    private class LockPatternListener implements PatternView.PatternListener {
        @Override
        public void onPatternCellAdded() {
        }

        @Override
        public void onPatternStart() {
            infoText.setText(R.string.draw_pattern_to_unlock);
        }

        @Override
        public void onPatternDetected() {
            checkPattern();
        }

        /**
         * Clears the cells and restores Correct mode, so the next drawing is not shown in the
         * Wrong style set by checkPattern.
         */
        @Override
        public void onPatternCleared() {
            patternView.clearPattern();
            patternView.setDisplayMode(PatternView.DisplayMode.Correct);
            infoText.setText(R.string.draw_pattern_to_unlock);
        }
    }
}
