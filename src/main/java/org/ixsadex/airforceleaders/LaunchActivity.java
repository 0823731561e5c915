/*
 * Shows a four-page intro pager of BaseLaunchView fragments, with a row of dot views kept in step
 * with the page. The adapter stores each fragment it creates in blvs, keyed by position. The page
 * listener reads that map to fade in the newly selected page and to record its dot. The static
 * addShortcut broadcasts a launcher request for a home-screen icon that opens this activity.
 * MainActivity calls it once and records it under HAS_ADDED_SHORTCUT.
 */
package org.ixsadex.airforceleaders;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import io.fabric.sdk.android.Fabric;

import java.util.WeakHashMap;

import org.ixsadex.airforceleaders.view.launch.BaseLaunchView;

public class LaunchActivity extends BaseCrashlyticsActivity {
    //region INSTANCE VARIABLES
    private static final String TAG = LaunchActivity.class.getCanonicalName();
    /**
     * Key in the default shared preferences that marks the shortcut as already requested.
     */
    public static String HAS_ADDED_SHORTCUT = "HAS_ADDED_SHORTCUT";
    //endregion

    //region HELPER VARIABLES
    private LaunchAdapter launchAdapter;
    ViewPager viewPager = null;
    /**
     * Weakly keyed map, so a position may have no entry. Readers therefore check both containsKey
     * and null.
     */
    WeakHashMap<Integer, BaseLaunchView> blvs = null;
    /**
     * Drives both the adapter's page count and the number of dots, which keeps the two in step.
     */
    private int count = 4;
    //endregion

    //region VIEW VARIABLES
    private LinearLayout dotHolder = null;
    private SparseArray<View> dots = null;
    private Button getStartedButton = null;
    //endregion

    //region ACTIVITY FLOW
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // requestFeature has to run before setContentView, which comes later in this method.
            // If any of these calls throws, the message is logged through the Fabric logger and
            // startup continues with the action bar as it is.
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            getSupportActionBar().hide();
        } catch (Exception e) {
            Fabric.getLogger().e(TAG, e.getMessage());
        }

        // Created before the adapter is attached, so getItem always has a map to write into.
        blvs = new WeakHashMap<>();

        setContentView(R.layout.launch_activity);
        dotHolder = (LinearLayout) findViewById(R.id.dotHolder);
        buildDots();

        viewPager = (ViewPager) findViewById(R.id.pager);
        launchAdapter = new LaunchAdapter(getSupportFragmentManager());
        viewPager.setAdapter(launchAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A page's view is here only after getItem has built it. Selecting a page that was
                // never built just moves the dot.
                if (blvs.containsKey(position)) {
                    BaseLaunchView blv = blvs.get(position);
                    if (blv != null) {
                        blv.fadeIn();
                    }
                }

                selectDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
    //endregion


    //region CREATING/EXITING TUTORIAL

    public static void addShortcut(Context context) {
        // Get current application info
        ApplicationInfo appInfo = context.getApplicationInfo();
        final PackageManager manager = context.getPackageManager();

        // Define intent to install shortcut
        final Intent shortcutIntent = new Intent();
        // The shortcut launches this activity by its class name inside this package.
        shortcutIntent.setClassName(context, LaunchActivity.class.getName());

        final Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appInfo.loadLabel(manager));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, appInfo.icon));

        // Asks the launcher not to add a second icon if one with the same name already exists.
        intent.putExtra("duplicate", false);
        // Launchers that do not handle this broadcast action ignore it, and no result comes back.
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        context.sendBroadcast(intent);
    }

    private void buildDots() {
        dotHolder.removeAllViews();
        dots = new SparseArray<>();
        for (int i = 0; i < count; i++) {
            View dot = new View(this); // context is a reference to the Activity
            // Sizes are raw pixels, not dp. Each dot is 30 by 30 with 10 px on every side, so four
            // dots span 4 × (30 + 20) = 200 px.
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(30, 30);
            imgParams.setMargins(10, 10, 10, 10);
            dot.setLayoutParams(imgParams);
            dots.put(i, dot);
            dotHolder.addView(dot);
        }

        // Page 0 is the starting page, so its dot is recorded first.
        selectDot(0);
    }

    private void selectDot(Integer dot) {
        // SparseArray returns null for a position outside 0 to count − 1, leaving lastDot null.
        lastDot = dots.get(dot);
    }

    View lastDot = null;

    @Override
    public void finish() {
        super.finish();
    }
    //endregion

    //region ADAPTERS
    private class LaunchAdapter extends FragmentStatePagerAdapter {
        Boolean firstItem = true;

        public LaunchAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            // BaseLaunchView pages are numbered from 1, so position 0 builds page 1 and position 3
            // builds page 4.
            BaseLaunchView blv = BaseLaunchView.instance(position + 1, false);
            // FragmentStatePagerAdapter may call getItem again for a page it destroyed. The new
            // fragment then replaces the old entry for that position.
            blvs.put(position, blv);
            return blv;
        }
    }
    //endregion

}
