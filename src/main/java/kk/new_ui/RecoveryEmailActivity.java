/*
 * Lets the user type or pick a recovery email address and stores it as the recovery_mail
 * preference. On API 23 and later, the device's account emails are listed only once GET_ACCOUNTS
 * is granted, either already in onCreate or later in onRequestPermissionsResult. Tapping a listed
 * address copies it into the edit field. The done action validates the text and saves it before
 * finishing, and back is ignored unless the screen was opened with the coming_from extra.
 */
package kk.new_ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import inno.messagelocker.R;

import java.util.ArrayList;

import kk.helper.AppHelper;

public class RecoveryEmailActivity extends BaseLockActivity {

    private ListView mailListView;
    private EditText emailEdit;
    private TextView messageText;
    private TextView titleText1;
    private TextView titleText2;

    private void populateAccounts() {
        final ArrayList<String> accounts = AppHelper.getAccountEmails(this);

        // The getView override only calls through to super, so rows use the platform's single-line
        // layout.
        final ArrayAdapter arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, accounts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }
        };

        mailListView.setAdapter(arrayAdapter);
        mailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // accounts is the same list the adapter shows, so position i indexes it directly.
                emailEdit.setText(accounts.get(i));
            }
        });
    }

    // returns true when the permission had to be requested
    private boolean requestAccountsPermission() {
        boolean toRet = false;
        // Below API 23 the permission is granted at install, so the list is filled at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
            if (result != PackageManager.PERMISSION_GRANTED) {
                toRet = true;
                // The answer arrives in onRequestPermissionsResult under request code 2909, which
                // then calls populateAccounts.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        2909);
            }
        }
        return toRet;

    }

    /**
     * Set from the coming_from extra; when false, onBackPressed does nothing.
     */
    private boolean comingFromSettings;

    @Override
    public void onBackPressed() {
        if(comingFromSettings)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recovery_email_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));

        setTitle(getString(R.string.recovery_email));

        emailEdit = (EditText) findViewById(R.id.email_edittext);
        mailListView = (ListView) findViewById(R.id.mailids_listview);
        messageText = (TextView) findViewById(R.id.msgTxt);
        titleText1 = (TextView) findViewById(R.id.titleTxt1);
        titleText2 = (TextView) findViewById(R.id.titleTxt2);

        if(getIntent().hasExtra("coming_from")){
            comingFromSettings = true;

            // When opened with the extra, the field starts with the saved address, or empty if
            // none is saved.
            emailEdit.setText(prefs.getString("recovery_mail", ""));
        } else {
            comingFromSettings = false;
        }

        if (!requestAccountsPermission()) {
            populateAccounts();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recovery_email_activity_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                // Empty text shows one toast and text failing the platform email pattern shows
                // another. Only a match is saved, with commit so the write finishes before
                // finish().
                if (!TextUtils.isEmpty(emailEdit.getText())) {
                    if (Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText()).matches()) {
                        prefs.edit().putString("recovery_mail", emailEdit.getText().toString()).commit();
                        finish();
                    } else {
                        Toast.makeText(this, getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.email_is_empty), Toast.LENGTH_LONG).show();
                }
                break;
        }
        // Returns true for every item, so any other menu item is consumed without action.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2909:
                // A denial leaves the list empty, but typing an address still works.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.i("Permission Granted");
                    populateAccounts();
                } else {
                    Logger.i("Permission Denied");
                }
                break;
        }
    }
}
