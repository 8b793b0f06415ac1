/*
 * Hosts one of two secret door screens, empty gallery or loading, chosen by a SecretDoorScreen
 * value in the 'type' extra and placed in the content frame. The 'fromSettings' extra shows the
 * toolbar and is also passed to the fragment as its secret-door-enabled value; without it the
 * toolbar is hidden. It uses the same expectingResult rule as the settings host: a pause while
 * armed returns 1234 and finishes, and the up button clears the flag before going back.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.orhanobut.logger.Logger;

import inno.messagelocker.R;

import kk.new_ui.BaseLockActivity;

public class SecretDoorFullViewActivity extends BaseLockActivity {

    private Intent i;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        i = getIntent();
        SecretDoorScreen secretDoorScreen = (SecretDoorScreen) i.getSerializableExtra("type");
        boolean fromSettings = i.getBooleanExtra("fromSettings", false);
        setContentView(R.layout.settings_secret_door_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());
        setTitle(getIntent().getStringExtra("title"));
        if (!fromSettings) {
            toolbar.setVisibility(View.GONE);
        }
        switch (secretDoorScreen) {
            case EMPTY_GALLERY_SCREEN:
                SecretDoorEmptyGalleryFragment emptyGalleryFragment = new SecretDoorEmptyGalleryFragment();
                // fromSettings doubles as the enabled state handed to each fragment.
                emptyGalleryFragment.setSecretDoorEnabled(fromSettings);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, emptyGalleryFragment).commit();
                break;
            case LOADING_SCREEN:
                SecretDoorLoadingScreenFragment loadingScreenFragment = new SecretDoorLoadingScreenFragment();
                loadingScreenFragment.setSecretDoorEnabled(fromSettings);
                ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, loadingScreenFragment).commit();
                break;
        }
        Logger.i("secret door  - successfully opened :: " + secretDoorScreen.name());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Unlike the settings host, the flag is not re-armed after back; onStart or the
                // next onPause sets it again.
                expectingResult = false;
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (expectingResult) {
            setResult(1234, new Intent());
            finish();
        }
        expectingResult = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        expectingResult = true;
    }

    /**
     * Values travel in the 'type' extra as a Serializable, so each new value needs a matching case
     * in onCreate to get a fragment.
     */
    public enum SecretDoorScreen {
        EMPTY_GALLERY_SCREEN, LOADING_SCREEN,
    }
}
