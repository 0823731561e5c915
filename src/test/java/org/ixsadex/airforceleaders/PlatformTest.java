/*
 * Robolectric tests of the app's platform layer against the local Leaders API server. They cover
 * the Retrofit API from ApiManager with its key header, caching of marked calls, and cache answers
 * when offline. They also cover the custom views built from attribute sets, the no-scroll grid,
 * CompletableFragment completion, the DroidParts single-fragment and tabbed activities, TagUtil
 * and AppFileUtil. Blocking network calls run on the BG thread and the test waits for each result.
 * The main looper is drained with idle wherever fragment transactions must finish before a check.
 */
package org.ixsadex.airforceleaders;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.droidparts.activity.support.v4.SingleFragmentActivity;
import org.droidparts.activity.support.v7.SingleFragmentAppCompatActivity;
import org.droidparts.activity.support.v7.TabbedAppCompatActivity;
import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.api.ILeadersMobileApi;
import org.ixsadex.airforceleaders.model.vo.AppFile;
import org.ixsadex.airforceleaders.model.vo.library.AppList;
import org.ixsadex.airforceleaders.model.vo.library.LibraryItem;
import org.ixsadex.airforceleaders.util.AppFileUtil;
import org.ixsadex.airforceleaders.util.TagUtil;
import org.ixsadex.airforceleaders.view.common.CompletableFragment;
import org.ixsadex.airforceleaders.view.common.LargeImageTextButton;
import org.ixsadex.airforceleaders.view.common.NoScrollGridLayoutManager;
import org.ixsadex.airforceleaders.view.common.RemovableNote;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import retrofit2.Call;
import retrofit2.Response;

