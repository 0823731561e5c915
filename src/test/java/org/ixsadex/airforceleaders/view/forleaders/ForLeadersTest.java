/*
 * Robolectric tests for the For Leaders area. They cover the tab screen with its library type and
 * protocol category grids, library lists and item details with back and next stepping, the
 * published-info text on a library item, and protocol lists that download a tapped document before
 * opening it. Every test starts from an activity built with intent extras and waits with await for
 * server data before reading views. The protocol tests follow the storage permission grant, the
 * queued DownloadManager request, and the completion broadcast that opens the file or reports
 * failure.
 */
package org.ixsadex.airforceleaders.view.forleaders;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.TestSupport;
import org.ixsadex.airforceleaders.model.vo.library.LibraryItem;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.ixsadex.airforceleaders.TestSupport.await;
import static org.ixsadex.airforceleaders.TestSupport.download;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForLeadersTest {

    /**
     * A new instance is made for each test, so every test reads the same application object, and
     * shadow state such as permissions is set per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns the view of the first attached fragment of the given class. It returns null while
     * that fragment or its view does not exist yet, and tests await that null before using the
     * result.
     */
    private static View fragmentView(ForLeadersActivity a, Class<?> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) return f.getView();
        }
        return null;
    }

    @Test
    public void forLeadersShowsLibraryTypesAndSortedProtocolCategories() {
        ForLeadersActivity a = buildActivity(ForLeadersActivity.class).setup().get();
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        await(() -> fragmentView(a, ProtocolCategoriesListView.class) != null);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Digital Library", tabs.getTabAt(0).getText().toString());
        assertEquals("Protocols", tabs.getTabAt(1).getText().toString());

        // Five library types are expected. Clicking the one at index 1 must open the library list
        // for the type string "film".
        GridView types = fragmentView(a, LibraryTypeListView.class).findViewById(R.id.gridView);
        assertEquals(5, types.getAdapter().getCount());
        types.getAdapter().getView(1, null, types).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LibraryListActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("film", i.getStringExtra(LibraryListActivity.LIBRARY_LIST_TYPE));

        GridView cats = fragmentView(a, ProtocolCategoriesListView.class).findViewById(R.id.gridView);
        // Categories come from the server, so both are awaited. The first must be "Safety and
        // Readiness" and the second "People and Teams".
        await(() -> cats.getAdapter().getCount() == 2);
        View first = cats.getAdapter().getView(0, null, cats);
        assertEquals("Safety and Readiness", text(first, R.id.nameText));
        assertEquals("People and Teams", text(cats.getAdapter().getView(1, null, cats), R.id.nameText));
        // The image loader records the URI requested for the category's image view, which proves
        // the icon path was taken from the category data.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) first.findViewById(R.id.imageView))
                .contains("files/category-safety.png"));
        cats.performItemClick(first, 0, 0);
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(ProtocolListActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("cat-safety", i.getStringExtra(ProtocolListActivity.PROTOCOL_CATEGORY_ID));
        assertEquals("Safety and Readiness", i.getStringExtra(ProtocolListActivity.TITLE));
    }

    /**
     * Waits for at least one item, then measures and lays out at 1080 by 1920 so the RecyclerView
     * binds its rows. Before this, getChildAt and findViewHolderForAdapterPosition return null.
     */
    private RecyclerView libraryList(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        await(() -> rv.getAdapter().getItemCount() > 0);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private Activity library(String type) {
        return buildActivity(LibraryListActivity.class, new Intent(app, LibraryListActivity.class)
                .putExtra(LibraryListActivity.LIBRARY_LIST_TYPE, type)).setup().get();
    }

    @Test
    public void libraryListShowsItemsOfTypeAndOpensOne() {
        Activity a = library("film");
        RecyclerView rv = libraryList(a);
        assertEquals("Films", a.getTitle().toString());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Building Strong Teams", text(rv.getChildAt(0), R.id.titleText));
        View item = rv.getChildAt(1);
        assertEquals("Night Shift", text(item, R.id.titleText));
        assertEquals("Published in 2020 By Example Pictures", text(item, R.id.publishedText));
        item.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LibraryItemDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("item-film-1", i.getStringExtra(LibraryItemDetailActivity.LIBRARY_ITEM_ID));
    }

    /**
     * Rows whose span size is 2 fill the whole two-column grid and are headers, so they get a "#"
     * prefix. An item that belongs to several lists appears under each header.
     */
    @Test
    public void libraryListGroupsItemUnderEachOfItsListsWithFullWidthHeaders() {
        RecyclerView rv = libraryList(library("book"));
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) rv.getLayoutManager()).getSpanSizeLookup();
        List<String> rows = new ArrayList<>();
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            String t = text(rv.findViewHolderForAdapterPosition(p).itemView, R.id.titleText);
            rows.add(spans.getSpanSize(p) == 2 ? "#" + t : t);
        }
        // Three headers and three item rows: "Leading From the Middle" is listed twice and "The
        // Listening Supervisor" once. Every position must be bound, or the view holder lookup
        // would be null.
        assertEquals(6, rows.size());
        for (String header : Arrays.asList("#Leadership Essentials", "#Building Strong Teams")) {
            assertEquals("Leading From the Middle", rows.get(rows.indexOf(header) + 1));
        }
        assertEquals("The Listening Supervisor", rows.get(rows.indexOf("#For New Supervisors") + 1));
    }

    /**
     * A date like "2019-04-02 00:00:00" parses, and its year becomes "Published in 2019 ". The
     * "T"-separated form does not parse and drops the year. A null author drops "By Ann", which
     * leaves "" or a trailing space.
     */
    @Test
    public void publishedInfoWithAndWithoutParsableDate() {
        LibraryItem li = new LibraryItem();
        li.author = "Ann";
        li.publishedDate = "2019-04-02 00:00:00";
        assertEquals("Published in 2019 By Ann", li.getPublishedInfo(app));
        li.publishedDate = "2019-04-02T00:00:00";
        assertEquals("By Ann", li.getPublishedInfo(app));
        li.author = null;
        assertEquals("", li.getPublishedInfo(app));
        li.publishedDate = "2019-04-02 00:00:00";
        assertEquals("Published in 2019 ", li.getPublishedInfo(app));
    }

    private ActivityController<LibraryItemDetailActivity> itemScreen(String id) {
        return buildActivity(LibraryItemDetailActivity.class, new Intent(app, LibraryItemDetailActivity.class)
                .putExtra(LibraryItemDetailActivity.LIBRARY_ITEM_ID, id)).setup();
    }

    private LibraryItemDetailActivity item(String id) {
        return itemScreen(id).get();
    }

    /**
     * Waits until the visible title matches and the back and next controls are enabled exactly as
     * given. Items load asynchronously, so checking these once would be racy.
     */
    private static void awaitItem(Activity a, String title, boolean back, boolean next) {
        await(() -> title.equals(text(a.getWindow().getDecorView(), R.id.titleText))
                && a.findViewById(R.id.back).isEnabled() == back && a.findViewById(R.id.next).isEnabled() == next);
    }

    @Test
    public void libraryItemShowsDetailsOpensLinkAndStepsThroughType() {
        LibraryItemDetailActivity a = item("item-book-1");
        awaitItem(a, "Leading From the Middle", false, true);
        View v = a.getWindow().getDecorView();
        assertEquals("Practical habits for mid-level leaders", text(v, R.id.subtitleText));
        // The author line is a Spanned in which only the name is bold. The span bounds are
        // compared with the name, not just the plain text.
        Spanned by = (Spanned) ((TextView) a.findViewById(R.id.authorText)).getText();
        assertEquals("By Jordan Example", by.toString());
        StyleSpan bold = by.getSpans(0, by.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("Jordan Example", by.subSequence(by.getSpanStart(bold), by.getSpanEnd(bold)).toString());
        assertTrue(shadowOf((WebView) a.findViewById(R.id.bodyWebView)).getLastLoadDataWithBaseURL().data
                .contains("leading when you answer to someone"));
        TextView link = a.findViewById(R.id.linkText);
        assertEquals("View at example.org", link.getText().toString());
        link.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/library/leading-from-the-middle", i.getDataString());

        // "item-book-1" is first of its type and "item-book-2" is last: next moves forward, back
        // is enabled, and next becomes disabled.
        shadowOf(a).clickMenuItem(R.id.next);
        awaitItem(a, "The Listening Supervisor", true, false);
    }

    /**
     * This test has no assertions. It passes if a server reply that arrives after the screen is
     * destroyed is handled without throwing.
     */
    @Test
    public void libraryItemLeftWhileLoadingRendersNothing() throws Exception {
        ActivityController<LibraryItemDetailActivity> c = itemScreen("item-book-1");
        awaitItem(c.get(), "Leading From the Middle", false, true);
        String items = "[{\"id\":\"item-book-1\",\"type\":\"book\",\"title\":\"T\",\"author\":\"A\",\"files\":[]}]";
        // The screen comes back, reloads its item from a slow server and is left before the reply.
        TestSupport.withApiAnswer(new MockResponse().setBody(items).setBodyDelay(300, TimeUnit.MILLISECONDS), () -> {
            c.pause().resume().pause().stop().destroy();
            long end = System.currentTimeMillis() + 1000;
            await(() -> System.currentTimeMillis() > end);
        });
    }

    /**
     * Next on the last item and back on the first item leave the shown item and button states
     * unchanged.
     */
    @Test
    public void libraryItemBackAndNextClampAtTheEnds() {
        LibraryItemDetailActivity a = item("item-book-2");
        awaitItem(a, "The Listening Supervisor", true, false);
        shadowOf(a).clickMenuItem(R.id.next);
        awaitItem(a, "The Listening Supervisor", true, false);
        shadowOf(a).clickMenuItem(R.id.back);
        awaitItem(a, "Leading From the Middle", false, true);
        shadowOf(a).clickMenuItem(R.id.back);
        awaitItem(a, "Leading From the Middle", false, true);
        shadowOf(a).clickMenuItem(R.id.next);
        awaitItem(a, "The Listening Supervisor", true, false);
    }

    /**
     * Opens a category's protocol list, waits for the expected number of entries, and has the
     * shadow list build its child rows so that getChildAt works.
     */
    private ListView protocols(String category, int count) {
        Activity a = buildActivity(ProtocolListActivity.class, new Intent(app, ProtocolListActivity.class)
                .putExtra(ProtocolListActivity.PROTOCOL_CATEGORY_ID, category)).setup().get();
        ListView lv = a.findViewById(R.id.listView);
        await(() -> lv.getAdapter().getCount() == count);
        shadowOf(lv).populateItems();
        return lv;
    }

    private static void tap(ListView lv, int pos) {
        lv.performItemClick(lv.getChildAt(pos), pos, pos);
    }

    /**
     * Tapping a protocol without its file queues a download to the file download() gives and marks
     * the row "(downloading)". A successful completion opens the file as a PDF view intent and
     * clears the mark.
     */
    @Test
    public void protocolListDownloadsTappedDocumentAndOpensIt() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        File f = download("Daily_Safety_Brief_4.pdf");
        ListView lv = protocols("cat-safety", 3);
        assertEquals("Daily Safety Brief", text(lv.getChildAt(0), R.id.textView));
        assertEquals("Incident Reporting", text(lv.getChildAt(1), R.id.textView));
        assertEquals("Severe Weather Checklist", text(lv.getChildAt(2), R.id.textView));

        tap(lv, 0);
        shadowOf(lv).populateItems();
        assertEquals("Daily Safety Brief (downloading)", text(lv.getChildAt(0), R.id.textView));
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
        // Robolectric numbers requests from 0, so the last request's id is the count minus one.
        long id = dm.getRequestCount() - 1;
        assertEquals(f.getPath(), shadowOf(dm.getRequest(id)).getDestination().getPath());

        f.createNewFile();
        shadowOf(dm.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The completion is handled off the calling thread, so the test waits for the view intent
        // instead of reading it immediately.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(f.getPath(), i.getData().getPath());
        assertEquals("application/pdf", i.getType());
        shadowOf(lv).populateItems();
        assertEquals("Daily Safety Brief", text(lv.getChildAt(0), R.id.textView));
    }

    /**
     * Without storage permission a tap only requests it, and nothing is marked as downloading.
     * After the grant result is delivered with the recorded request code, the download starts.
     */
    @Test
    public void protocolTapWithoutPermissionAsksForItThenDownloadsOnGrant() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        download("Welcoming_a_New_Member_2.pdf");
        ListView lv = protocols("cat-people", 2);
        ProtocolListActivity a = (ProtocolListActivity) lv.getContext();
        tap(lv, 0);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertFalse(text(lv.getChildAt(0), R.id.textView).contains("downloading"));

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{0});
        shadowOf(lv).populateItems();
        assertEquals("Welcoming a New Member (downloading)", text(lv.getChildAt(0), R.id.textView));

        // A failed download is reported and not queued again.
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
        shadowOf(dm.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        // Id 0L is the only request queued in this test.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.errorLoadingContent), ShadowToast.getTextOfLatestToast());
        assertEquals(1, dm.getRequestCount());
        shadowOf(lv).populateItems();
        assertEquals("Welcoming a New Member", text(lv.getChildAt(0), R.id.textView));
    }

    /**
     * When the protocol file already exists it opens without a download. Once intents must resolve
     * to a real activity, the same tap shows a toast instead, and no activity is recorded.
     */
    @Test
    public void existingProtocolFileOpensDirectlyOrToastsWithoutViewer() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        download("Incident_Reporting_2.pdf").createNewFile();
        ListView lv = protocols("cat-safety", 3);
        tap(lv, 1);
        assertTrue(shadowOf(app).getNextStartedActivity().getData().getPath().endsWith("/Incident_Reporting_2.pdf"));
        shadowOf(app).checkActivities(true);
        tap(lv, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.noAppForThisTypeOfFile), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE)).getRequestCount());
    }
}
