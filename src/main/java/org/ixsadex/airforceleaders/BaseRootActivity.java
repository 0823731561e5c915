/*
 * Base for the top-level tab screens. onCreate opens a Realm that stays open until onDestroy and
 * records which root menu item this screen is. MainActivity uses that record to reopen the same
 * screen on the next start. If the launching intent asks for it, the latest motivational message
 * is fetched and shown full-screen, unless its id matches the last one shown. The resumed flag
 * links that asynchronous reply to visibility. Subclasses supply getRootMenuItem and may override
 * getRealmName.
 */
package org.ixsadex.airforceleaders;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.realm.Realm;

import java.util.UUID;

import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.model.RealmHelper;
import org.ixsadex.airforceleaders.model.vo.ViewPrefsCache;
import org.ixsadex.airforceleaders.model.vo.motivationalmessages.MotivationalMessage;
import org.ixsadex.airforceleaders.util.MenuNavigationHelper;
import org.ixsadex.airforceleaders.view.BaseRootTabsView;
import org.ixsadex.airforceleaders.view.more.motivationalmessages.MotivationalMessageArchive;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseRootActivity extends BaseCrashlyticsActivity {
    /**
     * Opened in onCreate, closed and nulled in onDestroy, and also read and written by the network
     * callback below.
     */
    protected Realm realm;

    private Context context;

    private BaseRootTabsView baseRootTabsView;

    /**
     * True only between onResume and onPause, so a reply that arrives while the screen is hidden
     * is ignored.
     */
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // getRealmName is virtual, so a subclass override picks which Realm this screen uses.
        realm = RealmHelper.getRealm(this, getRealmName());

        //cache current view so it is selected on app restart
        realm.beginTransaction();
        // Fetched inside the transaction because the write to selectedRootPage that follows needs
        // an open write transaction.
        ViewPrefsCache vpc = RealmHelper.getViewPrefsCache(this, realm);
        vpc.selectedRootPage = this.getRootMenuItem().getValue();
        realm.commitTransaction();

        Intent intent = getIntent();

        if (intent != null && intent.hasExtra(MenuNavigationHelper.TRY_SHOW_MOTIVATIONAL_MESSAGE)) {
            boolean tryShowMotivationalMessage = intent.getBooleanExtra(MenuNavigationHelper.TRY_SHOW_MOTIVATIONAL_MESSAGE, false);

            if (tryShowMotivationalMessage) {
                // Each request passes a fresh random UUID string, so no two requests carry the
                // same argument.
                Call<MotivationalMessage> call = ApiManager.getInstance().getLeadersMobileApi()
                        .getLatestMotivationalMessages(UUID.randomUUID().toString());

                // enqueue returns at once. Retrofit on Android delivers the callback on the main
                // thread, which is the thread this activity's Realm was opened on.
                call.enqueue(new Callback<MotivationalMessage>() {
                    @Override
                    public void onResponse(Call<MotivationalMessage> call, Response<MotivationalMessage> response) {
                        // A reply that fails or arrives while the activity is paused is dropped.
                        // The message id is not stored then, so the message can still show on a
                        // later launch.
                        if (response.isSuccessful() && resumed) {
                            MotivationalMessage message = response.body();
                            ViewPrefsCache vpc = RealmHelper.getViewPrefsCache(context, realm);
                            String lastId = vpc.lastMotivationalMessageId;

                            // When no id has been stored yet, lastId is null, equals returns
                            // false, and the message is shown.
                            if (message != null && !message.id.equals(lastId)) {
                                final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                dialog.setContentView(R.layout.motivational_message_view);
                                dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });

                                TextView text = (TextView) dialog.findViewById(R.id.messageText);
                                TextView subtitle = (TextView) dialog.findViewById(R.id.attributionText);

                                // With an attribution, message "Lead" by "X" is shown as “Lead”
                                // with a subtitle of ―X. Without one, the text is shown bare and
                                // the subtitle keeps its layout text.
                                if (message.attribution != null && message.attribution.length() > 0) {
                                    String openQuote = "\u201c";
                                    String closeQuote = "\u201d";
                                    String dash = "\u2015";

                                    text.setText(openQuote + message.message + closeQuote);
                                    subtitle.setText(dash + message.attribution);
                                } else {
                                    text.setText(message.message);
                                }

                                TextView archiveLink = (TextView) dialog.findViewById(R.id.archiveLinkText);
                                archiveLink.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(context, MotivationalMessageArchive.class);
                                        startActivity(intent);
                                    }
                                });

                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparentBlue)));
                                dialog.show();


                                // The id is stored only after the dialog is shown, which stops the
                                // same message from appearing again. If the write throws, the
                                // exception is discarded and the old id remains.
                                try {
                                    ViewPrefsCache writePrefs = RealmHelper.getViewPrefsCache(context, realm);
                                    realm.beginTransaction();
                                    writePrefs.lastMotivationalMessageId = message.id;
                                    realm.commitTransaction();
                                } catch (Exception ex) {

                                }

                            }
                        }
                    }

                    // On network failure nothing is shown and nothing is stored.
                    @Override
                    public void onFailure(Call<MotivationalMessage> call, Throwable t) {
                    }
                });
            }
        }
    }

    /**
     * Default is the main Realm. Subclasses override this to open a different one.
     */
    public String getRealmName() {
        return RealmHelper.MAIN_REALM;
    }

    public abstract MenuNavigationHelper.RootMenuItem getRootMenuItem();

    @Override
    protected void onResume() {
        super.onResume();
        // The layout of every subclass must contain a BaseRootTabsView with id _root_tabs;
        // otherwise the cast or the next call fails.
        baseRootTabsView = (BaseRootTabsView) findViewById(R.id._root_tabs);

        baseRootTabsView.setSelectedItem(this.getRootMenuItem());

        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        // onPause has already cleared resumed by now, so a reply that arrives later never reaches
        // the closed Realm.
        realm.close();
        realm = null;

        super.onDestroy();
    }
}
