/*
 * Shows the loading-screen disguise inside SecretDoorFullViewActivity: a rotating image whose long
 * press either toggles this screen as the chosen secret door or leaves for the lock screen. When
 * the flag from setSecretDoorEnabled is true, the press stores 2 (selected) or 0 (off) under
 * "secret_door_value" in the activity's preferences, together with a matching "secret_door_onoff".
 * When the flag is false, the press starts the pattern or PIN lock activity and finishes the host.
 * The hints bar follows the flag at view creation, while the listener reads it at each press.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import inno.messagelocker.R;

import kk.applocker.LocalLockPINActivity;
import kk.applocker.LocalLockPatternActivity;
import app.utils.PatternStorage;

public class SecretDoorLoadingScreenFragment extends Fragment{

    private RelativeLayout emojiImage;
    private ImageView loadingImage;

    private LinearLayout bottomHints;
    private SecretDoorFullViewActivity activity;

    private boolean secretDoorEnabled;

    /**
     * True turns a long press into the selection toggle; false turns it into the way out to the
     * lock screen.
     */
    public void setSecretDoorEnabled(boolean secretDoorEnabled){
        this.secretDoorEnabled = secretDoorEnabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings_secret_door_loading_screen_fragment,container, false);

        // Though it bears the image's name, this is the RelativeLayout container. It receives both
        // the long press and the rotation.
        emojiImage = (RelativeLayout) view.findViewById(R.id.emoji_image);
        bottomHints = (LinearLayout) view.findViewById(R.id.bottom_hints);
        loadingImage = (ImageView) view.findViewById(R.id.loading2_image);

        // The cast ties the fragment to SecretDoorFullViewActivity for its prefs and
        // expectingResult fields.
        activity = (SecretDoorFullViewActivity) getActivity();

        if(secretDoorEnabled){

            bottomHints.setVisibility(View.VISIBLE);

        }else{

            bottomHints.setVisibility(View.GONE);
        }

        emojiImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                if(secretDoorEnabled){

                    // 2 selects the loading screen as secret door, 0 turns it off
                    int secretdoorVal = activity.prefs.getInt("secret_door_value",0);

                    // Value 1 means the empty gallery is the selected door, and a press here
                    // switches to this screen. So 1 becomes 2 and the on/off flag is set true.
                    if(secretdoorVal == 0 || secretdoorVal == 1){

                        Toast.makeText(activity, R.string.secret_door_activated, Toast.LENGTH_SHORT).show();
                        activity.prefs.edit().putBoolean("secret_door_onoff", true).commit();
                        secretdoorVal = 2;

                    }else if(secretdoorVal == 2){

                        Toast.makeText(activity, R.string.secret_door_deactivated, Toast.LENGTH_SHORT).show();
                        activity.prefs.edit().putBoolean("secret_door_onoff", false).commit();
                        secretdoorVal = 0;
                    }



                    // The value is stored after the branch, so the next press reads it and toggles
                    // back: 2 goes to 0 and turns the flag off.
                    activity.prefs.edit().putInt("secret_door_value", secretdoorVal).commit();


                }else{

                    // Cleared on the host activity before it starts the lock screen and finishes
                    // itself.
                    activity.expectingResult = false;

                    // A missing "locktype" falls back to the disable string, which leads to the
                    // PIN screen.
                    if (activity.prefs.getString("locktype", getString(R.string.disable)).equals(getString(R.string.enable))) {


                        // A pattern file that loads picks the pattern lock; otherwise the PIN lock
                        // is used.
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


        // The rotation is loaded and started whatever the flag is, so it runs both in the settings
        // preview and in the real disguise.
        Animation animation = AnimationUtils.loadAnimation(activity,
                R.anim.rotate_anim);

        emojiImage.startAnimation(animation);



        return view;
    }
}
