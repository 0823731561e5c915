/*
 * Shows protocol categories from the API in a grid, each with an image and a name. Each resume
 * reloads with true for both cache flags, and a swipe refresh reloads with false. A successful
 * response is sorted and handed to the adapter, which swaps in the new list and notifies the grid.
 * A tap opens ProtocolListActivity with the tapped category's id and name, read from the adapter's
 * current list.
 */
package org.ixsadex.airforceleaders.view.forleaders;

import android.content.Context;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.model.vo.categories.ProtocolCategory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ProtocolCategoriesListView extends Fragment {

    private View rootView;
    private LayoutInflater inflater;
    private Context context = null;

    ProtocolCategoryListAdapter adapter = null;
    SwipeRefreshLayout swipeRefreshLayout = null;
    ImageLoader imageLoader = null;

    public ProtocolCategoriesListView() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter constructor reads this field, which works because onCreateView runs after
        // onCreate in the fragment lifecycle.
        context = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_protocol_categories_list, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        imageLoader = ImageLoader.getInstance();

        GridView gv = (GridView)rootView.findViewById(R.id.gridView);
        // Starts empty and stays so until a successful response arrives.
        adapter = new ProtocolCategoryListAdapter(new ArrayList<ProtocolCategory>());
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ProtocolListActivity.class);
                // The position indexes the list currently held by the adapter.
                intent.putExtra(ProtocolListActivity.PROTOCOL_CATEGORY_ID, adapter.getProtocolCategories().get(position).id);
                intent.putExtra(ProtocolListActivity.TITLE, adapter.getProtocolCategories().get(position).name);
                startActivity(intent);
            }
        });
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including returning from a protocol list, so the grid is refreshed
        // each time the fragment comes back.
        loadProtocolsCategories(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadProtocolsCategories(false);
        }
    };

    private void loadProtocolsCategories(boolean tryCacheFirst) {
        // The spinner stays on until showProtocolCategories or showUnavailable turns it off.
        swipeRefreshLayout.setRefreshing(true);
        ApiManager.getInstance().getLeadersMobileApi().getProtocolCategories(tryCacheFirst, tryCacheFirst).enqueue(new Callback<List<ProtocolCategory>>() {
            @Override
            public void onResponse(Call<List<ProtocolCategory>> call, Response<List<ProtocolCategory>> response) {

                if (response.isSuccessful()) {
                    List<ProtocolCategory> protocolCategories = response.body();

                    if (protocolCategories != null) {

                        // Sorts the response list in place using ProtocolCategory's natural
                        // ordering, and that sorted order is the display order.
                        Collections.sort(protocolCategories);
                        showProtocolCategories(protocolCategories);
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
            public void onFailure(Call<List<ProtocolCategory>> call, Throwable t) {
                showUnavailable();
            }
        });
    }

    /**
     * Only stops the spinner; whatever categories were shown before stay on screen.
     */
    private void showUnavailable() {
        swipeRefreshLayout.setRefreshing(false);
    }

    private void showProtocolCategories(List<ProtocolCategory> protocolCategories) {

        swipeRefreshLayout.setRefreshing(false);
        // The adapter now holds this same list object, which the click handler indexes by grid
        // position.
        adapter.setProtocolCategories(protocolCategories);
    }

    public class ProtocolCategoryListAdapter extends ArrayAdapter<ProtocolCategory> {

        private List<ProtocolCategory> _protocolCategories = null;
        private int _resId = 0;

        public ProtocolCategoryListAdapter(List<ProtocolCategory> pcEntries) {
            // The layout id passed to the superclass is not what drives rendering, because getView
            // inflates the same layout itself.
            super(context, R.layout.protocol_category_item_view, pcEntries);
            _protocolCategories = pcEntries;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent){
            View ret = convertView;
            // Any exception while binding is logged at debug level, and convertView is returned as
            // it stands, possibly unbound.
            try {
                ProtocolCategory pc = _protocolCategories.get(position);

                if (convertView == null) {
                    ret = inflater.inflate(R.layout.protocol_category_item_view, parent, false);
                }

                ViewGroup linLay = (ViewGroup)ret;
                ImageView iv = (ImageView)linLay.findViewById(R.id.imageView);
                TextView nameText = (TextView)linLay.findViewById(R.id.nameText);

                // A category with no image object still gets a display call, with an empty URL in
                // place of one.
                String thumbUrl = pc.image != null ? pc.image.url : "";

                // Cancelling first stops an image load started for this recycled view's previous
                // category from appearing here.
                imageLoader.cancelDisplayTask(iv);
                imageLoader.displayImage(thumbUrl, iv);
                nameText.setText(pc.name);
            }
            catch(Exception ex) {
                Timber.d("item may have been removed by another thread");
            }
            return ret;
        }

        @Override
        public int getCount() {
            // Reads the swapped-in list rather than the one given to the superclass, so the grid
            // size follows setProtocolCategories.
            return _protocolCategories.size();
        }

        public List<ProtocolCategory> getProtocolCategories() {
            // Returns the live list the grid is drawn from, not a copy, so positions from the grid
            // index it directly.
            return _protocolCategories;
        }

        /**
         * Keeps the caller's list without copying and tells the grid to redraw from it.
         */
        public void setProtocolCategories(List<ProtocolCategory> protocolCategories) {
            _protocolCategories = protocolCategories;
            notifyDataSetChanged();
        }

    }
}
