/*
 * Sets up process-wide services once, when the app process starts. Logging is routed through
 * Timber into Crashlytics, Realm is initialised, and the image loader gets its defaults. The
 * stored settings are then read for a Firebase token that was never marked as sent, and that token
 * is sent. The application context is kept in a static field so other code can get it through
 * getAppContext. Realm.init has to come before the settings read, because that read opens a Realm.
 */
package org.ixsadex.airforceleaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import org.ixsadex.airforceleaders.model.RealmHelper;
import org.ixsadex.airforceleaders.model.vo.Settings;
import org.ixsadex.airforceleaders.notifications.AFFirebaseInstanceIdService;

import timber.log.Timber;

public class AFLeadersApplication extends MultiDexApplication {
    private static String TAG = "AFLeadersApplication";

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so getAppContext returns a usable context to code that runs
        // later, including the registration call at the end of this method. Until this line runs
        // it returns null.
        context = getApplicationContext();

        //timber
        Timber.plant(new CrashReportingTree());

        //crashlytics
        Fabric.with(this, new Crashlytics());

        Timber.d("start realm init");
        // Must run before any Realm is opened, as RealmHelper.getRealm does below.
        Realm.init(this);

        Timber.d("start image loader config init");
        //image loader
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // The defaults built above skip the memory cache, cache images on disk, and decode them as
        // RGB_565, which uses two bytes per pixel instead of four. Every display call that brings
        // no options of its own uses these.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(defaultOptions).build();
        ImageLoader.getInstance().init(config);
        Timber.d("done starting up");

        // An empty VmPolicy builder enables no checks, so this installs a VM policy that detects
        // nothing.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        Context appContext = getApplicationContext();
        Realm realm = RealmHelper.getRealm(appContext);
        Settings settings = RealmHelper.getSettings(appContext, realm);
        String firebaseToken = settings.firebaseToken;
        boolean firebaseSent = settings.firebaseTokenSet;
        String notificationUserId = settings.notificationUserId;
        // The three values are copied into locals first, because fields of a Realm object cannot
        // be read once its Realm is closed.
        realm.close();

        // The token is sent only if it was not marked as sent and is non-empty. A null or "" token
        // skips the call.
        if (!firebaseSent && firebaseToken != null && firebaseToken.length() > 0) {
            AFFirebaseInstanceIdService.sendRegistrationToServer(context, firebaseToken, notificationUserId, true);
        }
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Drops VERBOSE and DEBUG entries and forwards every other message to the Crashlytics log. A
     * throwable is recorded as an exception only at WARN or ERROR; at INFO only the message is
     * kept.
     */
    private static class CrashReportingTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return;
            }

            Crashlytics.log(priority, tag, message);

            if (t != null) {
                if (priority == Log.ERROR) {
                    Crashlytics.logException(t);
                } else if (priority == Log.WARN) {
                    Crashlytics.logException(t);
                }
            }
        }
    }
}
