/*
 * Shows the library items of one type, taken from the launching intent, grouped by list name in a
 * two-column grid with full-width group header rows. onCreate sets the title, wires
 * swipe-to-refresh, builds the adapter and grid layout, then starts the first load. The network
 * callback turns the items into LibList groups. The adapter flattens those groups into one
 * sequence of header and item view models, and that sequence drives view types, span sizes and
 * click lookups. Tapping an item row opens LibraryItemDetailActivity with the item's id and the
 * current screen title.
 */
package org.ixsadex.airforceleaders.view.forleaders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.ixsadex.airforceleaders.BaseCrashlyticsActivity;
import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.model.vo.library.AppList;
import org.ixsadex.airforceleaders.model.vo.library.LibraryItem;
import org.ixsadex.airforceleaders.util.AppFileUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class LibraryListActivity extends BaseCrashlyticsActivity implements SwipeRefreshLayout.OnRefreshListener {
    private Context context = null;
    String libraryListType = "";
    SwipeRefreshLayout srl = null;
    RecyclerView rv = null;
    LibraryListAdapter llAdapter = null;
    ImageLoader imageLoader = null;

    public static String LIBRARY_LIST_TYPE = "LIBRARY_LIST_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        libraryListType = getIntent().getStringExtra(LIBRARY_LIST_TYPE);
        // Starts at the book title, so a type string that matches no case keeps the book list
        // title.
        int title = R.string.bookList;
        switch(libraryListType) {
            case LibraryItem.TYPE_BOOK: title = R.string.bookList; break;
            case LibraryItem.TYPE_JOURNAL: title = R.string.journals; break;
            case LibraryItem.TYPE_WEB_PUB: title = R.string.webPubs; break;
            case LibraryItem.TYPE_TED_TALK: title = R.string.tedTalks; break;
            case LibraryItem.TYPE_FILM: title = R.string.filmList; break;
        }
        setTitle(title);
        imageLoader = ImageLoader.getInstance();
        setContentView(R.layout.activity_library_list_view);

        srl = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        srl.setOnRefreshListener(this);
        rv = (RecyclerView)findViewById(R.id.recyclerView);
        // The adapter starts with no groups and is filled only when showItems runs after a
        // successful response.
        llAdapter = new LibraryListAdapter(context, new ArrayList<LibList>());

        llAdapter.setClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // getAdapterPosition can report no position for a row being removed, which
                    // makes the list lookup throw; the catch logs that instead of crashing.
                    LibraryItem item = llAdapter.getLibraryItemAtPos(position);
                    Intent intent = new Intent(context, LibraryItemDetailActivity.class);
                    intent.putExtra(LibraryItemDetailActivity.LIBRARY_ITEM_ID, item.id);
                    intent.putExtra(LibraryItemDetailActivity.TITLE, getTitle());
                    startActivity(intent);
                }
                catch (Exception ex) {
                    Timber.e(ex, "could not show library item detail view");
                }
            }
        });
        rv.setAdapter(llAdapter);
        // Spans are per row of two columns, e.g. a header followed by three items lays out as
        // header (2 spans), items 1 and 2 sharing a row, then item 3 alone before the next
        // full-width header.
        final GridLayoutManager lm = new GridLayoutManager(context, 2);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // group headers span the full row
                return llAdapter.isHeader(position) ? lm.getSpanCount() : 1;
            }
        });
        rv.setLayoutManager(lm);
        // The first load passes true for the cache flags, while a swipe refresh passes false.
        loadLibraryItems(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        loadLibraryItems(false);
    }

    private void loadLibraryItems(boolean tryCacheFirst) {
        // The spinner stays on until one of the callbacks reaches showItems or showUnavailable.
        srl.setRefreshing(true);
        // The same tryCacheFirst value is passed for both boolean arguments; the request runs
        // asynchronously and the callbacks update views.
        ApiManager.getInstance().getLeadersMobileApi().getLibraryItems(tryCacheFirst, tryCacheFirst, libraryListType).enqueue(new Callback<List<LibraryItem>>() {
            @Override
            public void onResponse(Call<List<LibraryItem>> call, Response<List<LibraryItem>> response) {

                if (response.isSuccessful()) {
                    List<LibraryItem> lis = response.body();

                    if (lis != null) {
                        showItems(lis);
                    }
                    else {
                        showUnavailable();
                    }
                }
                else {
                    showUnavailable();
                }
            }

            @Override
            public void onFailure(Call<List<LibraryItem>> call, Throwable t) {
                showUnavailable();
            }
        });
    }

    /**
     * Only stops the spinner, so a failed or empty-bodied response leaves the previously shown
     * groups in place.
     */
    private void showUnavailable() {
        srl.setRefreshing(false);
    }

    private void showItems(List<LibraryItem> libraryItems) {
        srl.setRefreshing(false);

        // Groups are keyed by list name, e.g. item X in lists A and B plus item Y in list A gives
        // A with X and Y and B with X, so an item can appear under several headers.
        Hashtable<String, LibList> libLists = new Hashtable<>();

        // An empty response shows the status text and leaves the table empty, which clears the
        // grid below.
        if (libraryItems.size() == 0) {
            View statusText = findViewById(R.id.statusText);
            statusText.setVisibility(View.VISIBLE);
        }
        else {
            View statusText = findViewById(R.id.statusText);
            statusText.setVisibility(View.GONE);
            for (LibraryItem li : libraryItems) {
                // Items with a null or empty lists field belong to no group and are not shown.
                if (li.lists != null && li.lists.size() > 0) {
                    for (AppList al : li.lists) {
                        if (!libLists.containsKey(al.name)) {
                            LibList nll = new LibList();
                            nll.name = al.name;
                            libLists.put(al.name, nll);
                        }
                        LibList ll = libLists.get(al.name);
                        ll.items.add(li);
                    }
                }
            }
        }

        // Hashtable.values() has no defined order, so the order of groups on screen can differ
        // between loads.
        ArrayList<LibList> lists = new ArrayList<LibList>(libLists.values());
        llAdapter.setLibLists(lists);
        llAdapter.notifyDataSetChanged();
    }

    /**
     * One group: its name becomes a header row and its items follow it in insertion order.
     */
    private class LibList {
        public String name = null;
        public List<LibraryItem> items = new ArrayList<>();
    }

    /**
     * Receives the adapter position of a tapped item row; header rows never call it.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public class LibraryListAdapter extends RecyclerView.Adapter<LibraryListAdapter.ViewHolder> {

        private static final int ITEM_VIEW_TYPE_HEADER = 0;
        private static final int ITEM_VIEW_TYPE_ITEM = 1;
        /**
         * Flattened rows in display order; a row is a header exactly when its groupTitle is
         * non-null.
         */
        private List<ViewModel> _viewModels = new ArrayList<>();
        private ArrayList<LibList> _libLists = null;
        private LayoutInflater mInflater;
        private ItemClickListener mClickListener;

        public LibraryListAdapter(Context context, ArrayList<LibList> libLists) {
            this.mInflater = LayoutInflater.from(context);
            setLibLists(libLists);
        }

        /**
         * Rebuilds the flattened rows from scratch, e.g. groups A with 2 items and B with 1 give 5
         * rows: A, item, item, B, item. It does not notify the view itself, so showItems calls
         * notifyDataSetChanged after it.
         */
        public void setLibLists(ArrayList<LibList> libLists) {
            _libLists = libLists;
            _viewModels = new ArrayList<ViewModel>();
            for (LibList ll : libLists) {
                ViewModel groupVm = new ViewModel();
                groupVm.groupTitle = ll.name;
                _viewModels.add(groupVm);
                for (LibraryItem li : ll.items) {
                    ViewModel vm = new ViewModel();
                    vm.item = li;
                    _viewModels.add(vm);
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;

            // Header rows get the group label layout and every other view type gets the item
            // layout.
            switch(viewType) {
                case ITEM_VIEW_TYPE_HEADER:
                    view = mInflater.inflate(R.layout.library_list_item_group_label_view, parent, false);
                    break;
                default:
                    view = mInflater.inflate(R.layout.library_item_item_view, parent, false);
                    break;
            }

            return new ViewHolder(view, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            return isHeader(position) ? ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ITEM;
        }

        public boolean isHeader(int position) {
            return _viewModels.get(position).groupTitle != null;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ViewModel vm = _viewModels.get(position);

            if (isHeader(position)) {
                holder.titleText.setText(vm.groupTitle);
            }
            else {
                LibraryItem li = vm.item;
                // Cancelling first stops a load started for this recycled ImageView's previous row
                // from landing on the new row.
                String url = AppFileUtil.getThumbnailUrlFromAppFileList(li.files, true);
                imageLoader.cancelDisplayTask(holder.iv);
                imageLoader.displayImage(url, holder.iv);
                holder.titleText.setText(li.title);
                holder.publishedText.setText(li.getPublishedInfo(context));
            }
        }

        @Override
        public int getItemCount() {
            return _viewModels.size();
        }

        // convenience method for getting data at click position
        public LibraryItem getLibraryItemAtPos(int position) {
            // Returns null for header rows, since only item rows have an item set.
            return _viewModels.get(position).item;
        }

        // allows clicks events to be caught
        public void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
        }

        // stores and recycles views as they are scrolled off screen
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView iv;
            public TextView titleText;
            public TextView publishedText;

            /**
             * Header holders leave iv and publishedText null and get no click listener, so only
             * item rows respond to taps and only item binding touches those views.
             */
            public ViewHolder(View itemView, int viewType) {
                super(itemView);

                this.titleText = (TextView)itemView.findViewById(R.id.titleText);
                switch(viewType) {
                    case ITEM_VIEW_TYPE_HEADER:
                        // Header layout
                        break;
                    case ITEM_VIEW_TYPE_ITEM:
                    default:
                    // Item layout - default type
                        this.iv = (ImageView)itemView.findViewById(R.id.imageView);
                        this.publishedText = (TextView)itemView.findViewById(R.id.publishedText);
                        itemView.setOnClickListener(this);
                        break;
                }
            }

            @Override
            public void onClick(View view) {
                // The position is read at tap time, so it reflects the adapter's current rows.
                if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
            }
        }

        // encapsulates each view item - headers and items
        public class ViewModel {
            /**
             * Null on header rows.
             */
            public LibraryItem item;
            /**
             * Null on item rows; its presence is what marks a header.
             */
            public String groupTitle;
        }
    }
}
