/*
 * Robolectric tests of app start-up and root navigation, run against the local Leaders API server
 * that the class setup starts. They cover: the application's onCreate resending an unconfirmed
 * push token; MainActivity routing to the saved root page, with a fallback to messages; the
 * five-button tab bar; the motivational message dialog shown once; the intro pager; and
 * RealmHelper's single rows, private realm and cascade deletes. Each test sets the preference
 * fields it relies on before it builds activities.
 */
package org.ixsadex.airforceleaders;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.realm.Realm;
import io.realm.RealmList;

import org.ixsadex.airforceleaders.model.RealmHelper;
import org.ixsadex.airforceleaders.model.vo.Settings;
import org.ixsadex.airforceleaders.model.vo.ViewPrefsCache;
import org.ixsadex.airforceleaders.model.vo.primitives.RealmString;
import org.ixsadex.airforceleaders.util.MenuNavigationHelper;
import org.ixsadex.airforceleaders.view.ace.AceActivity;
import org.ixsadex.airforceleaders.view.forleaders.ForLeadersActivity;
import org.ixsadex.airforceleaders.view.guides.GuideListActivity;
import org.ixsadex.airforceleaders.view.messages.MessagesActivity;
import org.ixsadex.airforceleaders.view.more.MoreActivity;
import org.ixsadex.airforceleaders.view.more.motivationalmessages.MotivationalMessageArchive;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import timber.log.Timber;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * TABS and ROOTS are parallel. The button at index i opens the activity at index i, and i is
     * also the value that activity saves as selectedRootPage.
     */
    private static final int[] TABS = {R.id._news, R.id._mtf, R.id._healthcare, R.id._education, R.id._more};
    private static final Class<?>[] ROOTS = {MessagesActivity.class, ForLeadersActivity.class,
            AceActivity.class, GuideListActivity.class, MoreActivity.class};

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    private static ViewPrefsCache prefs() {
        // The row is fetched again on each call rather than held, so a test reads it as the
        // screens left it.
        return RealmHelper.getViewPrefsCache(getApplication(), RealmHelper.getRealm(getApplication()));
    }

    private static Settings settings() {
        return RealmHelper.getSettings(getApplication(), RealmHelper.getRealm(getApplication()));
    }

    private static Intent next() {
        // Each call takes one queued started intent off the queue, so a test reads it once per
        // launch.
        return shadowOf(getApplication()).getNextStartedActivity();
    }

    private static Activity more(Boolean flag) {
        Intent i = new Intent(getApplication(), MoreActivity.class);
        // A null flag leaves the extra out entirely, which the no-flag test treats as a separate
        // case from false.
        if (flag != null) i.putExtra(MenuNavigationHelper.TRY_SHOW_MOTIVATIONAL_MESSAGE, flag);
        return Robolectric.buildActivity(MoreActivity.class, i).setup().get();
    }

    /** Gives a pending motivational-message reply time to arrive. */
    private static void settle() {
        // The wait is a fixed 1.5 s rather than a real condition, because the callers assert that
        // nothing appears. The condition only turns true once the time has passed, while await
        // keeps running the looper.
        long end = System.currentTimeMillis() + 1500;
        TestSupport.await(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void startUpSetsUpAndResendsUnconfirmedToken() {
        Settings s = settings();
        // The token is stored locally but marked as never confirmed, so start-up has to send it
        // again.
        s.firebaseToken = "token-unsent";
        s.firebaseTokenSet = false;
        s.notificationUserId = null;
        // Clears the earlier Timber trees and the image loader, so the count and init checks below
        // reflect only this onCreate.
        Timber.uprootAll();
        ImageLoader.getInstance().destroy();
        AFLeadersApplication app = new AFLeadersApplication();
        // Attaches the base context through the hidden attach method, as the framework does before
        // onCreate.
        callInstanceMethod(Application.class, app, "attach", from(Context.class, getApplication().getBaseContext()));
        app.onCreate();
        assertEquals(1, Timber.treeCount());
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(AFLeadersApplication.getAppContext());
        // The resend is asynchronous. await runs the main looper until the reply marks the token
        // set, and the token text must come back unchanged.
        TestSupport.await(() -> settings().firebaseTokenSet);
        assertNotNull(settings().notificationUserId);
        assertEquals("token-unsent", settings().firebaseToken);
    }

    @Test
    public void launchRoutesToSavedRootPageOrMessages() {
        // Page 3 is GuideListActivity, the fourth entry of ROOTS.
        prefs().selectedRootPage = 3;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent routed = next();
        assertEquals(GuideListActivity.class.getName(), routed.getComponent().getClassName());
        assertTrue(routed.getBooleanExtra("tryShowMotivationalMessage", false));
        assertTrue(main.isFinishing());
        List<Intent> sent = shadowOf(getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        // Besides routing, MainActivity broadcasts one launcher shortcut request whose target is
        // LaunchActivity.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        Intent target = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(getApplication().getPackageName(), target.getComponent().getPackageName());
        assertEquals(LaunchActivity.class.getName(), target.getComponent().getClassName());

        // With a leadership message id extra, Messages opens instead of the saved page. The
        // broadcast count stays at 1, so no second shortcut request is sent.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(launch).putExtra("leadershipMessageId", "msg-2"))
                .setup().get();
        assertEquals(MessagesActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(1, shadowOf(getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void savedPagePastTheEndFallsBackToMessages() {
        // 7 is past the five root pages (0 to 4), so routing falls back to MessagesActivity.
        prefs().selectedRootPage = 7;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(MessagesActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void tabBarOpensEachRootScreenWhichSelectsAndSavesItself() {
        Activity more = more(null);
        // Building MoreActivity saves its own index, 4, before any tab is clicked.
        assertEquals(4, prefs().selectedRootPage);
        for (int i = 0; i < 5; i++) {
            more.findViewById(TABS[i]).performClick();
            Intent intent = next();
            assertEquals(ROOTS[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity root = Robolectric.buildActivity((Class<Activity>) ROOTS[i], intent).setup().get();
            assertEquals(i, prefs().selectedRootPage);
            for (int j = 0; j < 5; j++) {
                Button b = root.findViewById(TABS[j]);
                assertEquals(i == j, b.isSelected());
                assertEquals(i != j, b.isEnabled());
            }
        }
    }

    @Test
    public void motivationalMessageShownOnceWithCloseAndArchive() {
        // Clearing the remembered id makes a message due again.
        prefs().lastMotivationalMessageId = null;
        Activity root = more(true);
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Small habits done every day build a strong team.",
                ((TextView) d.findViewById(R.id.messageText)).getText().toString());
        // An empty attribution is shown as empty text rather than hiding anything.
        assertEquals("", ((TextView) d.findViewById(R.id.attributionText)).getText().toString());
        // Showing the dialog stores the shown message's id.
        assertEquals("mm-3", prefs().lastMotivationalMessageId);
        d.findViewById(R.id.archiveLinkText).performClick();
        assertEquals(MotivationalMessageArchive.class.getName(),
                shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        d.findViewById(R.id.closeButton).performClick();
        assertFalse(d.isShowing());

        // With that id stored, a second launch with the flag opens no new dialog, so the latest
        // dialog is still the first one.
        more(true);
        settle();
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void motivationalMessageNotShownWithoutTheFlag() {
        prefs().lastMotivationalMessageId = null;
        // Neither a missing flag nor a false one asks for the message, so no dialog appears and no
        // id is stored.
        more(null);
        more(false);
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(prefs().lastMotivationalMessageId);
    }

    @Test
    public void introPagerHasFourPagesAndDots() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ViewPager pager = launch.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((ViewGroup) launch.findViewById(R.id.dotHolder)).getChildCount());
        // Moving to the last page must bring at least two page fragments into the manager.
        pager.setCurrentItem(3);
        TestSupport.await(() -> launch.getSupportFragmentManager().getFragments().size() >= 2);
    }

    @Test
    public void localStoreRowsRealmsAndCascadeDeletes() {
        Context c = getApplication();
        Realm main = RealmHelper.getRealm(c);
        Settings s = RealmHelper.getSettings(c, main);
        ViewPrefsCache v = RealmHelper.getViewPrefsCache(c, main);
        assertNotNull(s);
        assertNotNull(v);
        // Each later call returns the same object, and only one row of each type exists.
        assertSame(s, RealmHelper.getSettings(c, RealmHelper.getRealm(c)));
        assertSame(v, RealmHelper.getViewPrefsCache(c, RealmHelper.getRealm(c)));
        assertEquals(1, main.where(Settings.class).findAll().size());
        assertEquals(1, main.where(ViewPrefsCache.class).findAll().size());

        int mainStrings = main.where(RealmString.class).findAll().size();
        // The private realm is separate. An object made there leaves the main realm's count
        // unchanged, and deleting the private realm empties it without touching main's Settings.
        RealmString p = RealmHelper.getPrivateRealm(c).createObject(RealmString.class);
        assertTrue(RealmHelper.getPrivateRealm(c).where(RealmString.class).findAll().contains(p));
        assertEquals(mainStrings, main.where(RealmString.class).findAll().size());
        RealmHelper.deletePrivateRealm(c);
        assertEquals(0, RealmHelper.getPrivateRealm(c).where(RealmString.class).findAll().size());
        assertSame(s, RealmHelper.getSettings(c, main));

        // This list is unmanaged but holds two managed strings. Cascade deleting it removes both
        // and leaves one extra string, single, which cascadeDeleteRealmObject then removes. A null
        // argument is accepted without error.
        RealmList<RealmString> list = new RealmList<>();
        list.add(main.createObject(RealmString.class));
        list.add(main.createObject(RealmString.class));
        RealmString single = main.createObject(RealmString.class);
        RealmHelper.cascadeDeleteRealmList(list);
        assertEquals(mainStrings + 1, main.where(RealmString.class).findAll().size());
        RealmHelper.cascadeDeleteRealmObject(single);
        RealmHelper.cascadeDeleteRealmObject(null);
        assertEquals(mainStrings, main.where(RealmString.class).findAll().size());
    }
}
