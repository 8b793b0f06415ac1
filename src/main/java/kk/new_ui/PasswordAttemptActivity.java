/*
 * Shows a lockout countdown after repeated wrong entries. onCreate loads the stored
 * PasswordAttempts, works out the time left from its level and last update, and starts a
 * CountDownTimer that ticks every second to show the remaining time. When the timer ends, the user
 * is sent to the pattern or PIN lock screen, chosen from the locktype preference and whether a
 * pattern is stored, and this screen finishes. Back is ignored, and onDestroy cancels the timer.
 */
package kk.new_ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.LinearLayout;
import android.widget.TextView;

import inno.messagelocker.R;

import kk.applocker.LocalLockPINActivity;
import kk.applocker.LocalLockPatternActivity;
import app.utils.AdManager;
import app.utils.FontUtils;
import app.utils.PasswordAttempts;
import app.utils.PatternStorage;

public class PasswordAttemptActivity extends BaseLockActivity {

    /**
     * This instance is replaced in onCreate by the one returned from loadFromStorage.
     */
    private PasswordAttempts attemptTracker=new PasswordAttempts();
    private TextView timerText;
    private TextView messageText;
    private LinearLayout adContainer;
    private CountDownTimer lockoutTimer;

    @Override
    public void onBackPressed() {
        // back is disabled while the lockout is running
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.password_attempt_activity);

        timerText = (TextView) findViewById(R.id.text_timer);
        messageText = (TextView) findViewById(R.id.text_msg);
        adContainer = (LinearLayout) findViewById(R.id.adContainer);

        timerText.setTypeface(FontUtils.getCondensedFont());
        messageText.setTypeface(FontUtils.getCondensedFont());

        AdManager.loadNativeAd(adContainer, this);
        attemptTracker = attemptTracker.loadFromStorage(this);

        // remaining lockout time depends on the current lock level
        long attemptTime = System.currentTimeMillis()-attemptTracker.getLastUpdated();
        // Example: at MEDIUM with the last update 15 s ago, the timer runs 40000 − 15000 = 25000
        // ms. A level outside these four leaves the elapsed time itself as the duration.
        if(attemptTracker.getPreviousLevel()==PasswordAttempts.LockLevel.NORMAL){
            attemptTime= 20000L-attemptTime;
        }
        else if(attemptTracker.getPreviousLevel()==PasswordAttempts.LockLevel.MEDIUM){
            attemptTime= 40000L-attemptTime;
        }
        else if(attemptTracker.getPreviousLevel()== PasswordAttempts.LockLevel.HIGH){
            attemptTime= 60000L -attemptTime;
        }
        else if(attemptTracker.getPreviousLevel()==PasswordAttempts.LockLevel.VERY_HIGH){
            attemptTime= 120000L -attemptTime;
        }

        lockoutTimer = new CountDownTimer(attemptTime,1000){
            @Override
            public void onFinish(){
                // The pattern screen opens only when locktype equals the enable string and a
                // pattern is stored; every other case opens the PIN screen.
                if(prefs.getString("locktype", getString(R.string.disable))
                        .equals(getString(R.string.enable))){
                    if(PatternStorage.loadPattern(PasswordAttemptActivity.this)!=null){
                        Intent i= new Intent(PasswordAttemptActivity.this, LocalLockPatternActivity.class);
                        startActivity(i);
                        finish();
                    }
                    else{
                        Intent i= new Intent(PasswordAttemptActivity.this, LocalLockPINActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
                else{
                    Intent i= new Intent(PasswordAttemptActivity.this, LocalLockPINActivity.class);
                    startActivity(i);
                    finish();
                }

            }
            @Override
            public void onTick(long millisUntilFinished){
                timerText.setText(attemptTracker.formatTime(millisUntilFinished));


            }
        }.start();
        // The unit word depends on the length of getWaitTime's text: more than two characters
        // reads as minutes, otherwise as seconds.
        String msg="That's "+attemptTracker.getTotalAttempts()+" incorrect entries in a row." +
                "\nPlease wait "+attemptTracker.getWaitTime()+ (attemptTracker.getWaitTime().length() > 2 ? " minutes" : " seconds")+" before you try again.\n" +
                "(We do this for security purpose.)";
        messageText.setText(msg);
    }

    @Override
    protected void onDestroy() {
        // A recreated screen (e.g. after rotation) starts its own timer, so this one must not open
        // the lock screen as well.
        lockoutTimer.cancel();
        super.onDestroy();
    }
}
