/*
 * Offers to mail the recovery password, passed in the password extra, to the stored recovery
 * address. onCreate throttles this with the last_mail_sent preference and hides the OK button if a
 * mail went out in the last ten minutes. OK starts SendPasswordTask when the network is available.
 * On success that task records the new send time and finishes this screen.
 */
package kk.new_ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import inno.messagelocker.R;

import app.utils.AdManager;
import app.utils.FontUtils;
import kk.common.DialogUtils;
import kk.helper.AppHelper;

public class PasswordRecoverySendActivity extends BaseLockActivity {

    private String recoveryPassword;

    private TextView titleText;
    private TextView messageText;
    private Button okButton;
    private LinearLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_recovery_send_activity);
        titleText=(TextView)findViewById(R.id.text_title);
        messageText=(TextView)findViewById(R.id.text_msg);
        okButton =(Button) findViewById(R.id.ok_button);
        adContainer=(LinearLayout)findViewById(R.id.adContainer);

        // Held only to hand to SendPasswordTask, which posts it as the passcode.
        recoveryPassword = getIntent().getStringExtra("password");


        AdManager.loadNativeAd(adContainer, this);

        messageText.setTypeface(FontUtils.getCondensedFont());
        titleText.setTypeface(FontUtils.getCondensedFont());
        okButton.setTypeface(FontUtils.getCondensedFont());

        if(prefs.getString("last_mail_sent","").length()>0){

            // The preference holds System.currentTimeMillis as a decimal string written by
            // SendPasswordTask. Example: sent at 1000000 with now at 1300000 gives 300000 ms,
            // under 600000, so the button stays hidden.
            long last_mail_sent = Long.parseLong(prefs.getString("last_mail_sent", ""));
            long currentTime = System.currentTimeMillis();
            Logger.i("different :: " + (currentTime - last_mail_sent));

            // only one recovery mail every ten minutes
            if((currentTime - last_mail_sent)<(10*60*1000)) {
                messageText.setText(R.string.your_pin_has_been_sent_already);
                okButton.setVisibility(View.GONE);
            } else {
                messageText.setText(getString(R.string.forgot_password_string));
                okButton.setVisibility(View.VISIBLE);
            }
        } else {
            messageText.setText(getString(R.string.forgot_password_string));
            okButton.setVisibility(View.VISIBLE);
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(AppHelper.isNetworkAvailable(PasswordRecoverySendActivity.this)){
                    // The task reads the recovery address from prefs itself when it sends.
                    SendPasswordTask task = new SendPasswordTask(PasswordRecoverySendActivity.this, prefs, recoveryPassword);
                    task.execute();
                } else {
                    DialogUtils.showMessage(PasswordRecoverySendActivity.this,getString(R.string.no_internet_connection));
                }
            }
        });
    }

}
