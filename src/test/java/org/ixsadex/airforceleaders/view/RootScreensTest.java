/*
 * Robolectric tests that drive the app's top-level screens through their real views and check what
 * each click starts, shows or broadcasts: the ACE questionnaire, the guide list with its
 * permission and DownloadManager flow, the PDF and HTML viewers, the More menu and the
 * motivational message archive. A test server is started once for the class, and screens that load
 * remote data are waited on with await before their rows are read. The small static helpers lay
 * out views, read text, click, and drain the main looper. The tests depend on that draining to run
 * posted work and broadcast receivers.
 */
package org.ixsadex.airforceleaders.view;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.model.vo.guides.Guide;
import org.ixsadex.airforceleaders.view.ace.AceActivity;
import org.ixsadex.airforceleaders.view.common.HtmlActivity;
import org.ixsadex.airforceleaders.view.common.PdfActivity;
import org.ixsadex.airforceleaders.view.guides.GuideListActivity;
import org.ixsadex.airforceleaders.view.more.MoreActivity;
import org.ixsadex.airforceleaders.view.more.motivationalmessages.MotivationalMessageArchive;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.ixsadex.airforceleaders.TestSupport.await;
import static org.ixsadex.airforceleaders.TestSupport.download;
import static org.ixsadex.airforceleaders.TestSupport.startServer;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RootScreensTest {

    /**
     * Runs once before any test, so every screen that fetches remote data in this class talks to
     * the same server.
     */
    @BeforeClass
    public static void server() {
        startServer();
    }

    /**
     * Idles the main looper first so pending adapter updates land, then measures and lays out at a
     * fixed 1080 by 1920 size. Without this a ListView has no child rows, and getChildAt returns
     * null.
     */
    private static void layout(View v) {
        shadowOf(Looper.getMainLooper()).idle();
        v.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Passes the index as both position and id, which is only correct for adapters whose ids equal
     * their positions. The list must already be laid out, or the child view is null.
     */
    private static void clickRow(ListView list, int i) {
        list.performItemClick(list.getChildAt(i), i, i);
    }

    /**
     * Reads the question panel's background colour. This fails with a ClassCastException if that
     * background is ever anything other than a plain ColorDrawable.
     */
    private static int band(AceActivity a) {
        return ((ColorDrawable) a.findViewById(R.id.questionsScrollView).getBackground()).getColor();
    }

    private static int color(Activity a, int id) {
        // Passing a null theme resolves the colour exactly as declared in resources, so it can be
        // compared with the panel's drawable colour.
        return a.getResources().getColor(id, null);
    }

    /**
     * Pops the next activity intent recorded by the shadow application. It returns null when
     * nothing was started, which several tests rely on to prove that no screen opened.
     */
    private static Intent next() {
        return shadowOf(getApplication()).getNextStartedActivity();
    }

    /** What DownloadManager broadcasts when a download ends. */
    private static void completed(long id) {
        // Sends the completion broadcast for the given id and then idles the main looper, so the
        // screen's receiver has run by the time the caller asserts.
        getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates an empty file so a download looks finished on disk. It returns false if the file
     * already exists. An IOException becomes an AssertionError, so the test fails rather than
     * passes silently.
     */
    private static boolean writeFile(File f) {
        try {
            return f.createNewFile();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Covers three ACE behaviours: the crisis line, the questionnaire's switch from the card to
     * the questions, and the summary of a full set of answers.
     */
    @Test
    public void aceDialsScreensAndSummarises() {
        AceActivity a = buildActivity(AceActivity.class).setup().get();
        click(a, R.id.crisisLine);
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:18002738255"), dial.getData());

        // From here on, starting an intent that no activity resolves throws. The screen's fallback
        // path is exercised instead: it copies the number to the clipboard and shows a toast.
        shadowOf(getApplication()).checkActivities(true);
        click(a, R.id.crisisLine);
        ClipboardManager cb = a.getSystemService(ClipboardManager.class);
        assertEquals(a.getString(R.string.crisisLineNumberText), cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.couldNotFindAppNumber), ShadowToast.getTextOfLatestToast());

        click(a, R.id.questionnaireButton);
        assertEquals(View.GONE, a.findViewById(R.id.aceCard).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.questionsScrollView).getVisibility());
        assertEquals(a.getString(R.string.aceQuestion1), a.getTitle().toString());
        // Six answers cover all six questions with no skipping, because the second answer is yes.
        // The summary rows must echo them in order.
        int[] answers = { R.id.yesButton, R.id.yesButton, R.id.noButton, R.id.yesButton, R.id.noButton, R.id.yesButton };
        for (int b : answers) {
            click(a, b);
        }
        String yes = a.getString(R.string.yes), no = a.getString(R.string.no);
        assertArrayEquals(new String[] { yes, yes, no, yes, no, yes }, new String[] { text(a, R.id.q1),
                text(a, R.id.q2), text(a, R.id.q3), text(a, R.id.q4), text(a, R.id.q5), text(a, R.id.q6) });
    }

    /**
     * The first half answers yes throughout and checks the background band for each question,
     * which maps to 1–2, 3, then 4–6. The second half shows that answering no to question 2 jumps
     * straight to question 6.
     */
    @Test
    public void aceColourBandsAndSkipRule() {
        AceActivity a = buildActivity(AceActivity.class).setup().get();
        click(a, R.id.questionnaireButton);
        int q12 = color(a, R.color.aceQ1_2), q3 = color(a, R.color.aceQ3), q46 = color(a, R.color.aceQ4_6);
        int[] bands = { q12, q12, q3, q46, q46, q46 };
        for (int i = 0; i < 6; i++) {
            assertEquals("question " + (i + 1), bands[i], band(a));
            click(a, R.id.yesButton);
        }
        // Reaching the summary proves that six yes answers walk through every question.
        assertNotNull(a.findViewById(R.id.q1));

        a = buildActivity(AceActivity.class).setup().get();
        click(a, R.id.questionnaireButton);
        click(a, R.id.yesButton);
        click(a, R.id.noButton);
        assertEquals(a.getString(R.string.aceQuestion6), a.getTitle().toString());
        assertEquals(q46, band(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.exampleText).getVisibility());
        click(a, R.id.yesButton);
        // Questions 3 to 5 were skipped, so their summary rows show the "not applicable" string,
        // not yes or no.
        String na = a.getString(R.string.na);
        assertArrayEquals(new String[] { a.getString(R.string.yes), a.getString(R.string.no), na, na, na,
                a.getString(R.string.yes) }, new String[] { text(a, R.id.q1), text(a, R.id.q2),
                text(a, R.id.q3), text(a, R.id.q4), text(a, R.id.q5), text(a, R.id.q6) });
    }

    /**
     * Follows one guide from a tap without storage permission, through the permission grant and a
     * queued download, to its completion broadcast and the PDF screen.
     */
    @Test
    public void guidesAskPermissionDownloadAndOpenPdf() {
        File pdf = download("Leading_Small_Teams_3.pdf");
        ActivityController<GuideListActivity> c = buildActivity(GuideListActivity.class).setup();
        GuideListActivity a = c.get();
        ListView list = a.findViewById(R.id.listView);
        // The guide list is filled asynchronously from the server, so rows are read only after
        // both guides have arrived.
        await(() -> list.getCount() == 2);
        layout(list);
        assertEquals("Leading Small Teams", text(list.getChildAt(0), R.id.textView));
        assertEquals("Everyday Leadership Handbook", text(list.getChildAt(1), R.id.textView));

        clickRow(list, 0);
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        next(); // the system's permission dialog
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        // No download may be queued while permission is still pending.
        assertEquals(0, shadowOf(dm).getRequestCount());

        // The system permission dialog pauses the screen; the grant arrives before it resumes.
        c.pause();
        shadowOf(getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Request code 1 is passed directly, so it must match the code the screen uses when it
        // asks for permission. With any other code this result would be ignored.
        a.onRequestPermissionsResult(1, new String[] { WRITE_EXTERNAL_STORAGE }, new int[] { PERMISSION_GRANTED });
        c.resume();
        // The count is checked only after resume, so the test holds whether the download is queued
        // in the result callback or on resume.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request r = shadowOf(dm).getRequest(0);
        // The destination must be the exact file that download() reports for this guide, because
        // the later completion step looks for that file.
        assertEquals(Uri.fromFile(pdf), shadowOf(r).getDestination());
        assertTrue(shadowOf(r).getUri().toString().endsWith("/files/leading-small-teams.pdf"));
        layout(list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.progressBar).getVisibility());

        // Another app's download is ignored.
        completed(7);
        assertNull(next());

        // The file must exist and the request must report success before completion, or the screen
        // would not open the guide.
        assertTrue(writeFile(pdf));
        shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        completed(0);
        Intent open = next();
        assertEquals(PdfActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("leading-small-teams.pdf", open.getStringExtra(PdfActivity.SOURCE_NAME));
        assertEquals(pdf.getAbsolutePath(), open.getStringExtra(PdfActivity.SOURCE_PATH));
        layout(list);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.progressBar).getVisibility());
    }

    /**
     * An EPUB already on disk opens in the reader without a download or a new activity. A download
     * that is still running when the screen pauses is forgotten, so its later completion opens
     * nothing.
     */
    @Test
    public void guidesOpenExistingEpubAndForgetDownloadsOnReturn() {
        shadowOf(getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        File epub = download("Everyday_Leadership_Handbook_1.epub");
        assertTrue(writeFile(epub));
        download("Leading_Small_Teams_3.pdf");
        ActivityController<GuideListActivity> c = buildActivity(GuideListActivity.class).setup();
        ListView list = c.get().findViewById(R.id.listView);
        await(() -> list.getCount() == 2);
        layout(list);
        DownloadManager dm = c.get().getSystemService(DownloadManager.class);

        clickRow(list, 1);
        assertNull(next());
        assertEquals(0, shadowOf(dm).getRequestCount());
        // The EPUB reader is launched in-process, so its log line is the only trace that this file
        // was opened.
        assertTrue(ShadowLog.getLogsForTag("FolioReader").stream()
                .anyMatch(l -> l.msg.equals("openBook " + epub.getAbsolutePath())));

        // A download still running when the screen is left does not open its guide later.
        clickRow(list, 0);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // Pausing and resuming reloads the list, which is why the count is awaited again and the
        // progress bar is expected to be gone.
        c.pause().resume();
        await(() -> list.getCount() == 2);
        layout(list);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.progressBar).getVisibility());
        writeFile(download("Leading_Small_Teams_3.pdf"));
        completed(0);
        assertNull(next());
    }

    /**
     * A download whose status is FAILED shows an error toast and is not queued again. A guide with
     * no files shows the same error once permission is granted, without queueing anything.
     */
    @Test
    public void failedGuideDownloadAndGuideWithoutEbookShowAnError() {
        shadowOf(getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        download("Leading_Small_Teams_3.pdf");
        GuideListActivity a = buildActivity(GuideListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listView);
        await(() -> list.getCount() == 2);
        layout(list);
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        clickRow(list, 0);
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        completed(0);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(a.getString(R.string.errorLoadingContent), ShadowToast.getTextOfLatestToast());
        layout(list);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.progressBar).getVisibility());

        // A guide with only an image, opened once storage permission is granted.
        ShadowToast.reset();
        // A guide with an empty file list is injected into the adapter, so the screen finds
        // nothing to open or download.
        Guide guide = new Guide();
        guide.id = "guide-image";
        guide.name = "Image Only";
        guide.files = new ArrayList<>();
        ((GuideListActivity.GuideListAdapter) list.getAdapter()).setGuides(Arrays.asList(guide));
        // Permission is denied before the tap so that the click goes through the permission
        // request, and the error appears only after the grant is delivered.
        shadowOf(getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        layout(list);
        clickRow(list, 0);
        shadowOf(getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1, new String[] { WRITE_EXTERNAL_STORAGE }, new int[] { PERMISSION_GRANTED });
        assertEquals(a.getString(R.string.errorLoadingContent), ShadowToast.getTextOfLatestToast());
        // Still 1, from the failed download above, so the guide without files queued nothing.
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void pdfScreenShowsTheFile() {
        // The file is never created. The test checks only that the path from the intent reaches
        // the PDF view and that the name becomes the title.
        File f = new File(getApplication().getFilesDir(), "guide.pdf");
        Intent i = new Intent(getApplication(), PdfActivity.class)
                .putExtra(PdfActivity.SOURCE_NAME, "Guide").putExtra(PdfActivity.SOURCE_PATH, f.getAbsolutePath());
        PdfActivity a = buildActivity(PdfActivity.class, i).setup().get();
        assertEquals("Guide", a.getTitle().toString());
        assertEquals(f, ((PDFView) a.findViewById(R.id.pdfView)).getFile());
    }

    /**
     * The More list has four rows: the archive, an external web link, and two local HTML pages.
     * Each HTML row passes its asset file name and its own label as the title.
     */
    @Test
    public void moreRowsOpenTheirTargets() {
        MoreActivity a = buildActivity(MoreActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list);
        layout(list);
        assertEquals(4, list.getCount());
        clickRow(list, 0);
        assertEquals(MotivationalMessageArchive.class.getName(), next().getComponent().getClassName());
        clickRow(list, 1);
        Intent web = next();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(a.getString(R.string.wingmanOnlineURL)), web.getData());
        String[] files = { "military_one_source.html", "terms_of_service.html" };
        int[] names = { R.string.militaryOneSource, R.string.termsAndConditions };
        // Index i - 2 maps rows 2 and 3 onto the file and name arrays.
        for (int i = 2; i < 4; i++) {
            assertEquals(a.getString(names[i - 2]), ((TextView) list.getChildAt(i)).getText().toString());
            clickRow(list, i);
            Intent html = next();
            assertEquals(HtmlActivity.class.getName(), html.getComponent().getClassName());
            assertEquals(files[i - 2], html.getStringExtra(HtmlActivity.DETAIL_FILE));
            assertEquals(a.getString(names[i - 2]), html.getStringExtra(HtmlActivity.DETAIL_TITLE));
        }
    }

    /**
     * Always sets the title to "Page". The extra is added only when key is non-null, so html(null,
     * null) builds the screen with neither HTML nor a file.
     */
    private static HtmlActivity html(String key, String value) {
        Intent i = new Intent(getApplication(), HtmlActivity.class).putExtra(HtmlActivity.DETAIL_TITLE, "Page");
        if (key != null) {
            i.putExtra(key, value);
        }
        return buildActivity(HtmlActivity.class, i).setup().get();
    }

    /**
     * Inline HTML is wrapped in a page that links the app stylesheet, with the asset folder as its
     * base URL and JavaScript left off. A file name loads that asset. With neither, the waiting
     * page loads.
     */
    @Test
    public void htmlPageShowsHtmlFileOrWaitingPage() {
        HtmlActivity a = html(HtmlActivity.DETAIL_HTML, "<p>Hi</p>");
        assertEquals("Page", a.getSupportActionBar().getTitle().toString());
        WebView w = a.findViewById(R.id.webView);
        String data = shadowOf(w).getLastLoadDataWithBaseURL().data;
        assertEquals("file:///android_asset/", shadowOf(w).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(data.contains("href=\"css/style2.css\"") && data.contains("<body><p>Hi</p></body>"));
        assertFalse(w.getSettings().getJavaScriptEnabled());

        w = html(HtmlActivity.DETAIL_FILE, "terms_of_service.html").findViewById(R.id.webView);
        assertEquals("file:///android_asset/terms_of_service.html", shadowOf(w).getLastLoadedUrl());
        w = html(null, null).findViewById(R.id.webView);
        assertEquals("file:///android_asset/waiting_for_content.html", shadowOf(w).getLastLoadedUrl());
    }

    /**
     * Checks how messages are formatted: quote marks and a dash-prefixed attribution when one
     * exists, "Unknown" as a fallback, and a blank attribution on reuse. It also checks that
     * pull-to-refresh reloads the list after it has been emptied.
     */
    @Test
    public void archiveListsQuotedMessagesAndRefreshes() {
        MotivationalMessageArchive a = buildActivity(MotivationalMessageArchive.class).setup().get();
        ListView list = a.findViewById(R.id.listView);
        await(() -> list.getCount() == 3);
        layout(list);
        assertEquals("Small habits done every day build a strong team.", text(list.getChildAt(0), R.id.text));
        assertEquals("\u201cTake care of your people and they will take care of the mission.\u201d",
                text(list.getChildAt(1), R.id.text));
        assertEquals("\u2015A flight chief", text(list.getChildAt(1), R.id.text2));
        assertEquals("\u2015Unknown", text(list.getChildAt(2), R.id.text2));
        // A recycled row that showed an attribution shows none for a message without one.
        assertEquals("", text(list.getAdapter().getView(0, list.getChildAt(1), list), R.id.text2));
        assertEquals(View.GONE, a.findViewById(R.id.errorText).getVisibility());

        ((MotivationalMessageArchive.MessageAdapter) list.getAdapter()).setMessages(new ArrayList<>());
        SwipeRefreshLayout srl = a.findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is read from SwipeRefreshLayout's private field, so the refresh
        // runs as if a swipe had happened without simulating touch.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(srl, "mListener").onRefresh();
        assertTrue(srl.isRefreshing());
        // The spinner must stop once the reload finishes, and the list is expected to be back to
        // its three messages.
        await(() -> !srl.isRefreshing());
        assertEquals(3, list.getCount());
    }
}
