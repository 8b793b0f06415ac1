/*
 * Changes the numeric password kept in the logininfo table, using an on-screen 3x4 keypad of
 * generated buttons. The user first enters the old password, read in onCreate, and then enters the
 * new one twice; a matching pair replaces the table row and closes the screen. layoutKeypad sizes
 * the keys from screen width, density category and orientation, then rebuilds them, and it runs
 * again on every configuration change. KeypadClickListener edits currentInput, and updateDots
 * mirrors its length as dots. Leaving the screen through onPause sets result code 1234 and
 * finishes it, unless the user pressed back.
 */
package kk.applocker;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import inno.messagelocker.R;

import java.text.DateFormat;
import java.util.Date;

import kk.helper.AppHelper;
import kk.helper.DbManager;
import kk.new_ui.BaseLockActivity;
import app.utils.DisplayUtils;

/**
 * Two-stage state machine driven by the OK key, with stage, firstEntry and currentInput as the
 * shared state.
 */
public class PasswordChangeActivity extends BaseLockActivity {

    //Include fullContainer,topContainer and bottomContainer in the layout
    private LinearLayout fullContainer, topContainer, bottomContainer;

    //Keypad height and width
    private int buttonHeight, buttonWidth;

    //spacing between keys
    private int keySpacing;

    //Screen size type
    private int screenSizeType;

    //To get screen width
    private DisplayMetrics metrics;

    /**
     * Holds one dot per entered digit and is animated by the LayoutTransition set up in onCreate.
     */
    private LinearLayout passcodeDisplay;
    /**
     * RelativeLayout where each key is placed by explicit left and top margins rather than by
     * rows.
     */
    private RelativeLayout keyContainer;
    private TextView displayText;

    //Ordering of digits on keys
    private int[] keyDrawables = {R.drawable.one_button, R.drawable.two_button, R.drawable.three_button, R.drawable.four_button, R.drawable.five_button,
            R.drawable.six_button, R.drawable.seven_button, R.drawable.eight_button, R.drawable.nine_button, R.drawable.backspace_button,
            R.drawable.zero_button, R.drawable.ok_button};

    //this will hold currently entered password
    private String currentInput;

    //this will hold previously saved password
    private String savedPassword;

    //this will hold first entry to compare with second entry for new password
    private String firstEntry;

    /**
     * Tag given to the next created button; reset to 1 before each rebuild, so tags always run 1
     * to 12.
     */
    private int nextKeyIndex;

    //***** STAGES *****
    //stage 1 = Entering old password
    //stage 2 = entering and re-entering new password
    private int stage;

    //Database manager class
    private DbManager dbManager;

    /**
     * Computes the button height for the given width, keeping the key image's aspect ratio
     */
    private int computeButtonHeight(int width) {

        // Loading just the size (and type) into options instead of loading the entire bitmap into memory.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no bitmap memory is allocated; decodeResource returns
        // null here and only the options fields are read.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.one, options);

        //Get image size from decoded information
        int h = options.outHeight;

        int w = options.outWidth;

        float ratio = ((float) h / w);

        return (int) (width * ratio);
    }

    /**
     * setup buttons properly for all device sizes and types
     */
    private void layoutKeypad() {

        // Get display size type(Tablet or Not)
        screenSizeType = AppHelper.getDpiCategory(this);

        // Make DisplayMetrics object, to get display information
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //For Landscape Mode
        if (DisplayUtils.isLandscape()) {
            //Set horizontal orientation to full container, to split width into 2 parts
            fullContainer.setOrientation(LinearLayout.HORIZONTAL);

            topContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            topContainer.getLayoutParams().width = LayoutParams.WRAP_CONTENT;

            bottomContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            bottomContainer.getLayoutParams().width = LayoutParams.WRAP_CONTENT;

            //Keys Calculation
            if (screenSizeType == 1) {

                keySpacing = 4;

                // Landscape, category 1: half the width is divided by 3.8. The halving is integer
                // division first: 1920px gives 960 / 3.8 = 252.6, truncated to 252.
                buttonWidth = (int) ((metrics.widthPixels / 2) / 3.8f);
                buttonHeight = computeButtonHeight(buttonWidth);

            } else if (screenSizeType == 2) {
                keySpacing = 4 * 1;
                buttonWidth = (int) (metrics.widthPixels / 3.5f);
                buttonHeight = computeButtonHeight(buttonWidth);

            } else if (screenSizeType == 3) {

                keySpacing = 4 * 1;
                int screenWidth = metrics.widthPixels;
                // Category 3 divides half the width by 4: 2560px gives 1280 / 4 = 320.
                buttonWidth = (int) ((screenWidth / 2) / 4f);

                buttonHeight = computeButtonHeight(buttonWidth);
            }

        } else {//FOR PORTRAIT MODE

            fullContainer.setOrientation(LinearLayout.VERTICAL);

            //Set top and bottom container height and weight
            topContainer.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            topContainer.getLayoutParams().width = LayoutParams.MATCH_PARENT;

            bottomContainer.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            bottomContainer.getLayoutParams().width = LayoutParams.MATCH_PARENT;

            //Keys Calculation
            if (screenSizeType == 1) {

                keySpacing = 4;
                buttonWidth = (int) (metrics.widthPixels / 3.5f);
                buttonHeight = computeButtonHeight(buttonWidth);

            } else if (screenSizeType == 2) {

                keySpacing = 4;
                buttonWidth = (int) ((metrics.widthPixels / 1) / 3.5f);
                buttonHeight = computeButtonHeight(buttonWidth);

            } else if (screenSizeType == 3) {

                keySpacing = 4;
                int screenWidth = metrics.widthPixels;
                // Portrait, category 3: the full width over 5, so 1600px gives 320px keys.
                buttonWidth = (int) ((screenWidth / 1) / 5f);
                buttonHeight = computeButtonHeight(buttonWidth);

            }

        }
        // Tags must restart at 1, or rebuilding after a rotation would run past the end of
        // keyDrawables.
        nextKeyIndex = 1;

        //remove all previously drawn keys and display
        keyContainer.removeAllViews();

        //now build keypad
        buildKeypad();

        // Forces a new layout pass, so the changed orientation and sizes apply immediately.
        fullContainer.requestLayout();
    }

