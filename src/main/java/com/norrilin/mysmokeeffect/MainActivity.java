/*
 * Hosts the app's fragment screens in R.id.MainContainer, starting with StartFragment. A receiver
 * for the system-dialog close broadcast stays registered for the activity's whole life and sets a
 * flag, and the next onResume then opens OpeningSplashActivity. Because onCreate also sets that
 * flag, the first resume opens the splash too. Other resumes request the storage permission until
 * a permission result has arrived. Pressing back on a ResultFragment removes the stacked fragments
 * instead of leaving the activity.
 */
package com.norrilin.mysmokeeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvonix.lib.PermissionUtils;
import com.ixvonix.lib.ResultFragment;
import com.ixvonix.lib.StartFragment;
import com.norrilin.effect.name.avatar.R;

import java.util.List;

public class MainActivity extends AppCompatActivity {
    private FirebaseAnalytics analytics;
    /**
     * Read and cleared in onResume; true means the next resume shows the splash instead of asking
     * for permission.
     */
    private boolean closeDialogReceived = false;
    /**
     * Cleared by any permission result, whatever its request code and whether or not it was
     * granted, so the request stops after the first answer.
     */
    private boolean permissionPending = true;

    private BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system sends this broadcast when, for example, the home key is pressed, so
            // coming back to the app goes through the splash.
            if (intent != null && Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                closeDialogReceived = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.MainContainer, new StartFragment())
                .commit();

        // Set before the first onResume, so the app's first showing also goes through the splash.
        closeDialogReceived = true;
        registerReceiver(closeDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (closeDialogReceived) {
            // 跳转到OpeningSplashActivity
            startActivity(new Intent(getApplicationContext(), OpeningSplashActivity.class));
            closeDialogReceived = false;
        } else if (permissionPending) {

            PermissionUtils.requestStoragePermission(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver is active for the activity's
        // whole life.
        unregisterReceiver(closeDialogReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        permissionPending = false;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.MainContainer);
        if (fragment instanceof ResultFragment) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Keeps only the fragment at index 0 of the manager's list and removes the rest, and
            // the activity stays open; for the list [StartFragment, X, ResultFragment], X and the
            // ResultFragment are removed.
            List<Fragment> fragments = fragmentManager.getFragments();

            // 返回首页

            for (int i = 1; i < fragments.size(); i++) {
                Fragment fm = fragments.get(i);
                fragmentManager.beginTransaction().remove(fm).commitAllowingStateLoss();
            }

        } else {
            super.onBackPressed();
        }
    }

    public void attachFragment(Fragment f, FragmentManager fm) {
    }

}
