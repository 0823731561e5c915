/*
 * Lists guides fetched from the API and opens a tapped guide's ebook, as a PDF in PdfActivity or
 * an epub in FolioReader. A tap runs showGuide, which first needs write access to external
 * storage; without it the guide is parked in pendingGuide until onRequestPermissionsResult calls
 * showGuide again. With access, a file already in the public Downloads folder opens at once;
 * otherwise DownloadManager fetches it, and downloadReceiver opens it when the matching download
 * completes. guideDownloadIds links queued download ids to guide ids and drives each row's
 * progress bar. onResume clears that map unless skipClearDownloadsOnResume was just set after a
 * permission grant.
 */
package org.ixsadex.airforceleaders.view.guides;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.folioreader.util.FolioReader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ixsadex.airforceleaders.BaseRootActivity;
import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.model.vo.AppFile;
import org.ixsadex.airforceleaders.model.vo.guides.Guide;
import org.ixsadex.airforceleaders.util.AppFileUtil;
import org.ixsadex.airforceleaders.util.MenuNavigationHelper;
import org.ixsadex.airforceleaders.view.common.PdfActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class GuideListActivity extends BaseRootActivity
{
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 1;

    private SwipeRefreshLayout swipeRefreshLayout = null;
    private Context context;
    private TextView statusText;
    private ListView listView;
    /**
     * Keyed by DownloadManager id, valued by guide id; the adapter shows a progress bar for any
     * guide whose id is a value here.
     */
    private HashMap<Long, String> guideDownloadIds = new HashMap<Long, String>();
    private GuideListAdapter guideListAdapter = null;
    /**
     * Set on every showGuide call and read back only when storage permission is granted, so the
     * guide tapped before the dialog still opens.
     */
    private Guide pendingGuide = null;
    /**
     * Set after a permission grant so that the next onResume keeps, and does not clear, the
     * download id that showGuide has just stored.
     */
    private boolean skipClearDownloadsOnResume = false;

    /**
     * Shared singleton used by the adapter to load row thumbnails.
     */
    ImageLoader imageLoader = null;

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra yields -1; only ids this activity stored in guideDownloadIds are
            // acted on.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (guideDownloadIds.containsKey(downloadId))
            {
                String guideId = guideDownloadIds.get(downloadId);
                // Removed before showGuide runs, so the redraw there hides the progress bar.
                // Only a successful download goes on to showGuide, which finds the file and opens
                // it; a failed one is not queued again.
                guideDownloadIds.remove(downloadId);
                if (!AppFileUtil.isDownloadSuccessful(context, downloadId))
                {
                    guideListAdapter.notifyDataSetChanged();
                    Toast.makeText(context, R.string.errorLoadingContent, Toast.LENGTH_LONG).show();
                    return;
                }
                // Looks the guide up in the adapter's current list; if a reload has dropped it,
                // nothing is opened.
                List<Guide> guides = guideListAdapter.getGuides();
                for  (Guide guide : guides)
                {
                    if (guide.id.equals(guideId))
                    {
                        try
                        {
                            showGuide(guide);
                        }
                        catch (Exception ex) {
                            Toast.makeText(context, R.string.errorLoadingContent, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be assigned before the adapter is built, because the GuideListAdapter constructor
        // passes this field to ArrayAdapter.
        context = this;
        setContentView(R.layout.activity_guide_list);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(listener);

        imageLoader = ImageLoader.getInstance();
        statusText = (TextView)findViewById(R.id.statusText);

        listView = (ListView)findViewById(R.id.listView);
        // Starts empty; showGuides swaps in the loaded list once the API answers.
        guideListAdapter = new GuideListAdapter(new ArrayList<Guide>());
        listView.setAdapter(guideListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    Guide guide = guideListAdapter.getItem(position);
                    showGuide(guide);
                }
                catch (Exception ex) {
                    Toast.makeText(context, R.string.errorLoadingContent, Toast.LENGTH_LONG).show();
                }
            }
        });

        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered for the activity's whole lifetime and paired with the unregister in
        // onDestroy.
        registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    public MenuNavigationHelper.RootMenuItem getRootMenuItem()
    {
        return MenuNavigationHelper.RootMenuItem.GUIDES;
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(GuideListActivity.this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE:
            {
                // An interrupted request can return empty arrays, so the length is checked before
                // index 0; on denial pendingGuide is left in place and nothing opens.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Guide guide = pendingGuide;
                    if (guide != null)
                    {
                        // Cleared before the retry, so a later grant does not reopen this guide.
                        pendingGuide = null;
                        skipClearDownloadsOnResume = true;
                        // As on a tap, a failure such as a guide without an ebook shows a toast.
                        try
                        {
                            showGuide(guide);
                        }
                        catch (Exception ex) {
                            Toast.makeText(context, R.string.errorLoadingContent, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private void showGuide(Guide guide)
    {
        // Stored before the permission check, because the grant arrives later in
        // onRequestPermissionsResult, which reopens this guide.
        pendingGuide = guide;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // App has already requested and denied, explain why we need it again
            if (ActivityCompat.shouldShowRequestPermissionRationale(GuideListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The OK button, cancel and dismissal all lead to requestStoragePermission, so the
                // user is asked however the explanation is closed.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.permissions)
                        .setMessage(R.string.storagePermissionsRequest)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestStoragePermission();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestStoragePermission();
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                requestStoragePermission();
                            }
                        })
                        .show();
            }
            else {
                requestStoragePermission();
            }
        }
        else
        {
            // Picks the ebook entry from the guide's files; its content type later chooses the
            // viewer.
            AppFile ebook = AppFileUtil.getEbookFromAppFileList(guide.files);
            // The version is part of the name, so a new ebook version gets a new file and is
            // downloaded rather than the old copy reopened.
            String filename = getFileNameFromAppFile(guide.name, ebook);
            File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloadDirectory, filename);
            // The same name and folder are used as the download destination, so a finished
            // download is found here on the next call.
            if (file.exists()) {
                // Only an exact "application/pdf" type goes to the PDF viewer; every other type is
                // handed to the epub reader.
                if (ebook.contentType.equals("application/pdf")) {
                    launchPDF(ebook.name, file);
                } else {
                    launchEpubFile(file);
                }
            } else {
                long downloadId = downloadGuideContent(guide, filename);
                // Recording the id makes this row show its progress bar on the redraw below and
                // lets the receiver match the completion broadcast.
                guideDownloadIds.put(downloadId, guide.id);
            }

            guideListAdapter.notifyDataSetChanged();
        }


    }

    private String getFileNameFromAppFile(String appName, AppFile appFile)
    {
        // Every character other than a letter, digit, dot or hyphen becomes an underscore.
        // Example: name "Flight Guide", version "3", type application/pdf gives
        // "Flight_Guide_3.pdf".
        String appNameNoSpaces = appName.replaceAll("[^a-zA-Z0-9.-]", "_");
        appNameNoSpaces += "_" + (appFile != null ? appFile.version : "");

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The extension comes from the platform MIME map; any type other than application/pdf gets
        // the epub extension.
        return "application/pdf".equals(appFile.contentType) ? appNameNoSpaces + "." + mimeTypeMap.getExtensionFromMimeType("application/pdf") : appNameNoSpaces + "." + mimeTypeMap.getExtensionFromMimeType("application/epub+zip");
    }

    private long downloadGuideContent(Guide guide, String downloadedFileName)
    {
        // Returns 0 without enqueuing when there is no guide or the guide has no ebook entry.
        if (guide == null || AppFileUtil.getEbookFromAppFileList(guide.files) == null) {
            return 0;
        }

        Uri DownloadUri = Uri.parse(AppFileUtil.getEbookFromAppFileList(guide.files).url);
        DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(DownloadUri);

        request.setTitle(guide.name);
        request.setVisibleInDownloadsUi(true);

        // Destination matches the path showGuide checks with Environment.DIRECTORY_DOWNLOADS plus
        // the same file name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadedFileName);

        // set visibility to VISIBLE or VISIBLE_NOTIFY_COMPLETED
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // enqueue this request
        return downloadManager.enqueue(request);
    }

    /**
     * Hands PdfActivity the display name and absolute path of the local file through its intent
     * extras.
     */
    private void launchPDF(String sourceName, File file)
    {
        // Launch Pdf Activity
        Intent intent = new Intent(context, PdfActivity.class);
        intent.putExtra(PdfActivity.SOURCE_NAME, sourceName);
        intent.putExtra(PdfActivity.SOURCE_PATH, file.getAbsolutePath());
        startActivity(intent);
    }

    /**
     * FolioReader opens the epub straight from its absolute path on external storage.
     */
    private void launchEpubFile(File file)
    {
        FolioReader folioReader = new FolioReader(context);
        folioReader.openBook(file.getAbsolutePath());
    }

    private String fileExt(String url)
    {
        if (url.indexOf("?") > -1)
        {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1)
        {
            return null;
        }
        else
        {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.indexOf("%") > -1)
            {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1)
            {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Normally drops every tracked download id on resume; after a permission grant the ids are
        // kept once and the flag is reset.
        if (!skipClearDownloadsOnResume) {
            guideDownloadIds.clear();
        } else {
            skipClearDownloadsOnResume = false;
        }

        DownloadManager.Query query = new DownloadManager.Query();

        DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        downloadManager.query(query).close();
        // Passes true so the list may come from the cache; a swipe refresh passes false instead.
        loadGuideList(true);
    }

    /**
     * Stops the spinner and swaps the list for the status text; used for a failed call, an error
     * response or an empty body.
     */
    private void showUnavailable()
    {
        swipeRefreshLayout.setRefreshing(false);
        statusText.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void loadGuideList(boolean cachePriority)
    {
        swipeRefreshLayout.setRefreshing(true);
        // Runs asynchronously; each outcome ends in showGuides or showUnavailable, and both stop
        // the refresh spinner.
        ApiManager.getInstance().getLeadersMobileApi().getGuides(cachePriority, cachePriority).enqueue(new Callback<List<Guide>>() {
            @Override
            public void onResponse(Call<List<Guide>> call, Response<List<Guide>> response) {
                if (response.isSuccessful())
                {
                    List<Guide> guideList = response.body();
                    if (guideList != null)
                    {
                        showGuides(guideList);
                    }
                    else
                    {
                        showUnavailable();
                    }
                }
                else
                {
                    showUnavailable();
                }
            }

            @Override
            public void onFailure(Call<List<Guide>> call, Throwable t) {
                showUnavailable();
            }
        });
    }

    private void showGuides(List<Guide> guideList)
    {
        swipeRefreshLayout.setRefreshing(false);
        statusText.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // Replaces the adapter's list and redraws the rows; tracked download ids are left
        // unchanged.
        guideListAdapter.setGuides(guideList);
    }

    SwipeRefreshLayout.OnRefreshListener listener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh()
                {
                    // A pull-to-refresh reloads with cachePriority false.
                    loadGuideList(false);
                }
            };

    /**
     * Keeps its own _guides reference, and getItem and getCount read it, so setGuides can swap the
     * whole list while ArrayAdapter keeps the list it was built with.
     */
    public class GuideListAdapter extends ArrayAdapter<Guide>
    {
        private List<Guide> _guides;
        private static final int _resId = R.layout.guide_list_item;

        public GuideListAdapter(List<Guide> guides)
        {
            // Uses the outer activity's context field, which onCreate sets before constructing
            // this adapter.
            super(context, _resId, guides);
            _guides = guides;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            try
            {
                // Reads _guides rather than ArrayAdapter's own storage; an out-of-range index is
                // caught below and only logged.
                Guide guide = _guides.get(position);
                if (view == null)
                {
                    // Inflates a row only when no view is offered for reuse; a recycled view keeps
                    // its layout and is refilled below.
                    view = getLayoutInflater().inflate(_resId, parent, false);
                }
                ViewGroup vg = (ViewGroup) view;

                TextView nameText = (TextView)vg.findViewById(R.id.textView);
                ImageView imageView = (ImageView) vg.findViewById(R.id.imageView);
                ProgressBar progressBar = (ProgressBar) vg.findViewById(R.id.progressBar);

                nameText.setText(guide.name);

                String thumbnailUrl = AppFileUtil.getImageUrlFromAppFileList(guide.files);
                if (thumbnailUrl == null)
                {
                    // A guide with no image file is given an empty URL, so the loader still runs
                    // for this row.
                    thumbnailUrl = "";
                }

                // Recycled rows may still have a thumbnail loading for an earlier guide;
                // cancelling it stops that image from landing in this row.
                imageLoader.cancelDisplayTask(imageView);
                imageLoader.displayImage(thumbnailUrl, imageView);

                // A guide shows a progress bar while any queued download is still mapped to its
                // id.
                if (guideDownloadIds.containsValue(guide.id))
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
                else
                {
                    progressBar.setVisibility(View.GONE);
                }
            }
            catch(Exception ex){
                Timber.d("item may have been removed by another thread");
            }

            return view;
        }

        @Nullable
        @Override
        public Guide getItem(int i)
        {
            return _guides.get(i);
        }

        @Override
        public int getCount()
        {
            return _guides.size();
        }

        public List<Guide> getGuides()
        {
            return _guides;
        }

        /**
         * Replaces the reference rather than copying, so later changes to the passed list show up
         * on the next redraw.
         */
        public void setGuides(List<Guide> guides)
        {
            _guides = guides;
            notifyDataSetChanged();
        }
    }
}