import static org.ixsadex.airforceleaders.util.NetworkUtil.hasNetwork;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    /**
     * A single background thread for blocking execute calls, kept off the test thread, which acts
     * as the main thread.
     */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    private static <T> Response<T> run(Call<T> call) throws Exception {
        // Blocks until the call finishes; a failure comes back wrapped by get.
        return BG.submit(call::execute).get();
    }

    private static ILeadersMobileApi api() {
        return ApiManager.getInstance().getLeadersMobileApi();
    }

    private static String unique() {
        // A fresh value on each call gives a test its own library type, so its cached responses
        // cannot come from another test.
        return "t" + System.nanoTime();
    }

    @Test
    public void apiCallReachesServerWithKey() throws Exception {
        // No screen loads the lists, so no marked call of another test has cached them.
        Response<List<AppList>> r = run(api().getLibraryLists(false, false));
        assertEquals(200, r.code());
        assertEquals("/api/library/lists", r.raw().request().url().encodedPath());
        // The key header is checked on the request that actually went out over the network.
        assertEquals(ApiManager.KEY, r.raw().networkResponse().request().header("API_Key"));
        assertEquals("Leadership Essentials", r.body().get(0).name);
        // Unmarked responses are not cached.
        assertNotNull(run(api().getLibraryLists(false, false)).raw().networkResponse());
    }

    @Test
    public void markedResponsesAreCachedForAMinute() throws Exception {
        String type = unique();
        // Passing true as the second argument makes the call a marked one. The first reply comes
        // from the network only, and the second, made straight after, from the cache only.
        Response<List<LibraryItem>> first = run(api().getLibraryItems(false, true, type));
        assertNotNull(first.raw().networkResponse());
        assertNull(first.raw().cacheResponse());
        Response<List<LibraryItem>> second = run(api().getLibraryItems(false, true, type));
        assertEquals(200, second.code());
        assertNull(second.raw().networkResponse());
        assertNotNull(second.raw().cacheResponse());
    }

    @Test
    public void offlineCallsAreAnsweredFromCache() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Application.CONNECTIVITY_SERVICE);
        assertTrue(hasNetwork());
        // Stored without max-age, so only the offline rewrite (max-stale) can serve it.
        String type = unique();
        // Both online calls still reach the network, so the stored response is never treated as
        // fresh.
        assertNotNull(run(api().getLibraryItems(true, false, type)).raw().networkResponse());
        assertNotNull(run(api().getLibraryItems(true, false, type)).raw().networkResponse());
        // A CONNECTING network still counts as having network. Only DISCONNECTED, or no active
        // network at all, counts as offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(hasNetwork());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(hasNetwork());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(hasNetwork());
        // Offline, the stored response answers with 200 from the cache alone. A type never fetched
        // has nothing stored and gets 504, OkHttp's answer when a request may only use the cache
        // and nothing is cached.
        Response<List<LibraryItem>> offline = run(api().getLibraryItems(true, false, type));
        assertEquals(200, offline.code());
        assertNull(offline.raw().networkResponse());
        assertNotNull(offline.raw().cacheResponse());
        assertEquals(504, run(api().getLibraryItems(true, false, unique())).code());
    }

    @Test
    public void controlsTakeXmlAttributes() {
        Application app = RuntimeEnvironment.getApplication();
        // The attributes set the text, the background colour and the icon; 0xff112233 is the ARGB
        // int of the colour string.
        LargeImageTextButton button = new LargeImageTextButton(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.buttonText, "Call").addAttribute(R.attr.buttonColor, "#ff112233")
                .addAttribute(R.attr.buttonIcon, "@drawable/ic_crisis_line").build());
        TextView text = button.findViewById(R.id.textView);
        assertEquals("Call", text.getText().toString());
        assertEquals(0xff112233, ((ColorDrawable) text.getBackground()).getColor());
        assertEquals(R.drawable.ic_crisis_line,
                shadowOf(((ImageView) button.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        // With no attributes, the button falls back to the transparentLightGrey background and
        // shows no icon.
        LargeImageTextButton plain = new LargeImageTextButton(app, Robolectric.buildAttributeSet().build());
        assertEquals(app.getResources().getColor(R.color.transparentLightGrey),
                ((ColorDrawable) plain.findViewById(R.id.textView).getBackground()).getColor());
        assertNull(((ImageView) plain.findViewById(R.id.imageView)).getDrawable());

        // A note shows only the lines it is given. Setting only noteLine1 hides the second text
        // view, and setting only noteLine2 hides the first.
        RemovableNote note = note(R.attr.noteLine1, "Bring ID");
        TextView line1 = note.findViewById(R.id.textView1);
        assertEquals(View.VISIBLE, line1.getVisibility());
        assertEquals("Bring ID", line1.getText().toString());
        assertEquals(View.GONE, note.findViewById(R.id.textView2).getVisibility());
        RemovableNote other = note(R.attr.noteLine2, "Second");
        assertEquals(View.GONE, other.findViewById(R.id.textView1).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.textView2).getVisibility());
        List<View> removed = new ArrayList<>();
        // The remove listener receives the remove button as the clicked view, once per click.
        note.setOnRemoveClickListener(removed::add);
        note.findViewById(R.id.removeButton).performClick();
        assertEquals(Arrays.asList(note.findViewById(R.id.removeButton)), removed);
    }

    private static RemovableNote note(int attr, String value) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(attr, value).build();
        return new RemovableNote(RuntimeEnvironment.getApplication(), attrs);
    }

    /**
     * Lets the test trigger completion through dispatchComplete.
     */
    public static class Done extends CompletableFragment {
        void finish(Object o) {
            dispatchComplete(o);
        }
    }

    @Test
    public void gridDoesNotScrollAndCompletionReachesListener() {
        Application app = RuntimeEnvironment.getApplication();
        // Vertical scrolling is off for the two-column grid, while the horizontal constructor
        // still allows horizontal scrolling.
        assertFalse(new NoScrollGridLayoutManager(app, 2).canScrollVertically());
        assertTrue(new NoScrollGridLayoutManager(app, 2, RecyclerView.HORIZONTAL, false).canScrollHorizontally());

        Done done = new Done();
        // Completing before a listener is set delivers nothing and is not replayed later, so only
        // "answer" arrives.
        done.finish("ignored");
        List<Object> got = new ArrayList<>();
        done.setCompleteListener(got::add);
        done.finish("answer");
        assertEquals(Arrays.asList("answer"), got);
    }

    public static class Frag extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // Any non-null view will do, so the fragment can count as visible.
            return new TextView(getActivity());
        }
    }

    public static class One extends SingleFragmentActivity<Frag> {
        Frag made;

        @Override
        protected Frag onCreateFragment() {
            // Keeps the fragment it made so the test can compare it with what the fragment manager
            // holds.
            return made = new Frag();
        }
    }

    public static class OneCompat extends SingleFragmentAppCompatActivity<Frag> {
        Frag made;

        @Override
        protected void onCreate(Bundle state) {
            // The AppCompat theme is set before super.onCreate, because AppCompat activities need
            // one before their views are made.
            setTheme(R.style.AppTheme);
            super.onCreate(state);
        }

        @Override
        protected Frag onCreateFragment() {
            return made = new Frag();
        }
    }

    @Test
    public void singleFragmentActivitiesShowTheirFragment() {
        One one = Robolectric.buildActivity(One.class).setup().get();
        OneCompat compat = Robolectric.buildActivity(OneCompat.class).setup().get();
        // Runs the pending fragment transactions so both managers hold their fragment.
        idle();
        assertEquals(Arrays.asList(one.made), one.getSupportFragmentManager().getFragments());
        assertEquals(Arrays.asList(compat.made), compat.getSupportFragmentManager().getFragments());
        assertTrue(one.made.isVisible() && compat.made.isVisible());
    }

    public static class Tabs extends TabbedAppCompatActivity {
        Fragment a, b, c;

        @Override
        protected void onCreate(Bundle state) {
            setTheme(R.style.AppTheme);
            super.onCreate(state);
            // The fragments are added only on first creation. After recreation the manager
            // restores them, and they are found again by tag so the tabs refer to the restored
            // instances.
            if (state == null) {
                a = new Frag();
                b = new Frag();
                c = new Frag();
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, a, "a")
                        .add(android.R.id.content, b, "b").add(android.R.id.content, c, "c").commit();
            } else {
                a = getSupportFragmentManager().findFragmentByTag("a");
                b = getSupportFragmentManager().findFragmentByTag("b");
                c = getSupportFragmentManager().findFragmentByTag("c");
            }
            // Tab A owns a and b, and tab B owns c.
            addTab(getSupportActionBar().newTab().setText("A"), a, b);
            addTab(getSupportActionBar().newTab().setText("B"), c);
        }

        void tab(int position) {
            setCurrentTab(position);
            // Idling lets the show and hide transactions of the tab change run before anything is
            // checked.
            idle();
        }

        void assertShown(boolean a, boolean b, boolean c) {
            idle();
            assertEquals(Arrays.asList(a, b, c),
                    Arrays.asList(this.a.isVisible(), this.b.isVisible(), this.c.isVisible()));
        }
    }

    @Test
    public void tabsShowOnlyTheirFragmentsAndSurviveRecreation() {
        ActivityController<Tabs> controller = Robolectric.buildActivity(Tabs.class).setup();
        Tabs tabs = controller.get();
        tabs.assertShown(true, true, false);
        tabs.tab(1);
        tabs.assertShown(false, false, true);
        tabs.tab(0);
        // Hiding b inside the selected tab keeps it hidden after the tab is left and selected
        // again.
        tabs.setFragmentVisible(false, tabs.b);
        tabs.assertShown(true, false, false);
        tabs.tab(1);
        tabs.tab(0);
        tabs.assertShown(true, false, false);
        // Made visible again; one of another tab stays hidden until its tab is selected.
        tabs.setFragmentVisible(true, tabs.b, tabs.c);
        tabs.assertShown(true, true, false);

        tabs.tab(1);
        // recreate builds a new instance from saved state. The selected tab, 1, is restored, so
        // only c is shown.
        Tabs again = controller.recreate().get();
        assertNotSame(tabs, again);
        assertEquals(1, again.getCurrentTab());
        again.assertShown(false, false, true);
    }

    @Test
    public void shortTagCutsPackageParts() {
        // Each package segment is cut to its first two letters and the class name is kept whole; a
        // name without dots is returned as it is.
        assertEquals("or.ix.ai.mo.RealmHelper", TagUtil.getShortTag("org.ixsadex.airforceleaders.model.RealmHelper"));
        assertEquals("RealmHelper", TagUtil.getShortTag("RealmHelper"));
    }

    private static AppFile file(String type, String url) {
        AppFile f = new AppFile();
        f.fileType = type;
        f.url = url;
        return f;
    }

    @Test
    public void appFileUtilChoosesFiles() {
        AppFile doc = file(AppFile.FILETYPE_DOCUMENT, "d");
        AppFile img1 = file(AppFile.FILETYPE_IMAGE, "i1");
        AppFile img2 = file(AppFile.FILETYPE_IMAGE, "i2");
        AppFile thumb = file(AppFile.FILETYPE_THUMBNAIL, "t");
        AppFile book = file(AppFile.FILETYPE_EBOOK, "e");
        // Thumbnail lookup prefers a thumbnail file; otherwise, with true, it falls back to the
        // first image. With false or no image it gives an empty string, and for a null list it
        // gives null.
        assertEquals("t", AppFileUtil.getThumbnailUrlFromAppFileList(Arrays.asList(img1, thumb), true));
        assertEquals("i1", AppFileUtil.getThumbnailUrlFromAppFileList(Arrays.asList(doc, img1, img2), true));
        assertEquals("", AppFileUtil.getThumbnailUrlFromAppFileList(Arrays.asList(doc, img1), false));
        assertEquals("", AppFileUtil.getThumbnailUrlFromAppFileList(Arrays.asList(doc), true));
        assertNull(AppFileUtil.getThumbnailUrlFromAppFileList(null, true));

        // Image lookup gives the first image's url, or null if there is none. Ebook lookup gives
        // back the ebook AppFile object itself.
        assertEquals("i1", AppFileUtil.getImageUrlFromAppFileList(Arrays.asList(doc, img1, img2)));
        assertNull(AppFileUtil.getImageUrlFromAppFileList(Arrays.asList(doc, book)));
        assertNull(AppFileUtil.getImageUrlFromAppFileList(null));
        assertSame(book, AppFileUtil.getEbookFromAppFileList(Arrays.asList(img1, book)));
        assertNull(AppFileUtil.getEbookFromAppFileList(Arrays.asList(doc, img1)));
        assertNull(AppFileUtil.getEbookFromAppFileList(null));
    }

    private static void idle() {
        // Runs every task queued on the main looper now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
