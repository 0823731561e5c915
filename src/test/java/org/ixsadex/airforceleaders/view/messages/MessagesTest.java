package org.ixsadex.airforceleaders.view.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.realm.Realm;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;

import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.TestSupport;
import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.model.RealmHelper;
import org.ixsadex.airforceleaders.model.vo.Settings;
import org.ixsadex.airforceleaders.notifications.AFFirebaseInstanceIdService;
import org.ixsadex.airforceleaders.notifications.AFFirebaseMessagingService;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.ixsadex.airforceleaders.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @BeforeClass
    public static void server() {
        // Runs once before any test in this class, so every test talks to the same server and the
        // same data.
        TestSupport.startServer();
    }

    /** Lets a registration the app resent at start-up (unconfirmed token) finish first. */
    @Before
    public void settle() {
        // A stored token that is not yet confirmed means a registration is still running. Waiting
        // until it is confirmed, or until there is no token at all (empty counts like null), keeps
        // it from overwriting a user id the next test seeds.
        await(() -> {
            String t = settings().firebaseToken;
            return settings().firebaseTokenSet || t == null || t.isEmpty();
        });
    }

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private static Settings settings() {
        // Read again on every call, so an await lambda sees values written by background work
        // rather than a snapshot.
        return RealmHelper.getSettings(ctx(), RealmHelper.getRealm(ctx()));
    }

    /**
     * Both fields are written in one transaction. Passing tokenSet true makes settle's condition
     * hold at once, and a null userId lets register wait for a freshly issued id.
     */
    private static void setUser(String userId, boolean tokenSet) {
        Realm realm = RealmHelper.getRealm(ctx());
        realm.executeTransaction(r -> {
            Settings s = RealmHelper.getSettings(ctx(), r);
            s.notificationUserId = userId;
            s.firebaseTokenSet = tokenSet;
        });
    }

    /** Registers through the app and returns the user id the server issued. */
    private static String register() {
        // Clearing the id first makes the await below wait for the server's answer instead of
        // returning an id left by an earlier test.
        setUser(null, true);
        AFFirebaseInstanceIdService.sendRegistrationToServer(ctx(), "tok", null, true);
        await(() -> settings().notificationUserId != null);
        return settings().notificationUserId;
    }

    /** The user's topics as the server answers them, e.g. ["leadershipmessage"], or null. */
    private static String topics(String userId) throws Exception {
        // Sends the same API_Key header the app uses, so the server answers as it would to the
        // app; unsubscribed users come back as "[]".
        Request req = new Request.Builder().header("API_Key", ApiManager.KEY)
                .url(ApiManager.LEADERS_API_URL + "notifications/subscriptions/" + userId).build();
        // try-with-resources closes the response, and with it the body, once it is read.
        try (okhttp3.Response r = new OkHttpClient().newCall(req).execute()) {
            return r.isSuccessful() ? r.body().string() : null;
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * ListView and ViewPager only create their child views while being laid out, so getChildAt
     * returns nothing until this measure and layout pass runs at a fixed 1080 by 1920 size.
     */
    private static void layout(View v) {
        v.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    @Test
    public void messagesScreenShowsLatestAndPastMessages() {
        // setup() takes the activity through create, start and resume, so its first load has
        // already been started.
        Activity a = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        layout(a.getWindow().getDecorView());
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        assertEquals("Latest", tabs.getTabAt(0).getText());
        assertEquals("Past Messages", tabs.getTabAt(1).getText());
        await(() -> "Owning the Mission".equals(text(a, R.id.titleText)));

        ListView list = a.findViewById(R.id.list);
        // Laying out before the count reaches 3 would leave rows missing, so the layout call comes
        // only after the wait.
        await(() -> list.getAdapter().getCount() == 3);
        layout(list);
        assertEquals("Trust Is Built in Small Moments",
                ((TextView) list.getChildAt(1).findViewById(R.id.text)).getText().toString());
        // Clicking row 1 must start PastMessageActivity with that row's id, "msg-2", the middle of
        // the three messages.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PastMessageActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("msg-2", i.getStringExtra(PastMessageActivity.MESSAGE_ID));

        // The settings menu item opens MessageSettingsActivity rather than acting in place.
        shadowOf(a).clickMenuItem(R.id.settings);
        assertEquals(MessageSettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the controller, not the activity, so a test can drive further lifecycle steps on the
     * same screen.
     */
    private static ActivityController<PastMessageActivity> pastScreen(String id) {
        Intent i = new Intent(ctx(), PastMessageActivity.class).putExtra(PastMessageActivity.MESSAGE_ID, id);
        return Robolectric.buildActivity(PastMessageActivity.class, i).setup();
    }

    private static Activity past(String id) {
        return pastScreen(id).get();
    }

    private static Menu menu(Activity a) {
        // The menu is read from the toolbar with id action_bar, where the back and next items
        // live.
        return ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
    }

    @Test
    public void pastMessageShowsTitleDateAndBodyAlsoAfterTheScreenComesBack() {
        ActivityController<PastMessageActivity> c = pastScreen("msg-2");
        Activity a = c.get();
        await(() -> "Trust Is Built in Small Moments".equals(text(a, R.id.titleText)));
        assertEquals("Published February 12, 2024", text(a, R.id.datePublishedText));
        // The body is not held in a TextView, so it is read from the last data the WebView was
        // given through loadDataWithBaseURL.
        String body = shadowOf((WebView) a.findViewById(R.id.bodyWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(body, body.startsWith("<p>Trust grows each time you do what you said you would do.</p><br><ul>"));
        assertEquals(View.GONE, a.findViewById(R.id.statusText).getVisibility());

        // Next is enabled only after loading ends. Waiting for it before the pause, stop, restart
        // and resume cycle proves that navigation still works when the screen comes back.
        await(() -> menu(a).findItem(R.id.next).isEnabled());
        c.pause().stop().restart().resume();
        shadowOf(a).clickMenuItem(R.id.next);
        await(() -> "Start the Year by Listening".equals(text(a, R.id.titleText)));
    }

    @Test
    public void emptyMessageReplyShowsStatusTextAndDisablesBackAndNext() throws Exception {
        // Inside the lambda the server answers the literal JSON null instead of a message, so the
        // screen gets a reply with nothing in it.
        TestSupport.withApiAnswer(new MockResponse().setBody("null"), () -> {
            Activity a = past("msg-2");
            await(() -> a.findViewById(R.id.statusText).getVisibility() == View.VISIBLE);
            // A disabled state cannot be awaited, since it may already hold before loading ends.
            // The test instead lets 500 ms pass so any late enabling would have happened before
            // the assertion.
            long end = System.currentTimeMillis() + 500;
            await(() -> System.currentTimeMillis() > end);
            assertFalse(menu(a).findItem(R.id.back).isEnabled() || menu(a).findItem(R.id.next).isEnabled());
        });
    }

    /** The image each pager page loads, e.g. "message-1"; the loader is paused, so none finishes. */
    private static List<String> pages(Activity a) {
        ViewPager pager = a.findViewById(R.id.imagePager);
        layout(pager);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            String uri = ImageLoader.getInstance().getLoadingUriForView((ImageView) pager.getChildAt(i).findViewById(R.id.imageView));
            // Keeps the text between the last slash and ".png", so ".../message-1b.png" becomes
            // "message-1b".
            names.add(uri.substring(uri.lastIndexOf('/') + 1, uri.indexOf(".png")));
        }
        return names;
    }

    @Test
    public void pastMessageBackAndNextStopAtTheEndsWithEachMessagesImages() {
        // The loader is a shared singleton. It is resumed in finally so that later tests still
        // load images even if an assertion here fails.
        ImageLoader.getInstance().pause();
        try {
            Activity a = past("msg-2");
            Menu menu = menu(a);
            await(() -> menu.findItem(R.id.back).isEnabled() && menu.findItem(R.id.next).isEnabled());
            // The middle message, msg-2, has exactly one image.
            assertEquals(Arrays.asList("message-2"), pages(a));
            String[] titles = {"Owning the Mission", "Trust Is Built in Small Moments", "Start the Year by Listening"};
            // next twice from the middle: the second is clamped on the last message
            for (int n = 0; n < 2; n++) {
                shadowOf(a).clickMenuItem(R.id.next);
                await(() -> titles[2].equals(text(a, R.id.titleText)));
                assertTrue(menu.findItem(R.id.back).isEnabled());
                assertFalse(menu.findItem(R.id.next).isEnabled());
                assertEquals(Arrays.asList("message-1", "message-1b"), pages(a));
            }
            shadowOf(a).clickMenuItem(R.id.back);
            await(() -> titles[1].equals(text(a, R.id.titleText)));
            assertTrue(menu.findItem(R.id.back).isEnabled() && menu.findItem(R.id.next).isEnabled());
            assertEquals(Arrays.asList("message-2"), pages(a));
            for (int n = 0; n < 2; n++) {
                shadowOf(a).clickMenuItem(R.id.back);
                await(() -> titles[0].equals(text(a, R.id.titleText)));
                assertFalse(menu.findItem(R.id.back).isEnabled());
                assertTrue(menu.findItem(R.id.next).isEnabled());
                // The first message has no images, so the pager shows no pages; the second back
                // press is clamped and stays on it.
                assertEquals(Arrays.asList(), pages(a));
            }
        } finally {
            ImageLoader.getInstance().resume();
        }
    }

    @Test
    public void unknownPastMessageShowsStatusText() {
        // An id the server does not know leaves the title empty and shows the status text instead.
        Activity a = past("msg-none");
        await(() -> a.findViewById(R.id.statusText).getVisibility() == View.VISIBLE);
        assertEquals("", text(a, R.id.titleText));
    }

    private static Activity settingsScreen() {
        return Robolectric.buildActivity(MessageSettingsActivity.class).setup().get();
    }

    @Test
    public void notificationSwitchShowsAndSetsSubscription() throws Exception {
        // Registering first gives the settings screen a user the server knows; a new registration
        // comes back subscribed, so the switch starts checked.
        String user = register();
        Activity a = settingsScreen();
        Switch sw = a.findViewById(R.id.getNotificationsSwitch);
        // The switch stays disabled until the subscription is loaded, and again while each change
        // is sent, so waiting for it to be enabled marks the end of each request.
        await(sw::isEnabled);
        assertTrue(sw.isChecked());

        sw.performClick();
        await(sw::isEnabled);
        assertFalse(sw.isChecked());
        // Turning the switch off must empty the user's topics on the server, not only change the
        // screen.
        assertEquals("[]", topics(user));

        sw.performClick();
        await(sw::isEnabled);
        assertTrue(sw.isChecked());
        assertEquals("[\"leadershipmessage\"]", topics(user));
        // No dialog may appear on the successful path; the disabled-user test expects one only for
        // a rejected id.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void switchStaysDisabledWithoutAValidUser() {
        // null stands for no registration at all, and "never-issued" for an id the server refuses;
        // both must leave the switch disabled.
        for (String user : new String[] {null, "never-issued"}) {
            setUser(user, true);
            Activity a = settingsScreen();
            long end = System.currentTimeMillis() + 500;
            await(() -> System.currentTimeMillis() > end);
            assertFalse(((Switch) a.findViewById(R.id.getNotificationsSwitch)).isEnabled());
            // The server refuses an unknown user, so the screen asks to pull down to refresh.
            assertEquals(user != null, ShadowDialog.getLatestDialog() != null);
        }
    }

    @Test
    public void tokenRefreshRegistersAndKeepsTheIssuedUser() throws Exception {
        // A null id makes the refresh register as a new user.
        setUser(null, true);
        AFFirebaseInstanceIdService service = Robolectric.buildService(AFFirebaseInstanceIdService.class).create().get();
        service.onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is stored before the server answers, so firebaseTokenSet reads false until the
        // registration is confirmed.
        assertEquals(token, settings().firebaseToken);
        assertFalse(settings().firebaseTokenSet);
        await(() -> settings().firebaseTokenSet);
        String user = settings().notificationUserId;
        assertEquals("[\"leadershipmessage\"]", topics(user));

        // a second refresh sends the stored id, which the server keeps
        service.onTokenRefresh();
        assertFalse(settings().firebaseTokenSet);
        await(() -> settings().firebaseTokenSet);
        assertEquals(user, settings().notificationUserId);
        assertEquals(token, settings().firebaseToken);
    }

    @Test
    public void rejectedUserIdIsReplacedByOneRetry() throws Exception {
        // Seeds an id the server never issued, so the registration the refresh sends is refused
        // and a retry must obtain a new one.
        setUser("never-issued", true);
        Robolectric.buildService(AFFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        await(() -> settings().firebaseTokenSet);
        String user = settings().notificationUserId;
        assertNotEquals("never-issued", user);
        assertNotNull(topics(user));
        // no further registration replaces the one the retry stored
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(user, settings().notificationUserId);
    }

    @Test
    public void messagingEventReachesTheService() {
        // The action matches the one the base FirebaseMessagingService accepts, which turns the
        // extras into the message's data map. The expected line is the one the base handling logs
        // under the tag FirebaseMessaging.
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "Hello");
        Robolectric.buildService(AFFirebaseMessagingService.class, i).create().startCommand(0, 1).destroy();
        assertEquals("onMessageReceived {title=Hello}", ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg);
    }
}
