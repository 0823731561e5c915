/*
 * Shows the protocols of one category in a pull-to-refresh list and opens a protocol's file on
 * tap, first downloading it into the public Downloads folder through DownloadManager when it is
 * not there yet. Each resume and each swipe fetches the whole protocol list from the API, keeps
 * those whose categoryId matches the intent extra, sorts them and hands them to the inner adapter.
 * A tap goes through showProtocolFile, which first makes sure write-storage permission is held and
 * remembers the protocol in pendingProtocol so the permission callback can retry it. Started
 * downloads are tracked in protocolDownloadIds, which both labels rows as downloading and lets the
 * completion receiver open the finished file.
 */
package org.ixsadex.airforceleaders.view.forleaders;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.ixsadex.airforceleaders.BaseCrashlyticsActivity;
import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.model.vo.AppFile;
import org.ixsadex.airforceleaders.model.vo.categories.Protocol;
import org.ixsadex.airforceleaders.util.AppFileUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ProtocolListActivity extends BaseCrashlyticsActivity {

    /**
     * Intent extra key for the category whose protocols are listed; loadProtocolList keeps only
     * protocols whose categoryId equals this value.
     */
    public static final String PROTOCOL_CATEGORY_ID = "PROTOCOL_CATEGORY_ID";
    /**
     * Intent extra key for the screen title; when absent the activity keeps its default title.
     */
    public static final String TITLE = "TITLE";

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to tell
     * this request's answer apart.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 1;

    private String protocolCategoryId = null;
    private String title = null;

    private Context context;
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private ListView listView;
    private TextView statusText;
    /**
     * Maps a DownloadManager download id to the id of the protocol being fetched; read by the
     * adapter to label rows and by the receiver to find which protocol finished.
     */
    private HashMap<Long, String> protocolDownloadIds = new HashMap<>();

    private ProtocolListAdapter protocolListAdapter = null;

    /**
     * Set on every showProtocolFile call, but only read back when a permission answer arrives, so
     * the tapped protocol can be retried after the grant.
     */
    private Protocol pendingProtocol = null;
    /**
     * Set just before a post-grant retry so the onResume that follows the permission dialog does
     * not wipe the download id that retry records.
     */
    private boolean skipClearDownloadsOnResume = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        protocolCategoryId = getIntent().getStringExtra(PROTOCOL_CATEGORY_ID);
        title = getIntent().getStringExtra(TITLE);
        if (title != null) {
            setTitle(title);
        }

        setContentView(R.layout.activity_protocol_list);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Swipe refreshes reload with showLoading false, while onResume passes true.
        swipeRefreshLayout.setOnRefreshListener(listener);

        statusText = (TextView) findViewById(R.id.statusText);

        listView = (ListView) findViewById(R.id.listView);
        protocolListAdapter = new ProtocolListAdapter(new ArrayList<Protocol>());
        listView.setAdapter(protocolListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any exception while reading the row or opening its file ends in an error toast
                // instead of leaving the tap unhandled.
                try {
                    Protocol protocol = protocolListAdapter.getItem(position);
                    showProtocolFile(protocol);
                } catch (Exception ex) {
                    Toast.makeText(context, R.string.errorLoadingContent, Toast.LENGTH_LONG).show();
                }
            }
        });

        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered here and unregistered in onDestroy, so completion broadcasts are heard for
        // the activity's whole life, including while it is paused.
        registerReceiver(downloadReceiver, intentFilter);
    }

    @Override protected void onDestroy() {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(ProtocolListActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the write-storage request code is handled; other codes fall through with no action.
        switch(requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, retry showing the protocol that asked for it
                    if (pendingProtocol != null) {
                        // The field is cleared before the retry because showProtocolFile sets it
                        // again at its start.
                        Protocol protocol = pendingProtocol;
                        pendingProtocol = null;
                        // onRequestPermissionsResult runs before the resume that follows the
                        // dialog, so this flag makes that onResume keep the download id about to
                        // be stored.
                        skipClearDownloadsOnResume = true;
                        try {
                            showProtocolFile(protocol);
                        } catch (Exception ex) {
                            Toast.makeText(context, R.string.errorLoadingContent, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private void showProtocolFile(Protocol protocol) {
        // Recorded before the permission check so a denied-then-granted request knows which
        // protocol to reopen.
        pendingProtocol = protocol;
        // Without permission nothing is opened or downloaded now; the request is made and the
        // method returns, leaving the retry to onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.permissions)
                        .setMessage(R.string.storagePermissionsRequest)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            // The OK button, cancel and dismiss listeners each lead to the same
                            // system permission request.
                            public void onClick(DialogInterface dialog, int which) {
                                requestStoragePermission();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialogInterface) {
                                requestStoragePermission();
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override public void onDismiss(DialogInterface dialogInterface) {
                                requestStoragePermission();
                            }
                        })
                        .show();
            } else {
                requestStoragePermission();
            }
            return;
        }

        // The name is rebuilt the same way on every call, so a later tap or the completion
        // receiver finds the file the download wrote.
        String fileName = getFileNameFromProtocol(protocol);
        File externalDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(externalDownload, fileName);
        // An existing file is opened straight away; otherwise a download is queued and its id
        // mapped to the protocol so the row shows as downloading.
        if (file.exists()) {
            launchFile(file);
        } else {
            Long id = downloadProtocolContent(protocol, fileName);
            protocolDownloadIds.put(id, protocol.id);
        }
        // Refreshes the rows so the "(downloading)" label appears at once for a newly queued
        // protocol.
        protocolListAdapter.notifyDataSetChanged();
    }

    private String getFileNameFromProtocol(Protocol protocol) {
        AppFile file = protocol.getFile();
        // Every character other than letters, digits, dot and dash becomes an underscore, e.g.
        // name "Fire Drill #2", version "3" and type application/pdf give "Fire_Drill__2_3.pdf".
        String protocolName = protocol.name.replaceAll("[^a-zA-Z0-9.-]", "_");
        String version = (file != null ? file.version : "");
        // The extension is looked up from the file's MIME type through MimeTypeMap.
        return protocolName + "_" + version + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(file.contentType);
    }

    private long downloadProtocolContent(Protocol protocol, String fileName) {
        // Stays 0 when the protocol or its file is null, in which case nothing is queued.
        long downloadRefId = 0;
        if ((protocol != null) && (protocol.getFile() != null)) {
            Uri urlToDownload = Uri.parse(protocol.getFile().url);
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(urlToDownload);
            request.setTitle(protocol.name);
            request.setVisibleInDownloadsUi(true);
            // Saved under the same public Downloads name that showProtocolFile checks for
            // existence.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            // The system notification stays visible after the download completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadRefId = downloadManager.enqueue(request);
        }
        return downloadRefId;
    }


    /**
     * In order to launch the Intent properly, you first need to determine the type of
     * file you intend to open. You can do this by retrieving the file extension from
     * the file name or path and use it to determine the files MIME type, such as
     * {@code image/jpeg}. The MimeTypeMap class provides a mapping between file
     * extensions and MIME types. Call the getMimeTypeFromExtension()
     * method, passing it the file extension, to get the file's MIME type.
     */

    private void launchFile(File file) {
        // Opens the file with an ACTION_VIEW intent whose MIME type comes from the file's
        // extension, so the chooser offers apps for that type.
        MimeTypeMap map = MimeTypeMap.getSingleton();
        // Create the new Intent using the 'View' action.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Get the MIME type for the file
        String mType = map.getMimeTypeFromExtension(fileExt(file.getName()));
        // Set the data and type using the file's URI
        intent.setDataAndType(Uri.fromFile(file), mType);
        // NEW_TASK lets the viewer start in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // When no installed app handles the type, the user gets a toast instead of a crash.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.noAppForThisTypeOfFile, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cuts off a query part, takes the text after the last dot, cuts it again at any percent sign
     * or slash, and lowercases it; "report.PDF?x=1" gives "pdf", "a.b%20c" gives "b", and a name
     * with no dot gives null.
     */
    private String fileExt(String fileName) {
        if (fileName.indexOf("?") > -1) {
            fileName = fileName.substring(0, fileName.indexOf("?"));
        }
        if (fileName.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();

        }
    }

    @Override protected void onResume() {
        super.onResume();

        // Ordinarily every resume forgets the tracked downloads, so rows lose their
        // "(downloading)" label; the flag spares one resume after a permission grant and is then
        // reset.
        if (!skipClearDownloadsOnResume) {
            protocolDownloadIds.clear();
        } else {
            skipClearDownloadsOnResume = false;
        }

        // query all downloads; the result is not used and is closed at once
        DownloadManager.Query query = new DownloadManager.Query();
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.query(query).close();

        // Reloads the list on each resume, passing true for showLoading.
        loadProtocolList(true);
    }

    /**
     * Shows the status text in place of the list after a failed or empty response, and stops the
     * refresh spinner.
     */
    private void showUnavailable() {
        swipeRefreshLayout.setRefreshing(false);
        statusText.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void loadProtocolList(boolean showLoading) {
        // The spinner is turned off again by showProtocols or showUnavailable, whichever the
        // response leads to.
        swipeRefreshLayout.setRefreshing(true);
        ApiManager.getInstance().getLeadersMobileApi().getProtocols(showLoading, showLoading, null).enqueue(new Callback<List<Protocol>>() {
                @Override public void onResponse(Call<List<Protocol>> call, Response<List<Protocol>> response) {
                    // Error responses, a null body and network failures all lead to
                    // showUnavailable.
                    if (response.isSuccessful()) {
                        List<Protocol> protocols = response.body();
                        if (protocols != null) {
                            List<Protocol> categoryProtocols = new ArrayList<>();
                            for (Protocol protocol : protocols) {
                                // Filters the full response down to this screen's category; if the
                                // extra was missing nothing matches and an empty list is shown.
                                if (protocol.categoryId.equals(protocolCategoryId)) {
                                    categoryProtocols.add(protocol);
                                }
                            }
                            // Ordering comes from Protocol's own natural ordering.
                            Collections.sort(categoryProtocols);
                            showProtocols(categoryProtocols);
                        } else {
                            showUnavailable();
                        }
                    } else {
                        showUnavailable();
                    }
                }

                @Override public void onFailure(Call<List<Protocol>> call, Throwable t) {
                    showUnavailable();
                }
            });
    }

    /**
     * Hides the status text, shows the list and swaps in the new protocols, which refreshes the
     * rows.
     */
    private void showProtocols(List<Protocol> protocols) {
        swipeRefreshLayout.setRefreshing(false);
        statusText.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        protocolListAdapter.setProtocols(protocols);
    }

    /**
     * Keeps its own list reference instead of ArrayAdapter's storage; getCount and getItem read
     * that reference, so setProtocols can replace the whole list without copying.
     */
    public class ProtocolListAdapter extends ArrayAdapter<Protocol> {

        private static final int _resId = R.layout.protocol_list_item;
        private List<Protocol> _protocols = null;

        public ProtocolListAdapter(List<Protocol> protocols) {
            // The list passed to the superclass is only the initial one; later lists reach this
            // adapter solely through _protocols.
            super(ProtocolListActivity.this.context, _resId, protocols);
            _protocols = protocols;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            try {
                // An index past the end throws here and is caught below, returning the recycled
                // view or null.
                Protocol protocol = _protocols.get(position);

                if (view == null) {
                    LayoutInflater layoutInflater = getLayoutInflater();
                    view = layoutInflater.inflate(_resId, parent, false);
                }

                TextView text = (TextView) view.findViewById(R.id.textView);
                // A protocol counts as downloading while its id is any value in the download map,
                // which this checks by scanning all entries.
                if (protocolDownloadIds.containsValue(protocol.id)) {
                    text.setText(protocol.name + " (downloading)");
                } else {
                    text.setText(protocol.name);
                }
            } catch (Exception ex) {
                // the list may have changed while the adapter is handing it to the UI
                Timber.d("item may have been removed by another thread");
            }
            return view;
        }

        @Nullable
        @Override public Protocol getItem(int position) {
            return _protocols.get(position);
        }

        @Override public int getCount() {
            return _protocols.size();
        }

        public List<Protocol> getProtocols() {
            return _protocols;
        }

        /**
         * Replaces the backing list and redraws the rows, keeping the list view in step with the
         * new data.
         */
        public void setProtocols(List<Protocol> protocols) {
            _protocols = protocols;
            notifyDataSetChanged();
        }
    }

    SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Swipe refreshes pass false for showLoading.
            loadProtocolList(false);
        }
    };

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override public void onReceive(final Context context, Intent intent) {
            // A broadcast without an id yields -1, which matches no tracked download and is
            // ignored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            // Only downloads started from this screen are handled; other apps' downloads are
            // skipped.
            if (protocolDownloadIds.containsKey(id)) {
                String protocolId = protocolDownloadIds.get(id);
                // Removed before showProtocolFile so the row drops its "(downloading)" label when
                // that call refreshes the list. Only a successful download goes on to
                // showProtocolFile, which opens the file; a failed one is not queued again.
                protocolDownloadIds.remove(id);
                if (!AppFileUtil.isDownloadSuccessful(context, id)) {
                    // Redraws the rows so the failed protocol loses its "(downloading)" label,
                    // since the receiver returns before any other refresh.
                    protocolListAdapter.notifyDataSetChanged();
                    Toast.makeText(context, R.string.errorLoadingContent, Toast.LENGTH_LONG).show();
                    return;
                }

                // Looks the protocol up in the currently shown list by id, so a protocol no longer
                // listed is not opened.
                List<Protocol> protocols = protocolListAdapter.getProtocols();
                for (Protocol protocol : protocols) {
                    if (protocol.id.equals(protocolId)) {
                        try {
                            // The file now exists under the same computed name, so this call opens
                            // it instead of queuing another download.
                            showProtocolFile(protocol);
                        } catch (Exception ex) {
                            Toast.makeText(context, R.string.errorLoadingContent, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                }
            }
        }
    };
}
