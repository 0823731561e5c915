/*
 * Builds a root screen whose two tabs share one ViewPager. onCreate inflates the layout, ties the
 * TabLayout to the pager and then gives the pager its adapter. The adapter hands out two fragments
 * that were made when the activity object was constructed: position 0 is the latest message and
 * position 1 the list of past messages. The options menu adds a settings entry that starts the
 * message settings screen.
 */
package org.ixsadex.airforceleaders.view.messages;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import org.ixsadex.airforceleaders.BaseRootActivity;
import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.util.MenuNavigationHelper;

/**
 * Root screen with two tabs: the latest leadership message and the list of past messages. Its menu
 * opens the notification settings.
 */
public class MessagesActivity extends BaseRootActivity
{
    @Override
    public MenuNavigationHelper.RootMenuItem getRootMenuItem()
    {
        return MenuNavigationHelper.RootMenuItem.MESSAGES;
    }

    AppBarLayout appBarLayout = null;
    TabLayout tabLayout = null;
    private ViewPager pager;
    private FragmentPagerAdapter adapter;

    /**
     * A null id makes MessageView show the first message of the list, the latest one.
     */
    private MessageView latestMessageView = MessageView.newInstance(null);
    /**
     * Both fragments are made with the activity, so getItem hands back these same instances and
     * never creates new ones.
     */
    private MessagesListView pastMessagesView = new MessagesListView();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messages);

        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        pager = (ViewPager) findViewById(R.id.pager);
        // Tab titles come from the pager adapter's getPageTitle.
        tabLayout.setupWithViewPager(pager);

        // Setup pager
        adapter = new MessageFragmentPagerAdapter( getSupportFragmentManager() );
        // The tabs are built when the adapter arrives, because a TabLayout set up with a pager
        // follows that pager's adapter.
        pager.setAdapter(adapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messages_menu, menu);
        // The settings item is inflated first, and the base class's result still decides whether
        // the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, MessageSettingsActivity.class));
            // Returning true marks the click as handled, and every other item goes on to the base
            // class.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class MessageFragmentPagerAdapter extends FragmentPagerAdapter
    {
        public MessageFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // There are always two pages, and getItem and getPageTitle map any position other than
            // 0 to past messages.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Return fragment based on tab position
            return position == 0 ? latestMessageView : pastMessagesView;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? MessagesActivity.this.getString(R.string.latestMessage) : MessagesActivity.this.getString(R.string.pastMessages);
        }

    }

}
