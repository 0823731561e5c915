/*
 * Fragment that lists leadership messages, one row per message with a thumbnail and the title.
 * Tapping a row opens PastMessageActivity with that message's id. The first load, in onCreateView,
 * allows the cache, and pull-to-refresh loads again without it. A successful non-null response
 * replaces the adapter's whole list through setMessages; any failure only stops the spinner and
 * keeps the rows already shown.
 */
package org.ixsadex.airforceleaders.view.messages;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.api.ILeadersMobileApi;
import org.ixsadex.airforceleaders.model.vo.messages.Message;
import org.ixsadex.airforceleaders.util.AppFileUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class MessagesListView extends Fragment {

    private View v;
    private LayoutInflater inflater;
    /**
     * Its list is read both to draw rows and to find the tapped message.
     */
    private MessageAdapter ma = null;
    private SwipeRefreshLayout refreshLayout = null;
    private ListView list = null;
    ImageLoader imageLoader = null;

    /**
     * Swipe refresh loads with fromCache false.
     */
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadMessages(false);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        v = inflater.inflate(R.layout.fragment_messages_list, container, false);

        imageLoader = ImageLoader.getInstance();

        // Starts empty, so rows appear only once loadMessages succeeds.
        ma = new MessageAdapter(new ArrayList<Message>());
        list = (ListView) v.findViewById(R.id.list);
        list.setAdapter(ma);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's current list, the same list getView draws from.
                Message m = ma.getMessages().get(position);

                Intent i = new Intent(getActivity(), PastMessageActivity.class);
                i.putExtra(PastMessageActivity.MESSAGE_ID, m.id);
                startActivity(i);
            }
        });

        refreshLayout = v.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(onRefreshListener);

        // Loads each time the view is created, for example when the fragment comes back from the
        // back stack.
        loadMessages(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView turned the spinner on, so the spinner goes off here
        // while that load continues.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void loadMessages(final boolean fromCache) {
        refreshLayout.setRefreshing(true);

        final ILeadersMobileApi api = ApiManager.getInstance().getLeadersMobileApi();
        Call<List<Message>> messages = api.getLeadershipMessages(fromCache, fromCache, null);
        messages.enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                if (response.isSuccessful()) {
                    List<Message> messageList = response.body();
                    if (messageList != null) {
                        showMessages(messageList);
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

    private void showMessages(List<Message> messages) {
        // Swaps the list reference; the adapter keeps no copy.
        ma.setMessages(messages);
        refreshLayout.setRefreshing(false);
    }

    private void showUnavailable() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * ArrayAdapter whose getCount and getView read _messages, a field that setMessages replaces as
     * a whole. The list passed to the super constructor is not changed by setMessages, so
     * inherited methods such as getItem still read the first, empty list.
     */
    public class MessageAdapter extends ArrayAdapter<Message> {
        private List<Message> _messages;
        private int _resId = 0;

        public MessageAdapter(List<Message> messages) {
            super(MessagesListView.this.getContext(), R.layout.message_list_view_item, messages);
            _messages = messages;
        }

        public View getView(int position, View view, ViewGroup parent) {

            try {
                Message message = _messages.get(position);

                ViewGroup vg;

                // Reuses a recycled row when one is given; otherwise inflates a new row.
                if (view != null) {
                    vg = (ViewGroup) view;
                } else {
                    vg = (ViewGroup) inflater.inflate(R.layout.message_list_view_item, parent, false);
                }

                ImageView image = vg.findViewById(R.id.image);

                TextView titleText = vg.findViewById(R.id.text);
                titleText.setText(message.title);

                // AppFileUtil picks the thumbnail URL from the message's files; the meaning of the
                // second argument is defined there.
                String imageUrl = AppFileUtil.getThumbnailUrlFromAppFileList(message.files, true);

                // Cancels a load still pending from the row's earlier use, so that a recycled row
                // does not receive another message's image.
                imageLoader.cancelDisplayTask(image);

                imageLoader.displayImage(imageUrl, image);

                view = vg;
            } catch (Exception e) {
                // On any exception, such as a position beyond a list that was just replaced, the
                // view passed in is returned unchanged, and it may be null.
                Timber.d("item may have been removed by another thread");
            }

            return view;
        }

        @Override
        public int getCount() {
            return _messages.size();
        }

        public List<Message> getMessages() {
            return _messages;
        }

        public void setMessages(List<Message> messages) {
            this._messages = messages;
            // Makes the ListView redraw its rows from the new list.
            notifyDataSetChanged();
        }
    }
}
