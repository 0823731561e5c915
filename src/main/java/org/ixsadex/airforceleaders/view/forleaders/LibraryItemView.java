/*
 * Fetches the library item list, picks the entry matching its id, and renders that entry's images,
 * title, subtitle, author, link and HTML body. The id arrives through newInstance or
 * setLibraryItemId, both of which also store it in the arguments bundle that onCreate reads back.
 * onStart triggers a cached load and the swipe gesture an uncached one. Every load goes through
 * loadLibraryItem, whose callback ends in showLibraryItem or showUnavailable. Images are paged by
 * the inner ImageAdapter, which uses the fragment's shared image loader.
 */
package org.ixsadex.airforceleaders.view.forleaders;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.api.ILeadersMobileApi;
import org.ixsadex.airforceleaders.model.vo.AppFile;
import org.ixsadex.airforceleaders.model.vo.library.LibraryItem;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LibraryItemView extends Fragment
{
    View rootView = null;
    SwipeRefreshLayout refreshLayout = null;
    ImageLoader imageLoader = null;
    ImageAdapter adapter = null;
    TextView statusText = null;

    ViewPager imageViewPager = null;

    TextView titleText = null;
    TextView subtitleText = null;
    TextView authorText = null;
    TextView linkText = null;
    WebView bodyWebView = null;

    /**
     * Parse and display patterns, used only by getDateString.
     */
    SimpleDateFormat fromDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    SimpleDateFormat toDateFormat = new SimpleDateFormat("MMMM dd, yyyy");

    public static String LIBRARY_ITEM_ID = "LIBRARY_ITEM_ID";
    private String libraryItemId;

    public LibraryItemView() { }

    public static LibraryItemView newInstance(String libraryItemId) {
        LibraryItemView fragment = new LibraryItemView();

        fragment.setLibraryItemId(libraryItemId, false);
        return fragment;
    }

    /**
     * The id goes into a fresh arguments bundle as well as the field, so onCreate can recover it
     * if the fragment is recreated. Passing load as true fetches right away, which needs
     * onCreateView to have run first, because loadLibraryItem uses refreshLayout.
     */
    public void setLibraryItemId(String libraryItemId, boolean load)
    {
        Bundle args = new Bundle();
        args.putString(LIBRARY_ITEM_ID, libraryItemId);
        setArguments(args);

        this.libraryItemId = libraryItemId;

        // If changing the libraryItemId needs to refresh the item's content
        if(load) {
            loadLibraryItem(true);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            libraryItemId = getArguments().getString(LIBRARY_ITEM_ID);
        }

        imageLoader = ImageLoader.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_libraryitem_view, container, false);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                loadLibraryItem(false);
            }
        });

        statusText = (TextView) rootView.findViewById(R.id.statusText);

        imageViewPager = (ViewPager) rootView.findViewById(R.id.imagePager);

        titleText = (TextView) rootView.findViewById(R.id.titleText);
        subtitleText = (TextView) rootView.findViewById(R.id.subtitleText);
        authorText = (TextView) rootView.findViewById(R.id.authorText);
        linkText = (TextView) rootView.findViewById(R.id.linkText);
        bodyWebView = (WebView) rootView.findViewById(R.id.bodyWebView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart allows the cache; pulling to refresh passes false instead.
        loadLibraryItem(true);

    }

    @Override
    public void onResume() {
        super.onResume();

        refreshLayout.setRefreshing(false);

    }

    /**
     * The useCache flag is passed as the first two arguments of getLibraryItems. A null
     * libraryItemId matches the first item in the list. When a cached lookup finds no match, it
     * retries once without the cache. That retry has useCache false, so a second miss shows the
     * unavailable status instead of looping. An empty list counts as a miss.
     */
    private void loadLibraryItem(final boolean useCache)
    {
        ILeadersMobileApi api = ApiManager.getInstance().getLeadersMobileApi();

        refreshLayout.setRefreshing(true);

        Call<List<LibraryItem>> itemsCall = api.getLibraryItems(useCache, useCache, null);
        itemsCall.enqueue(new Callback<List<LibraryItem>>() {
            @Override
            public void onResponse(Call<List<LibraryItem>> call, Response<List<LibraryItem>> response) {

                if(response.isSuccessful() && response.body() != null) {

                    LibraryItem libraryItem = null;

                    for (LibraryItem item : response.body()) {
                        if(libraryItemId==null || item.id.equals(libraryItemId)) {
                            libraryItem = item;
                            break;
                        }
                    }

                    if(libraryItem!=null) {
                        showLibraryItem(libraryItem);
                    } else {
                        if(useCache) {
                            loadLibraryItem(false);
                        } else {
                            showUnavailable();
                        }
                    }

                } else {
                    showUnavailable();
                }

            }

            @Override
            public void onFailure(Call<List<LibraryItem>> call, Throwable t) {
                showUnavailable();
            }
        });

    }

    private void showLibraryItem(LibraryItem libraryItem)
    {
        // The response can arrive after the fragment was detached or removed; nothing is rendered then.
        if(!isAdded()) return;

        rootView.findViewById(R.id.statusText).setVisibility(View.GONE);

        // Track image urls
        List<String> imageUrls = new ArrayList<>();

        // Only files whose fileType equals the image constant become pager pages; other file types
        // get no page.
        for (AppFile item: libraryItem.files) {
            if(item.fileType.equals(AppFile.FILETYPE_IMAGE)) {
                imageUrls.add(item.url);
            }
        }

        // Render images to viewpage
        if(imageUrls.size() > 0) {

            imageViewPager.setVisibility(View.VISIBLE);

            // A new adapter is built on every render, so the pager starts over with the current
            // item's url list.
            adapter = new ImageAdapter(getContext());
            adapter.imageUrls = imageUrls;
            adapter.notifyDataSetChanged();

            imageViewPager.setAdapter(adapter);

        } else {

            imageViewPager.setVisibility(View.GONE);
        }

        titleText.setText(libraryItem.title);

        if(libraryItem.subtitle!=null && libraryItem.subtitle.length()>0) {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(libraryItem.subtitle);
        } else {
            subtitleText.setVisibility(View.GONE);
        }


        if(libraryItem.author!=null && libraryItem.author.length()>0) {
            authorText.setVisibility(View.VISIBLE);
            // The author is wrapped in b tags and parsed as HTML, so it appears in bold after the
            // localized "by" text. API 24 and later use the fromHtml overload with legacy mode;
            // earlier versions use the single-argument form.
            String html = getString(R.string.by)+" <b>"+libraryItem.author+"</b>";

            Spanned r = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                  ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                  : Html.fromHtml(html);

            authorText.setText(r);

        } else {
            authorText.setVisibility(View.GONE);
        }

        // The link line shows only the host of the url, while a tap opens the full url through
        // ACTION_VIEW. A url that java.net.URL cannot parse hides the line.
        if(libraryItem.url!=null && libraryItem.url.length()>0) {
            try {

                URL url = new URL(libraryItem.url);
                String host = url.getHost();

                linkText.setVisibility(View.VISIBLE);

                linkText.setText(getString(R.string.viewAt)+" "+host);

                final String urlString = libraryItem.url;

                linkText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(urlString));
                        startActivity(i);
                    }
                });

            } catch (MalformedURLException e) {
                linkText.setVisibility(View.GONE);
            }

        } else {
            linkText.setVisibility(View.GONE);
        }

        // The description is rendered as HTML in the WebView with an empty base URL.
        bodyWebView.loadDataWithBaseURL("", libraryItem.description, "text/html", "UTF-8", "");

        refreshLayout.setRefreshing(false);
    }

    /**
     * Shows the status text and stops the refresh spinner; content from an earlier render stays on
     * screen.
     */
    private void showUnavailable()
    {
        rootView.findViewById(R.id.statusText).setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }

    /**
     * Reformats a timestamp from the fromDateFormat pattern to the toDateFormat pattern and
     * returns null if parsing throws.
     */
    private String getDateString(String date)
    {
        try {

            Date d = fromDateFormat.parse(date);
            return toDateFormat.format(d);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds one page per image url: each page is inflated from message_image, added to the
     * container and returned as its own key.
     */
    private class ImageAdapter extends PagerAdapter
    {
        Context mContext;
        LayoutInflater mLayoutInflater;

        public List<String> imageUrls = new ArrayList<>();

        public ImageAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their root view, so an identity check is enough. The casts here
            // and in destroyItem require the root of message_image to be a LinearLayout.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View itemView = mLayoutInflater.inflate(R.layout.message_image, container, false);

            // Set an image
            ImageView imageView= (ImageView) itemView.findViewById(R.id.imageView);

            // Cancelling first stops any earlier load still bound to this ImageView before the new
            // url is requested.
            imageLoader.cancelDisplayTask(imageView);
            imageLoader.displayImage(imageUrls.get(position), imageView);

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

    }

}
