/*
 * Shows a fixed list of four links on the More screen and opens whichever one the user taps.
 * onCreate builds the MoreLink list, MoreListAdapter draws each link's name, and the click
 * listener looks the tapped row up by position in the same list and calls show(). show() starts a
 * different kind of screen depending on which target the link was built with: a bundled HTML file,
 * another activity, or an external URI.
 */
package org.ixsadex.airforceleaders.view.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixsadex.airforceleaders.BaseRootActivity;
import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.util.MenuNavigationHelper;
import org.ixsadex.airforceleaders.view.common.HtmlActivity;
import org.ixsadex.airforceleaders.view.more.motivationalmessages.MotivationalMessageArchive;

public class MoreActivity extends BaseRootActivity {

    private static final String TAG = MoreActivity.class.getCanonicalName();

    /**
     * The adapter and the click listener both use this list, so a row's position is also its index
     * here; reordering or removing entries changes both views together.
     */
    List<MoreLink> links;
    ListView list;

    @Override
    public MenuNavigationHelper.RootMenuItem getRootMenuItem() {
        return MenuNavigationHelper.RootMenuItem.MORE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more);

        list = (ListView) findViewById(R.id.list);

        // The order of these adds is the order the rows appear on screen.
        links = new ArrayList<>();
        links.add(new MoreLink(getString(R.string.motivationalMessageArchive), MotivationalMessageArchive.class));
        links.add(new MoreLink(getString(R.string.wingmanOnline), Uri.parse(getString(R.string.wingmanOnlineURL))));
        // The constructor that takes a String treats it as a file name, so this link opens in
        // HtmlActivity rather than as a web address.
        links.add(new MoreLink(getString(R.string.militaryOneSource), "military_one_source.html"));
        links.add(new MoreLink(getString(R.string.termsAndConditions), "terms_of_service.html"));

        MoreListAdapter adapter = new MoreListAdapter(this, R.layout.more_list_view_item, links);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // implementation of the OnItemClickListener interface
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // read the item content from ListView
                MoreLink link = links.get(position);
                link.show();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private class MoreListAdapter extends ArrayAdapter<MoreLink> {

        private int resource;

        public MoreListAdapter(Context context, int resource, List<MoreLink> items) {
            super(context, resource, items);
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // The inflated view is cast straight to TextView below, so the item layout's root
                // element must be a TextView.
                view = LayoutInflater.from(getContext()).inflate(resource, null);
            }
            MoreLink item = getItem(position);
            // getItem is backed by the links list, so item is the MoreLink at this row.
            if (item != null) {
                TextView listItemText = (TextView) view;
                if (listItemText != null) {
                    listItemText.setText(item.name);
                }
            }
            return view;
        }
    }

    /**
     * Each constructor sets the name and exactly one target, so the other two target fields stay
     * null.
     */
    private class MoreLink {
        public String name;
        public Uri uri;
        public String file;
        public Class<? extends Activity> activityClass;

        public MoreLink(String name, String file) {
            this.name = name;
            this.file = file;
        }

        public MoreLink(String name, Class<? extends Activity> activityClass) {
            this.name = name;
            this.activityClass = activityClass;
        }

        public MoreLink(String name, Uri uri) {
            this.name = name;
            this.uri = uri;
        }

        /**
         * The targets are checked in the order file, activity class, then URI. The first non-null
         * one decides the screen, and a link with none set does nothing.
         */
        public void show() {
            if(file != null) {
                Intent intent = new Intent(MoreActivity.this, HtmlActivity.class);
                intent.putExtra(HtmlActivity.DETAIL_TITLE, name);
                intent.putExtra(HtmlActivity.DETAIL_FILE, file);
                startActivity(intent);
            } else if(activityClass != null) {
                Intent intent = new Intent(MoreActivity.this, activityClass);
                startActivity(intent);
            } else if(uri != null) {
                // This intent names no component, so the system picks an app that can view the
                // URI.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            }
        }
    }
}