    /**
     * Add actual views for these keys, with proper drawable and view's layed out
     */
    private void addKeyButton(int horizontalSpacing, int verticalSpacing, String tag) {

        // Each key is a plain Button whose tag is its position, and KeypadClickListener reads that
        // tag back to decide the action.
        Button button = new Button(this);
        //Pass tag to button, required to get which button pressed
        button.setTag(nextKeyIndex);
        //setting the button file (resource) to respective button
        button.setBackgroundResource(keyDrawables[nextKeyIndex - 1]);

        //add onclick listener
        button.setOnClickListener(new KeypadClickListener());

        //manipulate layout params
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);

        //add layout params
        buttonParams.leftMargin = horizontalSpacing;
        // The margins carry the absolute position computed in buildKeypad.
        buttonParams.topMargin = verticalSpacing;

        //now apply the params
        button.setLayoutParams(buttonParams);

        //Add this button to key layout
        keyContainer.addView(button);
        //increase next key index
        nextKeyIndex++;
    }

    /**
     * Database related code to load saved password
     */
    private boolean loadSavedPassword() {
        boolean hasSavedPassword = false;

        SQLiteDatabase db = dbManager.dbHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("select * from logininfo", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                savedPassword = cursor.getString(0);
                hasSavedPassword = true;
            } else {
                hasSavedPassword = false;
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            Log.i("Error", e.toString());
        }
        return hasSavedPassword;
    }

    /**
     * Create keypad.
     */
    private void buildKeypad() {

        //3x4 = 12 keys
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                //calculate horizontal spacing
                int horizontalSpacing = (buttonWidth) * j + (j + 1) * keySpacing;
                //calculate vertical spacing
                int verticalSpacing = (buttonHeight) * i + (i + 1) * keySpacing;

                //add key button
                addKeyButton((horizontalSpacing), (verticalSpacing), "" + i + "," + j);
            }
        }
    }

    /**
     * Called on OK with 4 to 8 digits. In stage 1 a match moves to stage 2 and anything else shows
     * wrong password. In stage 2 the first entry is stored, and the second either saves the
     * password or starts stage 2 over.
     */
    private void handleEnteredPassword() {


        // if current stage is entering old password, then match with saved password
        if (savedPassword.equals(currentInput) && stage == 1) {
            //if old password is correct, then change mode to set new password
            stage++;
            displayText.setText(getString(R.string.create_password_4_8));
            currentInput = "";
            updateDots();
            return;
        } else if (stage == 2) {//if it's creating a new password
            //if first entry is empty, then this is the first entry, so prompt user for second entry
            if (TextUtils.isEmpty(firstEntry)) {
                firstEntry = currentInput;
                //reset input
                currentInput = "";
                updateDots();
                displayText.setText(getString(R.string.re_enter_password));
            } else {
                //If password entered, now match if it's same as first entry
                if (firstEntry.equals(currentInput)) {
                    //Get current time for use in password table
                    DateFormat dateFormat = DateFormat.getDateTimeInstance();
                    Date date = new Date();
                    String timetxt = dateFormat.format(date);
                    //Delete old login info
                    dbManager.deleteTable("logininfo");
                    //Now insert new login info into db
                    ContentValues values = new ContentValues();
                    values.put("password", currentInput);
                    values.put("datetxt", timetxt);
                    dbManager.insertRow(values, "logininfo");

                    Toast.makeText(this, getString(R.string.password_saved), Toast.LENGTH_LONG).show();
                    //finish activity
                    finish();
                } else {
                    //Toast incorrect
                    Toast.makeText(this, getString(R.string.incorrect), Toast.LENGTH_LONG).show();
                    //reset everything and start over
                    firstEntry = "";
                    currentInput = "";
                    updateDots();
                    displayText.setText(getString(R.string.create_password_4_8));
                }
            }
        } else {
            // Stage 1 with a wrong old password: the input is cleared and the stage stays at 1,
            // with no limit on retries.
            currentInput = "";
            updateDots();
            displayText.setText(getString(R.string.wrong_password));
        }
    }

    /**
     * Adds or removes only one dot per call, relying on each key press changing the input by one
     * character. An empty input clears all dots at once, which covers the resets after OK.
     */
    private void updateDots() {
        if (currentInput.length() == 0) {
            passcodeDisplay.removeAllViews();
        } else if (currentInput.length() > passcodeDisplay.getChildCount()) {//increase dots count
            ImageView dotImage = new ImageView(this);
            dotImage.setImageResource(R.drawable.dot);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(20, 0, 20, 0);
            dotImage.setLayoutParams(layoutParams);
            passcodeDisplay.addView(dotImage);
        } else if (currentInput.length() < passcodeDisplay.getChildCount()) {//decrease dots count
            passcodeDisplay.removeViewAt(passcodeDisplay.getChildCount() - 1);
        }
    }

    /**
     * expectingResult is cleared first, so the onPause that follows finish() neither sets result
     * 1234 nor finishes again.
     */
    @Override
    public void onBackPressed() {
        //prevents onPause from setting a result before finishing
        expectingResult = false;
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the keypad for the new orientation; the typed input survives, because
        // currentInput is left untouched.
        layoutKeypad();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_change_activity);

        //Initializing various views
        keyContainer = (RelativeLayout) findViewById(R.id.keyContainer);
        passcodeDisplay = (LinearLayout) findViewById(R.id.passcode_display);
        displayText = (TextView) findViewById(R.id.txtDisplay);

        //For all layout
        fullContainer = (LinearLayout) findViewById(R.id.full_container);
        topContainer = (LinearLayout) findViewById(R.id.top_container);
        bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);

        //initialize database manager for later use
        dbManager = new DbManager(this);

        //Initialize current input as blank
        currentInput = "";

        //Load currently saved password into variable
        loadSavedPassword();

        displayText.setText(getString(R.string.enter_old_password));
        // Every new instance starts by asking for the old password.
        this.stage = 1;

        layoutKeypad();

        //Animation when arranging layout
        Animator disappearingAnim = ObjectAnimator.ofPropertyValuesHolder((Object) null,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0f));
        disappearingAnim.setDuration(200);

        Animator appearingAnim = ObjectAnimator.ofPropertyValuesHolder((Object) null,
                PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0f, 1f));
        appearingAnim.setDuration(200);

        LayoutTransition transitioner = new LayoutTransition();
        transitioner.setAnimator(LayoutTransition.APPEARING, appearingAnim);
        transitioner.setAnimator(LayoutTransition.DISAPPEARING, disappearingAnim);

        transitioner.setDuration(200);
        // Zero start delays make the dots animate at once instead of waiting for neighbouring
        // layout changes.
        transitioner.setStartDelay(LayoutTransition.APPEARING, 0);
        transitioner.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        transitioner.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);

        passcodeDisplay.setLayoutTransition(transitioner);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause not caused by the back key, such as leaving for the home screen, returns
        // result code 1234 and closes this screen. The flag is set back to true afterwards for the
        // next pause.
        if (expectingResult) {
            Intent intent = new Intent();
            setResult(1234, intent);
            finish();
        }
        expectingResult = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-armed on each start, so a pause after the activity becomes visible reports the
        // result.
        expectingResult = true;

    }

    /**
     * Maps a key tag to an edit of currentInput, then refreshes the dots. Early returns skip that
     * refresh, because the input did not change.
     */
    class KeypadClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            //Get tag, represents digit button click

            Integer tag = Integer.parseInt(view.getTag().toString());
            //Make sure that there are no more than 8 digits
            switch (tag) {
                //First three buttons: 1,2,3
                case 1:
                case 2:
                case 3:
                    //Next three: 4,5,6
                case 4:
                case 5:
                case 6:
                    //Next three: 7,8,9
                case 7:
                case 8:
                case 9:
                case 11:
                    //If limit reached, animate the display

                    if (currentInput.length() >= 8) {

                        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                        passcodeDisplay.startAnimation(shake);
                        return;
                    }
                    //add to current input
                    if (tag == 11) {
                        currentInput = currentInput + "0";
                    } else {
                        currentInput = currentInput + tag;
                    }
                    break;
                case 10://backspace
                    // Backspace on empty input does nothing.
                    if (currentInput.length() > 0) {
                        currentInput = currentInput.substring(0, currentInput.length() - 1);
                    }
                    break;
                case 12://OK
                    //if length is less than 4, reset the input
                    if (currentInput.length() <= 3) {
                        currentInput = "";
                        updateDots();
                        if (stage == 2) {
                            displayText.setText(getString(R.string.create_password_4_8));
                        }
                    } else {
                        //if limit exceeded, animate the display
                        if (currentInput.length() > 8) {
                            Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                            passcodeDisplay.startAnimation(shake);
                            return;
                        }
                        handleEnteredPassword();
                    }
                    break;
            }
            //now update number of dots
            updateDots();
        }
    }
}
