/*
 * Decides where the app starts and then finishes itself, so it does not stay in the back stack. On
 * the first start only, it asks for the home-screen shortcut and sets the preference flag. A
 * launch intent carrying leadershipMessageId goes straight to the Messages root. Any other launch
 * reopens the root page that BaseRootActivity last recorded in ViewPrefsCache.
 */
package org.ixsadex.airforceleaders;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import io.realm.Realm;

import org.ixsadex.airforceleaders.model.RealmHelper;
import org.ixsadex.airforceleaders.model.vo.ViewPrefsCache;
import org.ixsadex.airforceleaders.util.MenuNavigationHelper;

public class MainActivity extends BaseCrashlyticsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Realm realm = RealmHelper.getRealm(this);
        ViewPrefsCache vpc = RealmHelper.getViewPrefsCache(this, realm);

        // The intro pager's home-screen shortcut is installed once, on the first start.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean(LaunchActivity.HAS_ADDED_SHORTCUT, false)) {
            LaunchActivity.addShortcut(this);
            // The flag is set right after the broadcast is sent, whether or not a launcher acted
            // on it, so no second request is ever made. apply writes to disk asynchronously.
            prefs.edit().putBoolean(LaunchActivity.HAS_ADDED_SHORTCUT, true).apply();
        }

        Intent intent = this.getIntent();
        if (intent != null && intent.hasExtra("leadershipMessageId")) {
            MenuNavigationHelper.gotoMenuActivity(this, MenuNavigationHelper.RootMenuItem.MESSAGES);
        } else {
            // RootMenuItem.getItem maps the stored selectedRootPage value back to a menu item.
            MenuNavigationHelper.gotoMenuActivity(this, MenuNavigationHelper.RootMenuItem.getItem(vpc.selectedRootPage), true);
        }

        this.finish();
    }
}
