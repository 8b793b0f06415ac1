/*
 * Wires the three rows of the general settings screen, hosted by IndividualSettingActivity, to
 * actions that leave this screen: editing the recovery email, restoring a purchase, and opening
 * the privacy policy in a browser. Each handler clears the host's expectingResult flag before it
 * starts another activity or finishes the host.
 */
package app.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import inno.messagelocker.R;

import kk.new_ui.RecoveryEmailActivity;

public class GeneralSettingsFragment extends Fragment {

    private LinearLayout manageEmailLayout;
    private LinearLayout restorePurchaseLayout;
    private LinearLayout privacyPolicyLayout;

    private IndividualSettingActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_general_fragment, container, false);

        manageEmailLayout = (LinearLayout) rootView.findViewById(R.id.manage_email_click);
        restorePurchaseLayout = (LinearLayout) rootView.findViewById(R.id.restore_purchase_click);
        privacyPolicyLayout = (LinearLayout) rootView.findViewById(R.id.privacy_policy_click);

        activity = (IndividualSettingActivity) getActivity();

        manageEmailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.expectingResult = false;
                Intent change_email_intent = new Intent(activity, RecoveryEmailActivity.class);
                // The extra tells RecoveryEmailActivity that it was opened from settings.
                change_email_intent.putExtra("coming_from", "settings");
                activity.startActivity(change_email_intent);
            }
        });

        restorePurchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.expectingResult = false;
                Intent intent = new Intent();
                // Result code 2233 goes back to SettingActivity, which opened this host for a
                // result. Its onActivityResult waits 600 ms and then starts the premium purchase.
                activity.setResult(2233, intent);
                activity.finish();
            }
        });

        privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws ActivityNotFoundException when no app can view the link.
                // That case shows a toast instead of crashing.
                try {
                    activity.expectingResult = false;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example/privacypolicy.html"));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, R.string.no_browser_found, Toast.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }
}
