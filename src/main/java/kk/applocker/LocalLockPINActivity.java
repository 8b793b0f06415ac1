/*
 * Shows a numeric keypad lock screen that either creates a 4 to 8 digit PIN or checks typed digits
 * against the stored one. onCreate reads the stored PIN from the logininfo table, which sets the
 * mode and the drawables of the two bottom corner keys, and then setupLayout sizes and builds the
 * twelve keys. Each key press goes through KeyClickListener, which edits pinInput and lets
 * updateDots mirror its length as dots. submitPin runs on OK in create mode, or by itself in
 * unlock mode once the typed length matches the stored PIN. A match opens ApplicationListActivity,
 * repeated failures can start a camera capture, and the options menu leads to recovery, themes,
 * sharing, info and the pattern lock.
 */
package kk.applocker;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.orhanobut.logger.Logger;

import inno.messagelocker.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import kk.common.RatingHelper;
import kk.helper.AppHelper;
import kk.helper.DbManager;
import kk.new_ui.BaseLockActivity;
import kk.new_ui.InfoActivity;
import kk.new_ui.PasswordAttemptActivity;
import kk.new_ui.PasswordRecoverySendActivity;
import app.utils.CameraHelper;
import app.utils.DisplayUtils;
import app.utils.ThemeHelper;

/**
 * Relies on the inherited prefs for the theme, intruder capture and recovery settings read here.
 */
public class LocalLockPINActivity extends BaseLockActivity {

    private MenuItem patternLockItem;
    private LinearLayout topLayout;
    private RelativeLayout keyContainer;
    private LinearLayout passcodeDisplay;
    private TextView displayText;
    private TextView errorText;
    private LinearLayout fullContainer, topContainer, bottomContainer;
    private ImageView backgroundImage;
    private View overlayView;
    /**
     * Density category from AppHelper.getDpiCategory; setupLayout only sizes keys for the values
     * 1, 2 and 3.
     */
    private int deviceSize;
    private DisplayMetrics displayMetrics;
    private int buttonWidth;
    private int buttonHeight;
    /**
     * Pixel gap placed before each key column and each key row in the grid position formula.
     */
    private int keyGap;
    /**
     * Digits typed so far; updateDots keeps the dot row in step with it, and the digit keys cap it
     * at 8 characters.
     */
    private String pinInput;
    /**
     * Stored PIN loaded by hasSavedPin; its length decides when unlock mode submits by itself.
     */
    private String savedPin;
    /**
     * First entry in create mode; while it is empty the next OK records it, otherwise the next OK
     * compares against it.
     */
    private String firstPin;
    /**
     * One-based tag for the next key built; it indexes keyDrawables as tag minus one and must be
     * reset to 1 before the keys are rebuilt.
     */
    private int nextKeyTag;
    /**
     * True when a stored PIN was found, which makes the bottom-left key quit and the bottom-right
     * key backspace; false makes them backspace and OK.
     */
    private boolean pinExists;
    private DbManager dbHelper;
    /**
     * Only set in create mode, to the tag 12 key; it stays null in unlock mode, so every okButton
     * check below is skipped there.
     */
    private Button okButton;
    /**
     * Background for each key position, read row by row; entries 9 and 11 are overwritten in
     * onCreate according to the mode before any key is built.
     */
    private int[] keyDrawables = {R.drawable.one_button, R.drawable.two_button, R.drawable.three_button, R.drawable.four_button, R.drawable.five_button,
            R.drawable.six_button, R.drawable.seven_button, R.drawable.eight_button, R.drawable.nine_button, R.drawable.backspace_button,
            R.drawable.zero_button, R.drawable.ok_button};

    /**
     * Failed unlock attempts in this activity instance; nothing resets it, so it keeps counting
     * past the capture threshold.
     */
    private int wrongAttempts = 0;
    /**
     * Limits the intruder capture to once per activity instance.
     */
    private boolean intruderCaptured = false;

    /**
     * Runs the delayed steps of the wrong-PIN animation.
     */
    private Handler handler = new Handler();

    /**
     * Whether the OK key's slow shake is running, so the shake starts once when input reaches four
     * digits and is cleared below that.
     */
    private boolean shakeStarted = false;

