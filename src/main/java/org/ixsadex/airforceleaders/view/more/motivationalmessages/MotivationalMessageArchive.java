package org.ixsadex.airforceleaders.view.more.motivationalmessages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixsadex.airforceleaders.BaseCrashlyticsActivity;
import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.model.vo.motivationalmessages.MotivationalMessage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * ListView activity providing a list of motivational messages.
 */
public class MotivationalMessageArchive extends BaseCrashlyticsActivity {

    private static final String TAG = MotivationalMessageArchive.class.getCanonicalName();

    TextView errorText;
    ListView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    MessageAdapter adapter;
    List<MotivationalMessage> messages;
    /**
     * True only between onResume and onPause. Responses that arrive outside that window leave the
     * views untouched.
     */
    private boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_motivational_message_list);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh passes false, so it bypasses the cache. onResume allows a cached
                // response.
                showMessages(false);
            }
        });

        errorText = findViewById(R.id.errorText);
        errorText.setVisibility(View.GONE);

        listView = findViewById(R.id.listView);

        // Connect the adapter to the ListView
        adapter = new MessageAdapter(new ArrayList<MotivationalMessage>());
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Messages are fetched on every resume, not only on create, so returning to this screen
        // reloads the list.
        showMessages(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    private void showMessages(boolean useCache) {
        swipeRefreshLayout.setRefreshing(true);

        // The same flag is passed for both cache markers.
        Call<List<MotivationalMessage>> call = ApiManager.getInstance().getLeadersMobileApi().getMotivationalMessages(useCache, useCache);

        call.enqueue(new Callback<List<MotivationalMessage>>() {
            @Override
            public void onResponse(Call<List<MotivationalMessage>> call, Response<List<MotivationalMessage>> response) {
                //onResume may have changed
                if (resumed) {
                    // A non-2xx response or an empty body shows the error text but keeps the
                    // previously loaded messages in the list.
                    if (response.isSuccessful() && response.body() != null) {
                        errorText.setVisibility(View.GONE);
                        messages = response.body();
                        adapter.setMessages(messages);
                    } else {
                        errorText.setVisibility(View.VISIBLE);
                    }
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<List<MotivationalMessage>> call, Throwable t) {
                // Transport and parsing failures end up here. The list keeps whatever it showed
                // before.
                errorText.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Custom ListView adapter which provides methods to update the data set.
     */
    public class MessageAdapter extends ArrayAdapter<MotivationalMessage> {
        private static final int layout = R.layout.motivational_message_list_view_item;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private int _resId = 0;
        private List<MotivationalMessage> _messages;

        public MessageAdapter(List<MotivationalMessage> messages) {
            // super only ever sees this initial list, and setMessages later swaps in a different
            // one. getView and getCount therefore read _messages, not getItem or ArrayAdapter's
            // count.
            super(MotivationalMessageArchive.this, R.layout.motivational_message_list_view_item, messages);
            _messages = messages;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            try {
                //Since this adapter can be updated from many places, we can't be 100% certain the position is correct.
                final MotivationalMessage m = _messages.get(position);

                if (v == null) {
                    v = inflater.inflate(layout, parent, false);
                }

                // The row root must be a ViewGroup containing both R.id.text and R.id.text2.
                ViewGroup vg = (ViewGroup) v;

                String text = m.message;
                String text2 = m.attribution;

                TextView textView = vg.findViewById(R.id.text);
                textView.setText(text);

                TextView textView2 = vg.findViewById(R.id.text2);

                // With an attribution, the message is wrapped in curly double quotes and the
                // attribution gets a leading horizontal bar. For example, "Lead" and "Unknown"
                // become “Lead” and ―Unknown.
                if (text2 != null && text2.length() > 0) {
                    textView.setText("\u201c" + text + "\u201d");
                    textView2.setText("\u2015" + text2);
                } else {
                    textView.setText(text);
                    textView2.setText("");
                }
            } catch (Exception e) {
                //The messages may have updated before we could get around to this replacing the list
                Timber.d("item may have been removed by another thread");
            }
            return v;
        }

        @Override
        public int getCount() {
            // The count follows _messages, so it tracks the latest setMessages call.
            return _messages.size();
        }

        public List<MotivationalMessage> getMessages() {
            return _messages;
        }

        /**
         * Set the data for this Adapter
         *
         * @param messages A list holding all of the MotivationMessage objects that should be shown in the list
         */
        public void setMessages(List<MotivationalMessage> messages) {
            // The given list is kept by reference, not copied, and the rows are then redrawn.
            _messages = messages;
            notifyDataSetChanged();
        }
    }
}
