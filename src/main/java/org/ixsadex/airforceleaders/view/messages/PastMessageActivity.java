/*
 * Activity that shows one message through the MessageView fragment tagged "messageView", with back
 * and next menu items that step through the message list. The id comes from an intent extra and is
 * passed to the fragment on each resume. onPrepareOptionsMenu fetches the list with the cache
 * allowed, records every id and finds the current id's position. goBack and goNext move
 * messagePos, updateMenu clamps it into range and sets messageId from it, and loadMessage then
 * shows that message. updateMenu uses the menu saved in onPrepareOptionsMenu, so it only works
 * once the menu exists.
 */
package org.ixsadex.airforceleaders.view.messages;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.ixsadex.airforceleaders.BaseCrashlyticsActivity;
import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.api.ILeadersMobileApi;
import org.ixsadex.airforceleaders.model.vo.messages.Message;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PastMessageActivity extends BaseCrashlyticsActivity {


    public static String MESSAGE_ID = "MESSAGE_ID";

    private String messageId = null;
    /**
     * Ids in the order the API returned them, which defines what back and next mean.
     */
    private ArrayList<String> messageIds = new ArrayList<>();
    /**
     * Index into messageIds; updateMenu keeps it in range whenever the list is not empty.
     */
    private int messagePos;
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageId = getIntent().getStringExtra(MESSAGE_ID);
        setContentView(R.layout.activity_past_message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMessage();
    }

    private void loadMessage() {
        if (messageId != null) {
            // Looks up the fragment by tag, so the layout must declare it with the tag
            // messageView; setMessageId reloads it at once.
            MessageView msgView = (MessageView)
                    getSupportFragmentManager().findFragmentByTag("messageView");
            msgView.setMessageId(messageId, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.past_message_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;

        final ILeadersMobileApi api = ApiManager.getInstance().getLeadersMobileApi();
        // A new request is made each time the system prepares the menu.
        Call<List<Message>> messages = api.getLeadershipMessages(true, true, null);
        messages.enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                int position = 0;
                if (response.isSuccessful() && response.body() != null) {
                    messageIds = new ArrayList<>();
                    for (Message m : response.body()) {
                        messageIds.add(m.id);
                        // messagePos changes only on a match; when the id is missing it keeps its
                        // earlier value (0 at first), which updateMenu then clamps.
                        if (messageId != null && messageId.equals(m.id)) {
                            messagePos = position;
                        }
                        position++;
                    }
                    updateMenu();
                } else {
                    // On a failed or empty response the list is emptied, both items end up
                    // disabled, and messageId keeps its value.
                    messageIds = new ArrayList<>();
                    updateMenu();
                }
            }

            @Override
            public void onFailure(Call<List<Message>> call, Throwable t) {
                messageIds = new ArrayList<>();
                updateMenu();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
            case R.id.back:
                goBack();
                return true;
            case R.id.next:
                goNext();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void goBack() {
        // updateMenu must run before loadMessage, because updateMenu clamps the position and sets
        // the messageId that loadMessage reads.
        messagePos--;
        updateMenu();
        loadMessage();
    }

    private void goNext() {
        messagePos++;
        updateMenu();
        loadMessage();
    }

    private void updateMenu() {

        MenuItem back = menu.findItem(R.id.back);
        MenuItem next = menu.findItem(R.id.next);

        back.setEnabled(false);
        next.setEnabled(false);

        // Clamp example: with 3 ids, messagePos 5 becomes 2; with an empty list it becomes -1, and
        // the next check raises it to 0.
        if (messagePos > (messageIds.size() - 1)) {
            messagePos = messageIds.size() - 1;
        }

        if (messagePos < 0) {
            messagePos = 0;
        }

        // Both items start disabled and are enabled only when there is room to move: with 3 ids,
        // position 0 enables only next, position 2 only back, and position 1 both.
        if (messageIds.size() > 0) {
            if (messagePos > 0) {
                back.setEnabled(true);
            }

            if (messagePos < messageIds.size() - 1) {
                next.setEnabled(true);
            }

            messageId = messageIds.get(messagePos);
        }

    }
}
