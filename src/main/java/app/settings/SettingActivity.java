/*
 * Shows the top-level settings menu as a list of six entries and opens each one, mostly in
 * IndividualSettingActivity with a title and a SettingType extra. Users without a stored purchase
 * see an extra header row offering premium, which starts the in-app purchase through
 * IapLocalHelper. The expectingResult flag controls leaving: onStart sets it, each navigation path
 * here clears it, and onPause finishes the activity with result 1234 when it is still set.
 * onActivityResult first gives the billing helper a chance at the result and otherwise reacts to
 * the result codes sent back by the screens it opened.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import inno.messagelocker.R;

import java.util.ArrayList;

import kk.helper.AppHelper;
import kk.helper.IapLocalHelper;
import kk.new_ui.BaseLockActivity;
import kk.new_ui.InfoActivity;
import app.utils.FontUtils;

public class SettingActivity extends BaseLockActivity {

    /**
     * Rows in display order. Both the adapter and the click listener index into this list.
     */
    private ArrayList<SettingItem> items = new ArrayList<>();

    private ListView settingsList;

    private SettingAdapter adapter;

    private TextView headerTitle;
    private TextView headerSubtitle;
    private TextView premiumView;

    private TextView titleText;

    private IapLocalHelper billingHelper;

    /**
     * True when the stored string equals "Success". It decides whether the premium header exists,
     * and therefore whether list positions are shifted by one.
     */
    private boolean purchased;

    /**
     * Chooses which screen openSetting starts, and is passed to IndividualSettingActivity as the
     * "type" extra.
     */
    public enum SettingType {
        GENERAL, PIN, BREAK_ALERT, SECRET_DOOR, INFO, THEME, PRIVACY_POLICY
    }

    private class SettingAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public SettingAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            ViewHolder holder;
            // View holder pattern: views are inflated and looked up once per recycled row, and the
            // font is set only at that point.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.setting_activity_items, null);
                holder.layout = (RelativeLayout) view.findViewById(R.id.secondLayer);

                holder.icon = (ImageView) view.findViewById(R.id.imageview1);
                holder.title = (TextView) view.findViewById(R.id.title1);
                holder.title.setTypeface(FontUtils.getRegularFont());

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            SettingItem item = items.get(position);
            holder.icon.setImageResource(item.getIconRes());
            holder.title.setText(item.getLabel());

            return view;
        }

        private class ViewHolder {
            ImageView icon;
            TextView title;
            RelativeLayout layout;
        }
    }

    /**
     * Row data: the icon resource, the label text and the SettingType that openSetting switches
     * on.
     */
    class SettingItem {
        private int iconRes;
        private String label;
        private SettingType type;

        public SettingItem(int icon, String text, SettingType type) {
            this.iconRes = icon;
            this.label = text;
            this.type = type;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getLabel() {
            return label;
        }

        public SettingType getType() {
            return type;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i("onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);
        titleText = (TextView) findViewById(R.id.topbar_title);
        titleText.setTypeface(FontUtils.getRegularFont());
        setupActionBar(getSupportActionBar());
        titleText.setText(getString(R.string.settings));

        // Cleared before the six rows are added in display order.
        items.clear();
        items.add(new SettingItem(R.drawable.settings_general_settings, getString(R.string.general), SettingType.GENERAL));
        items.add(new SettingItem(R.drawable.settings_pin, getString(R.string.lock_screen), SettingType.PIN));
        items.add(new SettingItem(R.drawable.settings_break_in, getString(R.string.break_in_alert), SettingType.BREAK_ALERT));
        items.add(new SettingItem(R.drawable.settings_secret_door, getString(R.string.secret_door), SettingType.SECRET_DOOR));
        items.add(new SettingItem(R.drawable.settings_info, getString(R.string.help_info), SettingType.INFO));
        items.add(new SettingItem(R.drawable.settings_privacy_policy, getString(R.string.privacy_policy), SettingType.PRIVACY_POLICY));

        settingsList = (ListView) findViewById(R.id.sett_listview);
        settingsList.setOnItemClickListener(new ItemClickListener());
        adapter = new SettingAdapter();
        settingsList.setAdapter(adapter);

        // Any stored value other than "Success" counts as not purchased.
        purchased = AppHelper.readStoredString(SettingActivity.this).equals("Success");

        if (!purchased) {
            // The billing helper is created up front only for users who can still buy.
            billingHelper = new IapLocalHelper(SettingActivity.this);

            LinearLayout headerView = (LinearLayout) LinearLayout.inflate(SettingActivity.this, R.layout.setting_activity_header, null);
            headerTitle = (TextView) headerView.findViewById(R.id.title1);
            headerSubtitle = (TextView) headerView.findViewById(R.id.title2);
            premiumView = (TextView) headerView.findViewById(R.id.get_premium_click);

            headerTitle.setTypeface(FontUtils.getCondensedFont());
            headerSubtitle.setTypeface(FontUtils.getCondensedFont());
            premiumView.setTypeface(FontUtils.getCondensedFont());
            // Added as not selectable, so taps on the header do not reach ItemClickListener; the
            // premium text handles its own click.
            settingsList.addHeaderView(headerView, null, false);

            premiumView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    expectingResult = false;
                    startPurchase();
                }
            });

        }

        Logger.i("onCreate 111111");

    }

    @Override
    protected void onStart() {
        Logger.i("onStart 111111");

        super.onStart();
        // Sets the flag again each time the activity becomes visible, including on return from a
        // screen it opened.
        expectingResult = true;
    }

    @Override
    protected void onPause() {
        Logger.i("onPause 111111 " + expectingResult);
        super.onPause();
        // If the flag is still set, no path in this activity cleared it before the pause, for
        // example when the user switches to another app, so the activity ends with result 1234.
        // The flag is set again afterwards, so each clear covers just one pause.
        if (expectingResult) {
            setResult(1234, new Intent());
            finish();
        }
        expectingResult = true;
    }

    private void startPurchase() {
        if (!purchased) {
            //purchase premium version
            if (billingHelper == null)
                billingHelper = new IapLocalHelper(this);
            billingHelper.purchasePremium();
        } else {
            //already purchased
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.message));
            dialog.setMessage(getString(R.string.you_have_already_purchased));
            dialog.setNeutralButton(getString(R.string.Ok), null);
            dialog.create().show();
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!purchased) {
                // With the header present, ListView position 0 is the header, so one is
                // subtracted. For example, tapping position 2 gives items index 1, the PIN row.
                SettingItem item = (SettingItem) adapter.getItem(position - 1);
                openSetting(item.getType());
            } else {
                SettingItem item = (SettingItem) adapter.getItem(position);
                openSetting(item.getType());
            }
        }
    }

    private void openSetting(SettingType type) {
        switch (type) {
            case GENERAL:
                // Each case clears expectingResult before starting another activity, so the
                // onPause that follows does not finish this one.
                expectingResult = false;
                Intent generalSetting = new Intent(SettingActivity.this, IndividualSettingActivity.class);
                generalSetting.putExtra("title", getString(R.string.general));
                generalSetting.putExtra("type", SettingType.GENERAL);
                // Every settings screen uses request code 0. Results are told apart by resultCode
                // in onActivityResult.
                startActivityForResult(generalSetting, 0);
                break;
            case PIN:
                expectingResult = false;
                Intent pinSetting = new Intent(SettingActivity.this, IndividualSettingActivity.class);
                pinSetting.putExtra("title", getString(R.string.pin));
                pinSetting.putExtra("type", SettingType.PIN);
                startActivityForResult(pinSetting, 0);
                break;
            case BREAK_ALERT:
                expectingResult = false;
                Intent breakInSetting = new Intent(SettingActivity.this, IndividualSettingActivity.class);
                breakInSetting.putExtra("title", getString(R.string.break_in_alert));
                breakInSetting.putExtra("type", SettingType.BREAK_ALERT);
                startActivityForResult(breakInSetting, 0);
                break;
            case SECRET_DOOR:
                expectingResult = false;
                Intent vaultSetting = new Intent(SettingActivity.this, IndividualSettingActivity.class);
                vaultSetting.putExtra("title", getString(R.string.secret_door));
                vaultSetting.putExtra("type", SettingType.SECRET_DOOR);
                startActivityForResult(vaultSetting, 0);
                break;
            case INFO:
                expectingResult = false;
                startActivityForResult(new Intent(SettingActivity.this, InfoActivity.class), 0);
                break;
            // Opened with startActivity, so no result returns. A missing browser makes the call
            // throw, and that shows a toast.
            case PRIVACY_POLICY:
                try {
                    expectingResult = false;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example/privacypolicy.html"));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(SettingActivity.this, R.string.no_browser_found, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (billingHelper == null || !(billingHelper == null || billingHelper.handleActivityResult(requestCode, resultCode, data))) {
            // not handled, so handle it ourselves

            if (resultCode == 1234) {
                // 1234 is passed up: this activity ends with the same code its child sent.
                setResult(1234, new Intent());
                finish();
            } else if (resultCode == 2233) {
                // 2233 starts the purchase after a 600 ms delay rather than directly from this
                // callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        expectingResult = false;
                        startPurchase();
                    }
                }, 600);
            } else if (resultCode == 9988) {
                expectingResult = false;
                // 9988 starts a new SettingActivity and closes this one, so the rows, the header
                // and the purchased check are rebuilt in a fresh onCreate.
                startActivity(new Intent(SettingActivity.this, SettingActivity.class));
                finish();
            }
        } else {
            Logger.i("onActivityResult handled by IABUtil.");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called right after finish() so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Cleared first so the onPause caused by finishing does not set result 1234.
                expectingResult = false;
                onBackPressed();
                break;
        }
        // Returns true for every item, including ones other than home.
        return true;
    }

}
