/*
 * Keeps the backend registration in step with the Firebase token. onTokenRefresh cancels an
 * earlier registration call, saves the new token in Settings as unregistered, and passes it with
 * the stored user id to sendRegistrationToServer. That method enqueues the register call; a
 * successful reply stores the returned user id and marks the token registered, and a 400
 * InvalidUserId reply for a non-null id is retried once with a null id.
 */
package org.ixsadex.airforceleaders.notifications;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import io.realm.Realm;

import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.api.ILeadersMobileApi;
import org.ixsadex.airforceleaders.model.RealmHelper;
import org.ixsadex.airforceleaders.model.vo.Settings;
import org.ixsadex.airforceleaders.model.vo.notifications.NotificationRegisterRequest;
import org.ixsadex.airforceleaders.model.vo.notifications.NotificationRegisterResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AFFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "AFFBInstanceIdService";
    /**
     * Latest registration call, shared by both methods so a token refresh can cancel the pending
     * one.
     */
    private static Call<NotificationRegisterResponse> call = null;

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Only a started, not yet cancelled call is cancelled, so its reply is not handled by
        // onResponse for an outdated token; errors from cancel are ignored.
        if (call != null && !call.isCanceled() && call.isExecuted()) {
            try {
                call.cancel();
                call = null;
            } catch (Exception e) {

            }
        }

        // Get updated InstanceID token.
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        final Context context = getApplicationContext();
        Realm realm = RealmHelper.getRealm(context);
        final Settings settings = RealmHelper.getSettings(context, realm);
        // Copied out now because settings is a managed Realm object that cannot be read after
        // realm.close below.
        final String userId = settings.notificationUserId;
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                settings.firebaseToken = refreshedToken;
                // Cleared so the new token counts as unregistered until a successful reply sets it
                // again.
                settings.firebaseTokenSet = false;
            }
        });
        realm.close();

        //send the token to the server
        sendRegistrationToServer(context, refreshedToken, userId, true);
    }

    /**
     * Registers the firebase notification token with the AFL backend.<br/>
     * On success this method will store the returned userId
     */
    public static void sendRegistrationToServer(final Context context, final String token, final String userId, final boolean autoSubscribeToTopics) {
        ILeadersMobileApi api = ApiManager.getInstance().getLeadersMobileApi();
        final NotificationRegisterRequest request = new NotificationRegisterRequest();
        request.userId = userId;
        request.firebaseRegistrationToken = token;

        Log.d(TAG, "sending the registration token to the server");
        // Replaces the shared field, so the next refresh cancels this call; a retry replaces it
        // the same way.
        call = api.register(request, autoSubscribeToTopics);
        call.enqueue(new Callback<NotificationRegisterResponse>() {
            @Override
            public void onResponse(Call<NotificationRegisterResponse> call, final Response<NotificationRegisterResponse> response) {
                Realm realm = RealmHelper.getRealm(context);
                boolean tryAgain = false;

                if (response.isSuccessful()) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            Settings settings = RealmHelper.getSettings(context, realm);
                            settings.notificationUserId = response.body().userId;
                            settings.firebaseTokenSet = true;
                        }
                    });

                    Log.i(TAG, "the token was registered with firebase and we received a user id");
                } else {
                    // Retries only a 400 whose message is InvalidUserId for a request that had a
                    // user id; the retry sends null, so it cannot retry again.
                    if (response.code() == 400 && "InvalidUserId".equals(response.message()) && request.userId != null) {
                        tryAgain = true;
                    }
                }
                realm.close();
                if (tryAgain) {
                    sendRegistrationToServer(context, token, null, autoSubscribeToTopics);
                    Log.i(TAG, "trying to register with firebase again with a null user id");
                }
            }

            // Network failures and cancellations are ignored: firebaseTokenSet stays false and
            // nothing retries.
            @Override
            public void onFailure(Call<NotificationRegisterResponse> call, Throwable t) {
            }
        });
    }
}
