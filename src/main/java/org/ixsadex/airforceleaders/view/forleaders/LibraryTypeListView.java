/*
 * Shows a grid of five fixed image tiles, one per library type. Tapping a tile opens
 * LibraryListActivity with that tile's type string as the list type. ImageAdapter keeps the types
 * and images in two parallel arrays, and each grid position reads the same index from both.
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.model.vo.library.LibraryItem;

public class LibraryTypeListView extends Fragment {

    private View rootView;
    private LayoutInflater inflater;

    public LibraryTypeListView() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_library_list, container, false);

        // The grid's content comes entirely from ImageAdapter's fixed arrays, with no network
        // load.
        GridView gridView = (GridView)rootView.findViewById(R.id.gridView);
        gridView.setAdapter(new ImageAdapter(getContext()));
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
        }
    };

    private void showUnavailable(){}

    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * Parallel to mThumbIds: index i here is the type opened by the tile showing image i, and
         * this order is the tile order.
         */
        private String[] types = {LibraryItem.TYPE_BOOK, LibraryItem.TYPE_FILM, LibraryItem.TYPE_TED_TALK, LibraryItem.TYPE_WEB_PUB, LibraryItem.TYPE_JOURNAL};
        private Integer[] mThumbIds = {
                R.drawable.dl_book_list,
                R.drawable.dl_film_list,
                R.drawable.dl_ted,
                R.drawable.dl_web_pubs,
                R.drawable.dl_journals
        };

        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            // The count comes from the image array, so both arrays must keep the same length for
            // types[position] to stay in range.
            return mThumbIds.length;
        }

        @Override
        public Object getItem(int position) {
            // No item objects or ids are exposed; each tile handles its own click instead of going
            // through the grid's item click.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ImageView imageView;
            // A recycled view keeps its size, scaling and padding, and only the image and click
            // listener are replaced below.
            if (view == null) {
                // if it's not recycled, initialize some attributes
                imageView = new ImageView(getContext());
                imageView.setLayoutParams(new AbsListView.LayoutParams(509, 504));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(0, 12, 0, 12);
            } else {
                imageView = (ImageView) view;
            }
            imageView.setImageResource(mThumbIds[position]);
            // Setting a new listener on every bind replaces the old one, so a recycled tile opens
            // the type for its current position.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LibraryListActivity.class);
                    intent.putExtra(LibraryListActivity.LIBRARY_LIST_TYPE, types[position]);
                    startActivity(intent);
                }
            });
            return imageView;
        }
    }
}
