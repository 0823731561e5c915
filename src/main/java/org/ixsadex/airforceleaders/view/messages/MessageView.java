/*
 * Fragment that shows one leadership message: an image pager, the title, a formatted publish date
 * and an HTML body in a WebView. loadMessage fetches the message list, first allowing the cache,
 * and passes showMessage the entry whose id matches messageId, or the first entry when messageId
 * is null. If the cached list lacks that id, it asks once more without the cache before showing
 * the unavailable notice. The visible flag makes both show methods ignore responses that arrive
 * after stop or detach. setMessageId lets a host activity switch to another message and reload
 * without replacing the fragment.
 */
package org.ixsadex.airforceleaders.view.messages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.api.ILeadersMobileApi;
import org.ixsadex.airforceleaders.model.vo.AppFile;
import org.ixsadex.airforceleaders.model.vo.messages.Message;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageView extends Fragment {

    /**
     * Arguments key for the id, so that the id is restored when the fragment is rebuilt from its
     * arguments.
     */
    public static String MESSAGE_ID = "MESSAGE_ID";

    View rootView = null;
    SwipeRefreshLayout refreshLayout = null;
    ImageLoader imageLoader = null;
    ImageAdapter adapter = null;
    TextView statusText = null;
    ViewPager imageViewPager = null;
    TextView titleText = null;
    TextView datePublishedText = null;
    WebView bodyWebView = null;
    private String messageId;
    private boolean visible = false;

    /**
     * Parses the API's publish timestamp, which has minute precision.
     */
    SimpleDateFormat fromDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
    /**
     * Formats the date as full month name, day and year in the device locale.
     */
    SimpleDateFormat toDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());


    public MessageView() {
// empty constructor
    }

    /**
     * Only sets the id here, because no view exists yet; onStart performs the first load.
     */
    public static MessageView newInstance(String pMessageId) {
        MessageView fragment = new MessageView();
        fragment.setMessageId(pMessageId, false);
        return fragment;
    }

    /**
     * Saves the id in both the arguments and the field. With load true it fetches at once, which
     * needs onCreateView to have run, because loadMessage uses refreshLayout.
     */
    public void setMessageId(String pMessageId, boolean load) {
        Bundle args = new Bundle();
        args.putString(MESSAGE_ID, pMessageId);
        setArguments(args);
        messageId = pMessageId;
        if (load) {
            loadMessage(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An id stored in the arguments replaces the field's value, so the id survives recreation.
        if (getArguments() != null) {
            messageId = getArguments().getString(MESSAGE_ID);
        }
        imageLoader = ImageLoader.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_message_view, container, false);

        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh skips the cache.
                loadMessage(false);
            }
        });
        // Empty adapter, so the pager has no pages until a message arrives.
        adapter = new ImageAdapter(getContext());
        statusText = rootView.findViewById(R.id.statusText);
        imageViewPager = rootView.findViewById(R.id.imagePager);
        imageViewPager.setAdapter(adapter);

        titleText = rootView.findViewById(R.id.titleText);
        datePublishedText = rootView.findViewById(R.id.datePublishedText);
        bodyWebView = rootView.findViewById(R.id.bodyWebView);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // visible is true from attach or start until stop or detach. The show methods do nothing
        // while it is false.
        visible = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        visible = true;
        // Every start reloads, with the cache allowed.
        loadMessage(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onStart, so the spinner that onStart's load turned on goes off here
        // while that load continues.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onStop() {
        // Cleared before super so that callbacks arriving from now on are ignored.
        visible = false;
        super.onStop();
    }

    private void loadMessage(final boolean useCache) {
        final ILeadersMobileApi api = ApiManager.getInstance().getLeadersMobileApi();
        refreshLayout.setRefreshing(true);
        Call<List<Message>> messages = api.getLeadershipMessages(useCache, useCache, null);
        messages.enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Message message = null;
                    for (Message m : response.body()) {
                        // With a null messageId the first message in the list is chosen; otherwise
                        // the first message with an equal id.
                        if (messageId == null || m.id.equals(messageId)) {
                            message = m;
                            break;
                        }
                    }

                    if (message != null) {
                        showMessage(message);
                    } else if (useCache) {
                        loadMessage(false);
                    } else {
                        showUnavailable();
                    }
                } else {
                    showUnavailable();
                }
            }

            @Override
            public void onFailure(Call<List<Message>> call, Throwable t) {
                showUnavailable();
            }
        });
    }

    private void showMessage(Message message) {
        if (!visible) {
            return;
        }

        // Hides the unavailable notice that an earlier failure may have shown.
        rootView.findViewById(R.id.statusText).setVisibility(View.GONE);

        List<String> imageUrls = new ArrayList<>();
        // Only files whose type equals the image type become pages; other files are skipped.
        for (AppFile f : message.files) {
            if (f.fileType.equals(AppFile.FILETYPE_IMAGE)) {
                imageUrls.add(f.url);
            }
        }

        // A new adapter for each message, so the pager shows only this message's images.
        adapter = new ImageAdapter(getContext());
        adapter.imageUrls = imageUrls;
        imageViewPager.setAdapter(adapter);

        titleText.setText(message.title);

        // getDateString returns null for a date it cannot parse, and the date line is then left
        // blank.
        String s = getDateString(message.publishDate);
        if (s != null) {
            s = getString(R.string.published) + " " + s;
        } else {
            s = "";
        }

        datePublishedText.setText(s);

        // The body is rendered as HTML, so each CRLF pair becomes a <br> tag; a lone \n is left as
        // it is.
        s = message.message.replaceAll("\r\n", "<br>");

        // Loads the body as UTF-8 HTML text rather than from a URL.
        bodyWebView.loadDataWithBaseURL("", s, "text/html", "UTF-8", "");


        refreshLayout.setRefreshing(false);
    }

    private void showUnavailable() {
        if (!visible) {
            return;
        }
        rootView.findViewById(R.id.statusText).setVisibility(View.VISIBLE);

        refreshLayout.setRefreshing(false);
    }

    /**
     * Returns null on any failure, including a null input, because the exception is caught;
     * callers must check for null.
     */
    private String getDateString(String apiDateString) {

        String result = null;

        try {
            Date date = fromDateFormat.parse(apiDateString);
            result = toDateFormat.format(date);
        } catch (Exception ex) {
        }

        return result;
    }


    /**
     * Pager adapter with one page per image URL; each page is inflated from message_image and
     * filled by the image loader.
     */
    private class ImageAdapter extends PagerAdapter {

        public List<String> imageUrls = new ArrayList<>();
        Context mContext;
        LayoutInflater mLayoutInflater;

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
            // The page key is the inflated root view, so an identity check matches a page to its
            // view; the cast requires that root to be a LinearLayout.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.message_image, container, false);
            ImageView imageView = itemView.findViewById(R.id.imageView);

            // Cancels any pending load bound to this ImageView before starting the new one.
            imageLoader.cancelDisplayTask(imageView);
            imageLoader.displayImage(imageUrls.get(position), imageView);

            // The page is added to the container here, and destroyItem removes the same view.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }
    }
}
