/*
 * Shows one library item in a hosted fragment and lets the user step to the previous or next item
 * of the same type with menu buttons. onCreate reads the item id and title from the launching
 * intent. onResume and each step push the current id to the fragment found by tag. Each time the
 * options menu is prepared, the full item list is fetched asynchronously and filtered to the
 * current item's type. updateMenu then uses that id list and position to enable the buttons and
 * choose the current id.
 */
package org.ixsadex.airforceleaders.view.forleaders;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.ixsadex.airforceleaders.BaseCrashlyticsActivity;
import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.model.vo.library.LibraryItem;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LibraryItemDetailActivity extends BaseCrashlyticsActivity
{
    public static String LIBRARY_ITEM_ID = "LIBRARY_ITEM_ID";
    public static String TITLE = "TITLE";

    private String libraryItemId = null;
    private String title = null;

    /**
     * Kept from onPrepareOptionsMenu so the asynchronous callback and the step methods can reach
     * the back and next menu items.
     */
    private Menu menu;
    private ArrayList<String> itemIds = new ArrayList<>();
    private int itemPos;
    private String type = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        libraryItemId = getIntent().getStringExtra(LIBRARY_ITEM_ID);
        title = getIntent().getStringExtra(TITLE);

        if(title!=null)
        {
            setTitle(title);
        }

        setContentView(R.layout.activity_library_item_detail);


    }

    @Override
    protected void onResume() {
        super.onResume();

        loadItem();

    }

    private void loadItem()
    {
        if(libraryItemId!=null) {

            // The fragment is looked up by tag on every call; passing true makes it fetch and
            // render the given id immediately.
            LibraryItemView frag = (LibraryItemView) getSupportFragmentManager().findFragmentByTag("libraryItemView");
            frag.setLibraryItemId(libraryItemId, true);

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.library_item_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        this.menu = menu;

        Call<List<LibraryItem>> itemsListCall = ApiManager.getInstance().getLeadersMobileApi().getLibraryItems(true, true, null);
        itemsListCall.enqueue(new Callback<List<LibraryItem>>() {
            @Override
            public void onResponse(Call<List<LibraryItem>> call, Response<List<LibraryItem>> response) {

                if(response.isSuccessful() && response.body() != null) {

                    itemIds = new ArrayList<>();

                    // First determine the current item's type
                    for (LibraryItem libraryItem : response.body()) {
                        if(libraryItemId!=null && libraryItemId.equals(libraryItem.id)) {
                            type = libraryItem.type;
                        }
                    }

                    // Now add items for type
                    int k = 0;
                    // k counts only items of the matching type, so itemPos becomes an index into
                    // itemIds. For types A, B, A, A with the current item third, itemIds holds
                    // three ids and itemPos is 1. While type is null, no item matches and the list
                    // stays empty.
                    for (LibraryItem libraryItem : response.body()) {
                        if(libraryItem.type.equals(type)) {
                            itemIds.add(libraryItem.id);
                            if(libraryItemId!=null && libraryItemId.equals(libraryItem.id)) {
                                itemPos = k;
                            }
                            k++;
                        }
                    }

                    updateMenu();

                } else {
                    // A failed or empty response clears the list, which leaves both step buttons
                    // disabled.
                    itemIds = new ArrayList<>();
                    updateMenu();
                }


            }

            @Override
            public void onFailure(Call<List<LibraryItem>> call, Throwable t) {
                itemIds = new ArrayList<>();
                updateMenu();
            }
        });

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId ()) {
            case android.R.id.home:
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

    private void goBack()
    {
        // updateMenu must run before loadItem: it clamps itemPos and copies the id at that
        // position into libraryItemId, which loadItem then sends to the fragment.
        itemPos--;
        updateMenu();
        loadItem();
    }

    private void goNext()
    {
        itemPos++;
        updateMenu();
        loadItem();
    }

    private void updateMenu()
    {
        final MenuItem backItem = menu.findItem(R.id.back);
        final MenuItem nextItem = menu.findItem(R.id.next);
        backItem.setEnabled(false);
        nextItem.setEnabled(false);

        // Clamps itemPos into 0..size-1. With an empty list the first check sets it to -1 and the
        // second back to 0, no button is enabled, and libraryItemId is left unchanged. With three
        // ids and itemPos 2, back is enabled and next stays disabled.
        if (itemPos > itemIds.size() - 1)
            itemPos = itemIds.size() - 1;
        if (itemPos < 0)
            itemPos = 0;
        if (itemIds.size() > 0) {
            if (itemPos > 0) {
                backItem.setEnabled(true);
            }
            if (itemPos < itemIds.size() - 1) {
                nextItem.setEnabled(true);
            }
            libraryItemId = itemIds.get(itemPos);
        }
    }

}
