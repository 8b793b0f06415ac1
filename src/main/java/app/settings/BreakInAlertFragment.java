/*
 * Shows and edits the break-in alert settings stored in the host activity's prefs: whether an
 * intruder photo is taken, whether the shutter sound plays, and after how many wrong codes.
 * onCreateView reads each stored value into its view before it attaches that view's listener, and
 * each listener writes the new value back with commit(). The fragment must be hosted by
 * IndividualSettingActivity, because it casts getActivity() to that type and uses its prefs and
 * intruderSelfieFragment fields. Two rows open dialogs, and a third swaps this fragment for
 * IntruderSelfieFragment in content_frame.
 */
package app.settings;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import inno.messagelocker.R;

import app.utils.CameraHelper;

public class BreakInAlertFragment extends Fragment {

    private SwitchCompat intruderSwitch;
    private SwitchCompat shutterSwitch;
    private LinearLayout incorrectCodeLayout;
    private LinearLayout attemptsLayout;
    private LinearLayout howItWorksLayout;

    private IndividualSettingActivity activity;

    private TextView timesText;

    /**
     * Index into timeOptions of the current choice. It is kept in step with the
     * intruder_noof_times pref so the dialog opens with that choice preselected.
     */
    private int selectedTimeIndex;

    /**
     * Position i reads as i + 1 times. The pref stores the position, not the count, so a stored 0
     * shows "1 times".
     */
    private final CharSequence[] timeOptions = {"1 times",
            "2 times",
            "3 times",
            "4 times",
            "5 times",
            "6 times",
            "7 times"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_breakin_alert_fragment, container, false);

        intruderSwitch = (SwitchCompat) rootView.findViewById(R.id.intruder_switch);
        shutterSwitch = (SwitchCompat) rootView.findViewById(R.id.shutter_sound_switch);
        incorrectCodeLayout = (LinearLayout) rootView.findViewById(R.id.incorrect_code_click);
        attemptsLayout = (LinearLayout) rootView.findViewById(R.id.breakin_attempts_click);
        howItWorksLayout = (LinearLayout) rootView.findViewById(R.id.breakin_howitsworked_click);

        timesText = (TextView) rootView.findViewById(R.id.intruder_times_text);

        activity = (IndividualSettingActivity) getActivity();

        // The stored value is applied before the listener is attached, so this initial setChecked
        // writes nothing. A missing key reads as on.
        intruderSwitch.setChecked(activity.prefs.getBoolean("intruder_selfie", true));

        intruderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean check) {

                // The choice is saved only on HONEYCOMB or later with a front camera. Otherwise
                // the switch is set back to the stored value, whose fallback is true as above.
                // Setting it back fires this listener once more, but that call sets the same
                // state, so it stops.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (CameraHelper.hasFrontCamera(activity)) {
                        if (check)
                            activity.prefs.edit().putBoolean("intruder_selfie", true).commit();
                        else
                            activity.prefs.edit().putBoolean("intruder_selfie", false).commit();
                    } else {
                        intruderSwitch.setChecked(activity.prefs.getBoolean("intruder_selfie", true));
                    }
                } else {
                    intruderSwitch.setChecked(activity.prefs.getBoolean("intruder_selfie", true));
                }

            }
        });

        // Same ordering as above, so loading the stored value writes nothing. The shutter sound is
        // off when it was never set.
        shutterSwitch.setChecked(activity.prefs.getBoolean("shutter_sound", false));

        shutterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean check) {

                // Each toggle writes straight through with commit(), which saves synchronously
                // before it returns.
                if (check)
                    activity.prefs.edit().putBoolean("shutter_sound", true).commit();
                else
                    activity.prefs.edit().putBoolean("shutter_sound", false).commit();
            }
        });

        // A missing key gives 0, which shows the first option.
        selectedTimeIndex = activity.prefs.getInt("intruder_noof_times", 0);
        timesText.setText(timeOptions[selectedTimeIndex]);

        incorrectCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Tapping an option saves it, updates the field and the label, then closes the
                // dialog. For example, picking the fifth row stores 4 and shows "5 times". Backing
                // out of the dialog changes nothing.
                builder.setSingleChoiceItems(timeOptions, selectedTimeIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        activity.prefs.edit().putInt("intruder_noof_times", item).commit();
                        selectedTimeIndex = item;
                        timesText.setText(timeOptions[item]);

                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        attemptsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps activity.intruderSelfieFragment pointing at the fragment now in content_frame.
                activity.intruderSelfieFragment = new IntruderSelfieFragment();
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, activity.intruderSelfieFragment).commit();
            }
        });

        howItWorksLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                builder.setPositiveButton(R.string.got_it, null);
                android.app.AlertDialog alert = builder.create();
                // Must be requested before the dialog's content is created, which happens in
                // show() below.
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

                final View customView = activity.getLayoutInflater().inflate(R.layout.how_its_worked_layout, null);
                LinearLayout bannerImage = (LinearLayout) customView.findViewById(R.id.banner_image);
                TextView hintsText = (TextView) customView.findViewById(R.id.hints_text);
                bannerImage.setBackgroundResource(R.drawable.banner_1);
                hintsText.setText(getString(R.string.automatically_take_photo_when));

                alert.setView(customView);
                alert.show();

                // The banner is decoded only to read its pixel width, which becomes the dialog
                // width; the height still wraps its content.
                Bitmap image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.banner_1);
                // Applied after show() so the size is set on the window that is now on screen.
                alert.getWindow().setLayout(image.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);

            }
        });

        return rootView;
    }
}
