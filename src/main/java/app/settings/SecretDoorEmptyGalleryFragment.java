/*
 * Shows the empty-gallery disguise screen inside SecretDoorFullViewActivity and reacts to a long
 * press on its image. When the flag from setSecretDoorEnabled is true, the press toggles this
 * screen as the chosen secret door in the activity's preferences, writing both "secret_door_value"
 * and "secret_door_onoff". When the flag is false, the press leaves the disguise, opens the
 * pattern or PIN lock screen and finishes the activity. The hints bar follows the flag as it is
 * when the view is created, while the listener reads it at each press.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import inno.messagelocker.R;

import kk.applocker.LocalLockPINActivity;
import kk.applocker.LocalLockPatternActivity;
import app.utils.PatternStorage;

public class SecretDoorEmptyGalleryFragment extends Fragment{

    private ImageView emojiImage;

    private LinearLayout bottomHints;
    private SecretDoorFullViewActivity activity;
    private boolean secretDoorEnabled;

    /**
     * True makes a long press toggle this screen as the secret door; false makes it open the lock
     * screen instead.
     */
    public void setSecretDoorEnabled(boolean secretDoorEnabled){
        this.secretDoorEnabled = secretDoorEnabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings_secret_door_empty_gallery_fragment,container, false);

        emojiImage = (ImageView) view.findViewById(R.id.emoji_image);
        bottomHints = (LinearLayout) view.findViewById(R.id.bottom_hints);

        // The cast ties this fragment to SecretDoorFullViewActivity, whose prefs and
        // expectingResult fields the listener uses.
        activity = (SecretDoorFullViewActivity) getActivity();

        // The hints bar is shown only while the flag is true and hidden otherwise.
        if(secretDoorEnabled){

            bottomHints.setVisibility(View.VISIBLE);

        }else{

            bottomHints.setVisibility(View.GONE);
        }


        emojiImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {


                if(secretDoorEnabled){

                    // 1 selects the empty gallery screen as secret door, 0 turns it off
                    int secretdoorVal = activity.prefs.getInt("secret_door_value",0);

                    // Value 2 means the loading screen is the selected door, and a press here
                    // replaces it with this screen. For example, 2 becomes 1 and the on/off flag
                    // is set true.
                    if(secretdoorVal == 0 || secretdoorVal == 2){

                        Toast.makeText(activity, R.string.secret_door_activated, Toast.LENGTH_SHORT).show();
                        activity.prefs.edit().putBoolean("secret_door_onoff", true).commit();
                        secretdoorVal = 1;

                    }else if(secretdoorVal == 1){

                        Toast.makeText(activity, R.string.secret_door_deactivated, Toast.LENGTH_SHORT).show();
                        activity.prefs.edit().putBoolean("secret_door_onoff", false).commit();
                        secretdoorVal = 0;
                    }


                    // The value is stored after the branch, so the next press reads it and toggles
                    // back: 1 goes to 0 and turns the flag off.
                    activity.prefs.edit().putInt("secret_door_value", secretdoorVal).commit();



                }else {


                    // Cleared on the host activity before it starts the lock screen and finishes
                    // itself.
                    activity.expectingResult = false;

                    // Only a "locktype" equal to the enable string leads to the pattern check. A
                    // missing key falls back to the disable string, which sends the press to the
                    // PIN screen.
                    if (activity.prefs.getString("locktype", getString(R.string.disable)).equals(getString(R.string.enable))) {


                        // A pattern file that loads picks the pattern lock; with no file, or one
                        // that can't be read, the PIN lock opens.
                        if (PatternStorage.loadPattern(activity) != null) {

                            Intent intent = new Intent(activity, LocalLockPatternActivity.class);
                            startActivity(intent);
                            activity.finish();

                        } else {

                            Intent intent = new Intent(activity, LocalLockPINActivity.class);
                            startActivity(intent);
                            activity.finish();
                        }

                    } else {

                        Intent intent = new Intent(activity, LocalLockPINActivity.class);
                        startActivity(intent);
                        activity.finish();
                    }
                }


                // False reports the long press as not consumed.
                return false;
            }
        });


        return view;
    }
}
