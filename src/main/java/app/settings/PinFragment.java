/*
 * Edits the lock screen settings kept in the host activity's prefs: whether the pattern lock is
 * on, plus links to change the PIN or the pattern. The locktype pref holds the localized text of
 * R.string.enable or R.string.disable rather than a boolean, and the switch is on only when the
 * pref equals the enable text. Before starting PasswordChangeActivity or PatternChangesActivity,
 * the code clears the host's expectingResult flag, using request codes 0 and 1.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import inno.messagelocker.R;

import kk.applocker.PasswordChangeActivity;
import kk.applocker.PatternChangesActivity;
import app.utils.PatternStorage;

public class PinFragment extends Fragment {

    private SwitchCompat patternLockSwitch;
    private LinearLayout changePinLayout;
    private LinearLayout changePatternLayout;

    private IndividualSettingActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_pin_fragment, container, false);

        patternLockSwitch = (SwitchCompat) rootView.findViewById(R.id.pattern_lock_switch);
        changePinLayout = (LinearLayout) rootView.findViewById(R.id.change_pin_click);
        changePatternLayout = (LinearLayout) rootView.findViewById(R.id.change_pattern_click);

        activity = (IndividualSettingActivity) getActivity();

        // A missing locktype falls back to the disable text, so the switch starts off. It is set
        // before the listener is attached, so nothing is written here.
        patternLockSwitch.setChecked(activity.prefs.getString("locktype", getString(R.string.disable)).equals(getString(R.string.enable)));
        patternLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean check) {

                // no pattern stored yet: let the user draw one first
                if (check && PatternStorage.loadPattern(activity) == null) {
                    activity.expectingResult = false;
                    Intent intent = new Intent(activity, PatternChangesActivity.class);
                    activity.startActivityForResult(intent, 1);
                } else
                    activity.prefs.edit().putString("locktype", check ? getString(R.string.enable) : getString(R.string.disable)).commit();
            }
        });

        changePinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.expectingResult = false;
                Intent passwordIntent = new Intent(activity, PasswordChangeActivity.class);
                activity.startActivityForResult(passwordIntent, 0);
            }
        });

        changePatternLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.expectingResult = false;
                Intent intent = new Intent(activity, PatternChangesActivity.class);
                activity.startActivityForResult(intent, 1);
            }
        });

        return rootView;
    }
}
