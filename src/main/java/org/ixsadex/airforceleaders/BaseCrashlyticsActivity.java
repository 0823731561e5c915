/*
 * Base for the app's activities. Crashlytics is started on every create, and on every resume the
 * activity title is reported to Firebase Analytics as the current screen name and class. onCreate
 * must run first, because it sets the analytics field that onResume uses.
 */
package org.ixsadex.airforceleaders;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public abstract class BaseCrashlyticsActivity extends AppCompatActivity {
    protected FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onResume() {
        mFirebaseAnalytics.setCurrentScreen(this, this.getTitle().toString(), this.getTitle().toString());
        super.onResume();
    }

}
