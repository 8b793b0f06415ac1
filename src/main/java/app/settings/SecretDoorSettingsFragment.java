/*
 * Builds the secret-door settings page: an on/off switch, a how-it-works dialog, and two rows that
 * open SecretDoorFullViewActivity on one disguise or the other. All state lives in the host
 * IndividualSettingActivity's preferences, under "secret_door_onoff" and "secret_door_value" (0
 * none, 1 empty gallery, 2 loading screen). The disguise screens change both keys themselves on
 * long presses. So onResume rereads them on return, marks the selected row and enables the switch
 * only when a door is chosen.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import inno.messagelocker.R;

public class SecretDoorSettingsFragment extends Fragment{

    private SwitchCompat secretDoorSwitch;
    private IndividualSettingActivity activity;
    private LinearLayout howItWorksClick;
    private LinearLayout loadingScreenClick;
    private LinearLayout emptyGalleryClick;
    private TextView loadingScreenText;
    private TextView emptyGalleryText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_secret_door_fragment, container, false);

        secretDoorSwitch = (SwitchCompat) view.findViewById(R.id.secret_door_onoff);
        howItWorksClick = (LinearLayout) view.findViewById(R.id.breakin_howitsworked_click);
        loadingScreenClick = (LinearLayout) view.findViewById(R.id.loading_screen_click);
        emptyGalleryClick = (LinearLayout) view.findViewById(R.id.empty_gallery_click);
        loadingScreenText = (TextView) view.findViewById(R.id.loading_screen_text);
        emptyGalleryText = (TextView) view.findViewById(R.id.empty_gallery_text);

        activity = (IndividualSettingActivity) getActivity();

        // The switch is set before its listener is attached, so restoring the stored state does
        // not write it back.
        secretDoorSwitch.setChecked(activity.prefs.getBoolean("secret_door_onoff", false));

        // Each change is written straight to preferences; commit() writes synchronously before
        // returning.
        secretDoorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    activity.prefs.edit().putBoolean("secret_door_onoff", true).commit();

                }else{

                    activity.prefs.edit().putBoolean("secret_door_onoff", false).commit();
                }
            }
        });


        howItWorksClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                builder.setPositiveButton(R.string.got_it, null);
                // The dialog is created first so the title feature can be removed from its window,
                // which must happen before show().
                final android.app.AlertDialog alertDialogue = builder.create();


                alertDialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);

                LayoutInflater inflater = activity.getLayoutInflater();
                View layout = inflater.inflate(R.layout.how_its_worked_layout, null);

                LinearLayout bannerImage = (LinearLayout) layout.findViewById(R.id.banner_image);
                final TextView bannerText = (TextView) layout.findViewById(R.id.hints_text);

                bannerImage.setBackgroundResource(R.drawable.banner_2);

                bannerText.setText(getString(R.string.secret_door_string1));

                // The custom layout fills the dialog body, and the "got it" button has no
                // listener, so it only closes the dialog.
                alertDialogue.setView(layout);

                alertDialogue.show();

                // size the dialog to the banner's width
                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.banner_2);
                // setLayout follows show() so it applies to the displayed window. decodeResource
                // scales for screen density, so the width is in device pixels, and the height
                // wraps the content.
                alertDialogue.getWindow().setLayout(bitmap.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);


            }
        });


        loadingScreenClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cleared on the host activity before the full-view screen opens.
                activity.expectingResult = false;

                Intent intent = new Intent(activity, SecretDoorFullViewActivity.class);
                intent.putExtra("title", getString(R.string.loading_screen));
                // The type extra selects which disguise the full view shows, and the title extra
                // labels it. fromSettings is passed for that activity to read.
                intent.putExtra("type", SecretDoorFullViewActivity.SecretDoorScreen.LOADING_SCREEN);
                intent.putExtra("fromSettings", true);
                startActivityForResult(intent, 0);

            }
        });


        emptyGalleryClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                activity.expectingResult = false;

                Intent intent = new Intent(activity, SecretDoorFullViewActivity.class);
                intent.putExtra("title", getString(R.string.empty_gallery_screen));
                intent.putExtra("type", SecretDoorFullViewActivity.SecretDoorScreen.EMPTY_GALLERY_SCREEN);
                intent.putExtra("fromSettings", true);
                startActivityForResult(intent, 0);

            }
        });


        return view;
    }

    @Override
    public void onResume() {
        Logger.i("onResume");
        super.onResume();

        // Reread on every resume because the disguise screens change both keys with long presses.
        secretDoorSwitch.setChecked(activity.prefs.getBoolean("secret_door_onoff", false));

        // Only the selected row gets the "(selected)" suffix; for example, value 2 marks the
        // loading screen. Value 0, or any other value, marks neither row.
        if(activity.prefs.getInt("secret_door_value", 0) == 1){

            loadingScreenText.setText(getString(R.string.loading_screen));
            emptyGalleryText.setText(getString(R.string.empty_gallery_screen) + "(selected)");

        }else if(activity.prefs.getInt("secret_door_value", 0) == 2){

            loadingScreenText.setText(getString(R.string.loading_screen) + "(selected)");
            emptyGalleryText.setText(getString(R.string.empty_gallery_screen));

        }else{

            loadingScreenText.setText(getString(R.string.loading_screen));
            emptyGalleryText.setText(getString(R.string.empty_gallery_screen));
        }

        // the switch is only usable once a secret door has been selected
        if(activity.prefs.getInt("secret_door_value",0) == 1 || activity.prefs.getInt("secret_door_value",0) == 2){

            // With value 0 or any value other than 1 and 2, the switch is greyed out but still
            // shows the stored checked state.
            secretDoorSwitch.setEnabled(true);

        }else{

            secretDoorSwitch.setEnabled(false);
        }
    }

    @Override
    public void onStart() {
        Logger.i("onStart");
        super.onStart();
    }
}