    /**
     * Decodes only the bounds of R.drawable.one and scales its aspect ratio to the given width;
     * for example, a 200 by 180 image with width 300 gives 180 / 200 * 300 = 270.
     */
    private int computeButtonHeight(int buttonWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating the bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.one, options);
        return (int) (options.outHeight / (float) options.outWidth * buttonWidth);
    }

    /**
     * Splits the screen between the prompt area and the keypad by orientation, picks the key width
     * from the screen width and density category, then rebuilds all twelve keys; called from
     * onCreate and on every configuration change.
     */
    private void setupLayout() {
        deviceSize = AppHelper.getDpiCategory(this);
        displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        // Landscape places the two areas side by side with 40 and 60 percent of the width.
        if (DisplayUtils.isLandscape()) {

            fullContainer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            topParams.weight = .4f;
            topParams.gravity = Gravity.CENTER;
            topContainer.setLayoutParams(topParams);
            topContainer.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            bottomParams.weight = .6f;
            topParams.gravity = Gravity.CENTER;
            bottomContainer.setLayoutParams(bottomParams);
            bottomContainer.setOrientation(LinearLayout.VERTICAL);

            // For a category other than 1, 2 or 3 no branch runs, and buttonWidth and buttonHeight
            // keep their previous values, which are zero on the first call.
            if (deviceSize == 1) {
                keyGap = 4;
                // The integer halving happens before the float division: with 1920 pixels, 1920 /
                // 2 = 960, and 960 / 3.8 truncates to 252.
                buttonWidth = (int) ((displayMetrics.widthPixels / 2) / 3.8f);
                buttonHeight = computeButtonHeight(buttonWidth);
            } else if (deviceSize == 2) {
                keyGap = 4;
                buttonWidth = (int) (displayMetrics.widthPixels / 3.5f);
                buttonHeight = computeButtonHeight(buttonWidth);
            } else if (deviceSize == 3) {
                keyGap = 4;
                buttonWidth = (int) ((displayMetrics.widthPixels / 2) / 4.0f);
                buttonHeight = computeButtonHeight(buttonWidth);
            }
        } else {

            // Portrait stacks the prompt area above the keypad, with 30 and 70 percent of the
            // height.
            fullContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            topParams.weight = .3f;
            topParams.gravity = Gravity.CENTER;
            topContainer.setLayoutParams(topParams);
            topContainer.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            bottomParams.weight = .7f;
            topParams.gravity = Gravity.CENTER;
            bottomContainer.setLayoutParams(bottomParams);
            bottomContainer.setOrientation(LinearLayout.VERTICAL);

            if (deviceSize == 1) {
                keyGap = 4;
                buttonWidth = (int) (displayMetrics.widthPixels / 3.5f);
                buttonHeight = computeButtonHeight(buttonWidth);
            } else if (deviceSize == 2) {
                keyGap = 4;
                buttonWidth = (int) (displayMetrics.widthPixels / 3.5f);
                buttonHeight = computeButtonHeight(buttonWidth);
            } else if (deviceSize == 3) {
                keyGap = 4;
                // This category uses a fifth of the width per key, for example 1080 / 5 = 216
                // pixels.
                buttonWidth = (int) (displayMetrics.widthPixels / 5.0f);
                buttonHeight = computeButtonHeight(buttonWidth);
            }
        }


        // Resetting the tag counter and dropping the existing keys makes a rebuild yield exactly
        // twelve keys tagged 1 to 12 instead of appending a second set.
        nextKeyTag = 1;
        keyContainer.removeAllViews();
        addKeyButtons();
        fullContainer.requestLayout();
    }

    /**
     * Builds one key with the current tag, its drawable and a click listener, places it by margins
     * inside the RelativeLayout, then advances the tag.
     */
    private void addKeyButton(int leftMargin, int topMargin, String rowColumn) {
        Button keyButton = new Button(this);
        keyButton.setTag(nextKeyTag);
        keyButton.setBackgroundResource(keyDrawables[nextKeyTag - 1]);
        keyButton.setOnClickListener(new KeyClickListener());

        RelativeLayout.LayoutParams buttonLayoutParams;
        buttonLayoutParams = new RelativeLayout.LayoutParams(buttonWidth,
                buttonHeight);
        buttonLayoutParams.leftMargin = leftMargin;
        buttonLayoutParams.topMargin = topMargin;
        keyButton.setLayoutParams(buttonLayoutParams);
        keyContainer.addView(keyButton);

        // In create mode the twelfth key, tag 12 at index 11, is the OK key and is remembered for
        // the shake animation; a rebuild replaces the reference with the new key.
        if (!pinExists && (nextKeyTag - 1 == 11))
            okButton = keyButton;

        nextKeyTag++;
    }

    /**
     * Unlock succeeded: shows the app list and finishes, so this screen does not stay in the back
     * stack.
     */
    private void openAppList() {
        startActivity(new Intent(this, ApplicationListActivity.class));
        finish();
    }

    /**
     * Moves the dot row one step toward pinInput's length: it adds a dot when the input is longer,
     * removes the last dot when it is shorter, and clears all dots when the input is empty. With
     * showError and an empty input it instead plays the shake, clears the dots when the shake ends
     * and shows the wrong-PIN text; backupIntruderSelfie also opens PasswordAttemptActivity and
     * finishes.
     */
    private void updateDots(final boolean showError, final boolean backupIntruderSelfie) {
        // Every call hides the previous error, so typing the next digit removes the wrong-PIN
        // message.
        errorText.setVisibility(View.GONE);

        // Final so the delayed Runnable can read it.
        final String text;

        if (pinInput.length() == 0) {

            if (showError) {
                text = getString(R.string.wrong_password);

                // The shake starts 200 ms after the failure and the error text appears 200 ms
                // after the shake ends, so the old dots stay visible until the animation finishes.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        Animation shakeAnimation = AnimationUtils.loadAnimation(
                                LocalLockPINActivity.this,
                                R.anim.shaking);
                        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                passcodeDisplay.removeAllViews();

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        errorText.setText(text);
                                        errorText.setVisibility(View.VISIBLE);

                                        if (backupIntruderSelfie) {
                                            Intent intent = new Intent(LocalLockPINActivity.this, PasswordAttemptActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                }, 200);
                            }
                        });

                        passcodeDisplay.startAnimation(shakeAnimation);
                    }
                }, 200);

            } else {
                passcodeDisplay.removeAllViews();

            }

        } else if (pinInput.length() > passcodeDisplay.getChildCount()) {
            // Only one dot is added per call, which keeps the count equal because each key press
            // changes pinInput by at most one character or clears it.
            ImageView dot = new ImageView(LocalLockPINActivity.this);
            dot.setImageResource(R.drawable.dot);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(20, 0, 20, 0);
            dot.setLayoutParams(lp);

            passcodeDisplay.addView(dot);

        } else if (pinInput.length() < passcodeDisplay.getChildCount()) {
            // Removing the last child lets the layout transition shrink it away.
            passcodeDisplay
                    .removeViewAt(passcodeDisplay.getChildCount() - 1);
        }
    }

    /**
     * Reads the logininfo table; if any row exists, column 0 of the first row becomes savedPin and
     * true is returned. Any exception is logged and reported as no PIN, which puts the screen in
     * create mode.
     */
    private boolean hasSavedPin() {
        boolean hasPin = false;
        SQLiteDatabase db = this.dbHelper.dbHelper.getReadableDatabase();
        try {

            Cursor cursor = db.rawQuery("select * from logininfo", null);
            // An empty table leaves savedPin unset; pinExists is then false, so savedPin is never
            // compared.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                savedPin = cursor.getString(0);
                hasPin = true;
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            Log.i("Error", e.toString());
        }

        return hasPin;
    }

    /**
     * Lays out a 4 by 3 grid row by row, so tags run 1 to 3 in the top row and 10 to 12 in the
     * bottom row. The position is col * buttonWidth + (col + 1) * keyGap; with width 252 and gap
     * 4, the third column starts at 2 * 252 + 3 * 4 = 516 pixels.
     */
    private void addKeyButtons() {
        for (int row = 0; row < 4; ++row) {

            for (int col = 0; col < 3; ++col) {
                addKeyButton(col * buttonWidth + (col + 1) * keyGap, row
                        * buttonHeight + (row + 1) * keyGap, "" + row + "," + col);
            }
        }
    }

    /**
     * Unlock mode compares the input with savedPin; create mode runs a two-entry confirmation and
     * stores the PIN when both entries match.
     */
    private void submitPin() {
        if (pinExists) {
            if (savedPin.equals(pinInput)) {
                openAppList();
            } else {

                // The input is cleared before updateDots so that the empty-input branch plays the
                // wrong-PIN shake.
                pinInput = "";
                updateDots(true, false);

                wrongAttempts++;

                // A capture is triggered once failures exceed intruder_noof_times plus one: with
                // the default 0 the second wrong PIN captures, and with 2 the fourth does.
                if (wrongAttempts > (prefs.getInt("intruder_noof_times", 0) + 1)) {
                    if (!intruderCaptured) {
                        // new_intruder_count rises only when a capture was started, which the
                        // intruder_selfie preference decides.
                        if (captureIntruderSelfie()) {
                            intruderCaptured = true;
                            prefs.edit().putInt("new_intruder_count", prefs.getInt("new_intruder_count", 0) + 1).commit();
                        }
                    }
                }
            }
        } else {
            // First confirmation step: store the entry, clear the dots and ask for it again.
            if (TextUtils.isEmpty(firstPin)) {
                firstPin = pinInput;
                pinInput = "";
                updateDots(false, false);

                displayText.setText(getString(R.string.re_enter_password));
            } else {
                if (firstPin.equals(pinInput)) {
                    String currentDateTimeString = DateFormat
                            .getDateTimeInstance().format(new Date());

                    // logininfo is cleared through DbManager before the new row is inserted;
                    // hasSavedPin later reads its first row.
                    dbHelper.deleteTable("logininfo");

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("password", pinInput);
                    // datetxt records when the PIN was set, in the default date-time format of the
                    // device locale.
                    contentValues.put("datetxt", currentDateTimeString);
                    dbHelper.insertRow(contentValues, "logininfo");
                    Toast.makeText(LocalLockPINActivity.this, getString(R.string.password_saved), Toast.LENGTH_LONG)
                            .show();
                    startActivity(new Intent(LocalLockPINActivity.this, ApplicationListActivity.class));
                    finish();

                } else {
                    Toast.makeText(LocalLockPINActivity.this, getString(R.string.incorrect), Toast.LENGTH_LONG)
                            .show();

                    // A mismatch discards both entries and restarts from the first step with the
                    // original prompt.
                    firstPin = pinInput = "";
                    updateDots(false, false);
                    displayText.setText(getString(R.string.create_password_4_8));
                }
            }
        }
    }

    /**
     * With no recovery_mail preference only an info dialog is shown; otherwise
     * PasswordRecoverySendActivity is opened with the stored PIN under the extra "password".
     */
    private void showForgotPinDialog() {
        if (TextUtils.isEmpty(prefs.getString("recovery_mail", ""))) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(LocalLockPINActivity.this);
            alertDialog.setTitle(getString(R.string.Info));
            alertDialog.setMessage(getString(R.string.sorry_you_are_not_register_mailid));
            alertDialog.setPositiveButton(getString(R.string.Ok), null);
            alertDialog.create();
            alertDialog.show();
        } else {
            Intent pinsend = new Intent(LocalLockPINActivity.this, PasswordRecoverySendActivity.class);
            pinsend.putExtra("password", savedPin);
            startActivity(pinsend);
        }
    }

    /**
     * Returns true only when the intruder_selfie preference, on by default, is set; it then sets
     * up a preview texture through CameraHelper and requests a picture. The result shows that a
     * capture was started, not that it succeeded.
     */
    private boolean captureIntruderSelfie() {
        boolean selfieCaptured = false;

        if (prefs.getBoolean("intruder_selfie", true)) {
            selfieCaptured = true;
            CameraHelper.createPreviewTexture();
            CameraHelper.takePicture(this);
        }

        return selfieCaptured;
    }

    /**
     * Back does not return to the previous screen; it launches the home screen and finishes this
     * activity.
     */
    @Override
    public void onBackPressed() {

        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN).addCategory(
                Intent.CATEGORY_HOME).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
        finish();

    }

    /**
     * Rebuilds the layout and keypad for the new orientation; typed input and dots are kept,
     * because only keyContainer is cleared.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupLayout();
    }

    /**
     * Order matters here: the views are looked up first, the stored PIN then decides pinExists and
     * the corner drawables, and only after that does setupLayout build the keys, since
     * addKeyButton reads both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and later the status bar is drawn black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
        setContentView(R.layout.lock_pin_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());
        setTitle("");

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.innorriors);

        topLayout = (LinearLayout) findViewById(R.id.top_layout);

        keyContainer = (RelativeLayout) findViewById(R.id.keyContainer);
        passcodeDisplay = (LinearLayout) findViewById(R.id.passcode_display);
        displayText = (TextView) findViewById(R.id.txtDisplay);
        errorText = (TextView) findViewById(R.id.txtDisplayAfterCreatePin);
        errorText.setVisibility(View.GONE);

        fullContainer = (LinearLayout) findViewById(R.id.full_container);
        topContainer = (LinearLayout) findViewById(R.id.top_container);
        bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);

        backgroundImage = (ImageView) findViewById(R.id.background_img);
        overlayView = findViewById(R.id.imageview_overlay);

        // The theme gradient is applied whatever the theme type; the branches below only decide
        // the background image.
        topLayout.setBackgroundResource(ThemeHelper.getThemeGradientResource(prefs));
        Logger.i("theme image entered 111111111111");
        if (prefs.getInt("lock_screen_theme_type", -1) == ThemeHelper.LockScreenThemeType.USER_DEFINED.ordinal()) {
            Logger.i("theme image entered 2222222222222");
            backgroundImage.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            // The file's modification time is the Glide cache signature, so replacing the image at
            // the same path loads the new image instead of a cached copy.
            Glide.with(this)
                    .load(new File(prefs.getString("lock_screen_theme_path", "")))
                    .signature(new StringSignature(String.valueOf(new File(prefs.getString("lock_screen_theme_path", "")).lastModified())))
                    .centerCrop()
                    .into(backgroundImage);
        } else if (prefs.getInt("lock_screen_theme_resource_id", -1) != -1) {

            // Otherwise a stored drawable resource id selects a built-in image; -1 means none.
            Logger.i("theme image entered 33333333333333");
            backgroundImage.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(prefs.getInt("lock_screen_theme_resource_id", -1))
                    .centerCrop()
                    .into(backgroundImage);
        } else {
            backgroundImage.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);
        }

        dbHelper = new DbManager(this);

        // Mode selection: unlock mode hides the prompt and makes the corner keys quit and
        // backspace, while create mode shows the 4 to 8 digit prompt and makes them backspace and
        // OK.
        if (hasSavedPin()) {
            displayText.setVisibility(View.GONE);
            pinExists = true;
            keyDrawables[9] = R.drawable.quit_button;
            keyDrawables[11] = R.drawable.backspace_button;
        } else {
            displayText.setVisibility(View.VISIBLE);
            displayText.setText(getString(R.string.create_password_4_8));
            pinExists = false;
            keyDrawables[9] = R.drawable.backspace_button;
            keyDrawables[11] = R.drawable.ok_button;
        }

        // Must be non-null before any key press or updateDots call.
        pinInput = "";

        setupLayout();

        // This 1-to-0 scale is installed as the DISAPPEARING animator and the 0-to-1 one below as
        // APPEARING, so dots grow in and shrink out over 200 ms.
        Animator appearingAnim = ObjectAnimator
                .ofPropertyValuesHolder(
                        (Object) null,
                        PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.0f),
                        PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.0f));
        appearingAnim.setDuration(200);

        Animator disappearingAnim = ObjectAnimator.ofPropertyValuesHolder(
                (Object) null, PropertyValuesHolder.ofFloat("scaleX", 0.0f,
                        1.0f), PropertyValuesHolder.ofFloat("scaleY", 0.0f,
                        1.0f));
        disappearingAnim.setDuration(200);

        LayoutTransition transition = new LayoutTransition();
        transition.setAnimator(LayoutTransition.APPEARING, disappearingAnim);
        transition
                .setAnimator(LayoutTransition.DISAPPEARING, appearingAnim);
        transition.setDuration(200);
        // Zero start delays make dot changes animate at once instead of waiting for neighbouring
        // dots to move.
        transition.setStartDelay(LayoutTransition.APPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        passcodeDisplay.setLayoutTransition(transition);

        Logger.i("opening PIN lock successful");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_activity_menu, menu);
        // The switch to the pattern lock is offered only when the launching intent carries the
        // fromPatternLock extra.
        patternLockItem = menu.findItem(R.id.action_pattern_lock);
        patternLockItem.setIcon(R.drawable.ic_action_switch_pattern);
        if (getIntent().hasExtra("fromPatternLock")) {
            patternLockItem.setVisible(true);
        } else
            patternLockItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including unmatched ids, is reported as handled by returning true.
        switch (item.getItemId()) {

            case R.id.action_forget_bin:
                showForgotPinDialog();
                break;
            case R.id.action_share:
                RatingHelper.shareApp(LocalLockPINActivity.this, getString(R.string.share_app_msg));
                break;
            case R.id.action_theme:
                // The theme screen is started with fromPattern set to false, and this activity
                // finishes.
                Intent intent = new Intent(LocalLockPINActivity.this, ThemeActivity.class);
                intent.putExtra("fromPattern", false);
                startActivity(intent);
                finish();
                break;
            case R.id.action_about:
                startActivity(new Intent(LocalLockPINActivity.this,
                        InfoActivity.class));
                break;
            case R.id.action_pattern_lock:
                // Switching to the pattern lock slides the screens and finishes this one.
                startActivity(new Intent(LocalLockPINActivity.this, LocalLockPatternActivity.class));
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                finish();
                break;
            case android.R.id.home:
                RatingHelper.handleHomeButton(LocalLockPINActivity.this);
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
     * Handles all twelve keys by tag; pinExists decides what tags 10 and 12 do. Every path except
     * the early returns ends with updateDots and, in unlock mode, a submit once the length equals
     * that of the stored PIN.
     */
    class KeyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Tags 1-9 are digits, 11 is zero, 10 is quit/backspace, 12 is backspace/ok
            int tag = Integer.parseInt(v.getTag().toString());
            switch (tag) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                    // At 8 digits further digits are refused: the dot row fades in as feedback and
                    // the method returns before updateDots.
                    if (pinInput.length() >= 8) {

                        Animation outAn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                        passcodeDisplay.startAnimation(outAn);
                        return;
                    }

                    // String concatenation turns the int tag into its digit, so tag 5 appends "5".
                    if (tag == 11)
                        pinInput += "0";
                    else
                        pinInput += tag;

                    if (okButton != null) {
                        // In create mode, reaching 4 digits, the shortest PIN allowed, starts the
                        // OK key's slow shake once.
                        if ((pinInput.length() >= 4) && !shakeStarted) {
                            Animation shakeAnimation = AnimationUtils.loadAnimation(
                                    getApplicationContext(),
                                    R.anim.shaking_slow);
                            okButton.startAnimation(shakeAnimation);
                            shakeStarted = true;
                        }
                    }
                    break;
                case 10:
                    // Unlock mode: the quit key sends the user to the home screen without
                    // finishing this activity.
                    if (pinExists) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    } else {
                        // Create-mode backspace; dropping below four digits stops the OK shake.
                        if (pinInput.length() > 0)
                            pinInput = pinInput.substring(0,
                                    pinInput.length() - 1);
                        if (okButton != null) {
                            if (pinInput.length() <= 3) {
                                okButton.clearAnimation();
                                shakeStarted = false;
                            }
                        }
                    }
                    break;

                case 12:
                    // Unlock mode: tag 12 is backspace.
                    if (pinExists) {
                        if (pinInput.length() > 0)
                            pinInput = pinInput.substring(0,
                                    pinInput.length() - 1);
                    } else {
                        // Create-mode OK: the shake stops on every press.
                        if (okButton != null) {
                            shakeStarted = false;
                            okButton.clearAnimation();
                        }
                        // Fewer than four digits is rejected by clearing the whole entry and
                        // restoring the create prompt; break still reaches updateDots, which finds
                        // the dots already cleared.
                        if (pinInput.length() <= 3) {
                            pinInput = "";
                            updateDots(false, false);
                            if (!pinExists)
                                displayText
                                        .setText(getString(R.string.create_password_4_8));
                            break;
                        }

                        if (pinInput.length() > 8) {

                            Animation outAn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                            passcodeDisplay.startAnimation(outAn);
                            return;
                        }

                        // An entry of 4 to 8 digits goes to submitPin as the first or the
                        // confirming entry.
                        submitPin();
                    }
                    break;
            }

            // Syncs the dots after the edit by one dot added or removed.
            updateDots(false, false);
            // Unlock mode has no OK key: the entry is checked as soon as its length equals that of
            // the stored PIN, for example on the fourth digit of a four-digit PIN. A wrong entry
            // clears the input, so the next press starts over.
            if (pinExists && (savedPin.length() == pinInput.length())) {
                submitPin();
            }
        }
    }
}
