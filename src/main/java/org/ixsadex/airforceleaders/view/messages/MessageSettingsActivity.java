/*
 * Screen with one switch that shows and changes whether the user is subscribed to the
 * "leadershipmessage" notification topic. On each resume or pull-to-refresh, updateView reads the
 * stored settings through the Realm opened in onStart. It then asks the API for the user's topics
 * and checks the switch when that topic is among them. Toggling the switch calls setNotifications,
 * which sends the new topic list. The resumed flag, set in onResume and cleared in onPause, gates
 * each UI change made from the asynchronous callbacks, so responses that arrive while paused
 * change nothing.
 */
package org.ixsadex.airforceleaders.view.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;

import io.realm.Realm;

import java.util.List;

import okhttp3.ResponseBody;

import org.ixsadex.airforceleaders.BaseCrashlyticsActivity;
import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.api.ILeadersMobileApi;
import org.ixsadex.airforceleaders.model.RealmHelper;
import org.ixsadex.airforceleaders.model.vo.Settings;
import org.ixsadex.airforceleaders.model.vo.notifications.SubscriptionRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageSettingsActivity extends BaseCrashlyticsActivity {
    private static final String TAG = MessageSettingsActivity.class.getCanonicalName();
    /**
     * Topic name compared exactly against the server's list and sent when subscribing.
     */
    private static final String LEADERSHIP_MESSAGE = "leadershipmessage";
    SwipeRefreshLayout swipeRefreshLayout;
    Switch getNotificationsSwitch;
    Context context;
    /**
     * Opened in onStart and closed and nulled in onStop, so it is usable only between those two
     * calls.
     */
    private Realm realm = null;
    /**
     * True only between onResume and onPause; callbacks check it before they touch views or show a
     * dialog.
     */
    private boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that callbacks can build the alert dialog.
        context = this;
        setContentView(R.layout.activity_message_settings);
        getNotificationsSwitch = (Switch) findViewById(R.id.getNotificationsSwitch);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Takes the same path as onResume and fetches the subscription state again.
                updateView();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Runs each time the screen returns to the foreground; onStart has already opened realm by
        // then.
        updateView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        realm = RealmHelper.getRealm(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Nulled after closing so that onStart opens a fresh instance next time.
        if (realm != null && !realm.isClosed()) {
            realm.close();
            realm = null;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    private void updateView() {
        try {
            // The spinner stays on and the switch stays disabled until the response arrives, so
            // the user cannot toggle a stale value.
            swipeRefreshLayout.setRefreshing(true);
            getNotificationsSwitch.setEnabled(false);
            // The listener is attached only after the server's state is applied, so only the user's
            // changes send setSubscriptions.
            getNotificationsSwitch.setOnCheckedChangeListener(null);
            Settings s = RealmHelper.getSettings(this, realm);
            // Without a notificationUserId no request is sent, the spinner stops and the switch
            // stays disabled.
            if (s.notificationUserId == null) {
                swipeRefreshLayout.setRefreshing(false);
            } else {
                // The request runs asynchronously, and its callback may arrive after the activity
                // has paused.
                ApiManager.getInstance().getLeadersMobileApi().getSubscriptions(s.notificationUserId).enqueue(new Callback<List<String>>() {
                    @Override
                    public void onResponse(Call<List<String>> call, Response<List<String>> response) {
                        // A response received while paused goes to the warning branch, but
                        // showNoInternetWarning also checks resumed, so nothing is shown.
                        if (resumed && response.isSuccessful() && response.body() != null) {
                            swipeRefreshLayout.setRefreshing(false);
                            boolean subscribed = false;
                            List<String> topics = response.body();
                            // Linear search: for topics ["news", "leadershipmessage"] the loop
                            // stops at the second entry with subscribed true, and an empty list
                            // leaves it false.
                            for (String topic : topics) {
                                if (topic.equals(LEADERSHIP_MESSAGE)) {
                                    subscribed = true;
                                    break;
                                }
                            }
                            getNotificationsSwitch.setEnabled(true);
                            // setChecked runs before the listener is attached, so applying the
                            // server's state sends no request.
                            getNotificationsSwitch.setChecked(subscribed);
                            getNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    setNotifications(isChecked);
                                }
                            });
                        } else {
                            showNoInternetWarning();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<String>> call, Throwable t) {
                        showNoInternetWarning();
                    }
                });
            }
        } catch (Exception ex) {
            // An exception thrown while reading settings or starting the request is only logged.
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Builds a request for the stored notificationUserId whose topics include "leadershipmessage"
     * only when enabled is true, then sends it asynchronously.
     */
    private void setNotifications(final boolean enabled) {
        // The switch stays disabled until the server answers, which blocks a second toggle while
        // the first request is in flight.
        getNotificationsSwitch.setEnabled(false);
        ILeadersMobileApi api = ApiManager.getInstance().getLeadersMobileApi();
        SubscriptionRequest req = new SubscriptionRequest();
        req.userId = RealmHelper.getSettings(this, realm).notificationUserId;
        if (enabled) {
            req.topics.add(LEADERSHIP_MESSAGE);
        }
        api.setSubscriptions(req, true).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // On success the switch is enabled again and set to the value sent; it already
                // shows that value, so setChecked changes nothing and does not call the listener.
                if (resumed && response.isSuccessful()) {
                    getNotificationsSwitch.setEnabled(true);
                    getNotificationsSwitch.setChecked(enabled);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // After a failure the switch stays disabled, and the dialog asks for a
                // pull-to-refresh, which reloads the server's state.
                showNoInternetWarning();
            }
        });
    }

    private void showNoInternetWarning() {
        // The dialog and the spinner change happen only while the activity is resumed.
        if (resumed) {
            swipeRefreshLayout.setRefreshing(false);
            AlertDialog.Builder builder;
            // From Lollipop on, the Material alert theme is used; older devices get the default
            // dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder =new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(context);
            }

            builder.setTitle(R.string.errorLoadingData)
                    .setMessage(R.string.pullDownToRefresh)

                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // Empty handler: the button only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }
}
