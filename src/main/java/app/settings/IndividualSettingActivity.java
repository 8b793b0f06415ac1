/*
 * Shows one settings screen in a single content frame, picked from the launching intent. A 'from'
 * extra opens the intruder photo list; otherwise the SettingType in 'type' selects the general,
 * PIN, break-in alert or secret door fragment. Back is intercepted while the intruder list is
 * visible, stepping from a full image to the list and then to the break-in alert page. While the
 * inherited expectingResult flag is set, a pause finishes the activity with result 1234, and a
 * 1234 result from a child is passed up the same way.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import inno.messagelocker.R;

import app.utils.FontUtils;
import kk.new_ui.BaseLockActivity;

/**
 * Hosts a single settings screen chosen by the launching intent.
 */
public class IndividualSettingActivity extends BaseLockActivity {

    private TextView titleText;
    private Intent i;
    /**
     * Set only on the 'from' path; onBackPressed checks it to decide whether back is handled here.
     */
    public IntruderSelfieFragment intruderSelfieFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A 1234 result from a child screen becomes this activity's result and closes it, so the
        // close chains back to the caller.
        if (resultCode == 1234) {
            setResult(1234, new Intent());
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Custom back presses in some fragments
        if (intruderSelfieFragment != null && intruderSelfieFragment.visible) {
            if (intruderSelfieFragment.showingFullImage) {
                intruderSelfieFragment.showList();
            } else {
                // Launched with 'from' (as LockPatternOverlay.unlock does), back leaves the
                // activity; otherwise it swaps in the break-in alert fragment instead of closing.
                if (i.hasExtra("from")) {
                    super.onBackPressed();
                } else {
                    BreakInAlertFragment breakInAlertFragment = new BreakInAlertFragment();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.content_frame, breakInAlertFragment).commit();
                }
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        i = getIntent();
        setContentView(R.layout.settings_individual_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        titleText = (TextView) findViewById(R.id.topbar_title);
        titleText.setTypeface(FontUtils.getRegularFont());
        setupActionBar(getSupportActionBar());
        String title = getIntent().getStringExtra("title");
        titleText.setText(title);
        if (i.hasExtra("from")) {
            // 'from' wins over 'type': unlock sends both, and this path ignores type.
            intruderSelfieFragment = new IntruderSelfieFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, intruderSelfieFragment).commit();
        } else {
            SettingActivity.SettingType settingType = (SettingActivity.SettingType) i.getSerializableExtra("type");
            switch (settingType) {
                case GENERAL:
                    GeneralSettingsFragment generalSettingsFragment = new GeneralSettingsFragment();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.content_frame, generalSettingsFragment).commit();
                    break;
                case PIN:
                    PinFragment pinFragment = new PinFragment();
                    ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.content_frame, pinFragment).commit();
                    break;
                case BREAK_ALERT:
                    BreakInAlertFragment breakInAlertFragment = new BreakInAlertFragment();
                    ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.content_frame, breakInAlertFragment).commit();
                    break;
                case SECRET_DOOR:
                    SecretDoorSettingsFragment secretDoorFragment = new SecretDoorSettingsFragment();
                    ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.content_frame, secretDoorFragment).commit();
                    break;
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Cleared while back runs. If back finishes the activity, the flag stays false, so
                // the following onPause closes it without setting 1234.
                expectingResult = false;
                onBackPressed();
                // Re-armed when back stayed on this screen (full image or intruder list), so a
                // later pause such as leaving the app still posts 1234.
                expectingResult = !isFinishing();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause while armed returns 1234 and closes this screen.
        if (expectingResult) {
            setResult(1234, new Intent());
            finish();
        }
        // Re-armed after each pause for the next one.
        expectingResult = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Armed on every start, including a return from a child activity.
        expectingResult = true;
    }

}
