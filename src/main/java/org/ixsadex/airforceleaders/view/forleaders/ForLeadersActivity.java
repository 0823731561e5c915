/*
 * Shows the "for leaders" root screen as two swipeable tabs: a digital library list and a protocol
 * categories list. onCreate inflates the layout, links the tab strip to the pager, then installs
 * the inner adapter. That adapter hands out the two fragment instances held in fields and supplies
 * the tab titles. getRootMenuItem reports which root navigation entry this screen belongs to.
 */
package org.ixsadex.airforceleaders.view.forleaders;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import org.ixsadex.airforceleaders.BaseRootActivity;
import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.util.MenuNavigationHelper;

public class ForLeadersActivity extends BaseRootActivity
{
    @Override
    public MenuNavigationHelper.RootMenuItem getRootMenuItem()
    {
        return MenuNavigationHelper.RootMenuItem.FOR_LEADERS;
    }

    private static String PAGER_POS = "pagerPos";

    AppBarLayout appBarLayout = null;
    TabLayout tabLayout = null;
    private ViewPager pager;
    private FragmentPagerAdapter adapter;

    /**
     * Both tab fragments are built once, when the activity is constructed, and the adapter returns
     * these same objects instead of creating new ones.
     */
    private LibraryTypeListView digitalLibraryView = new LibraryTypeListView();
    private ProtocolCategoriesListView protocolsView = new ProtocolCategoriesListView();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forleaders);

        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        pager = (ViewPager) findViewById(R.id.pager);
        // The tab strip is bound before the adapter is set; its tabs take their labels from
        // getPageTitle.
        tabLayout.setupWithViewPager(pager);

        // Setup pager
        adapter = new ForLeadersFragmentPagerAdapter( getSupportFragmentManager() );
        pager.setAdapter(adapter);

    }

    public class ForLeadersFragmentPagerAdapter extends FragmentPagerAdapter
    {
        public ForLeadersFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two pages, so getItem and getPageTitle are only asked for positions 0 and
            // 1.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Return fragment based on tab position

            switch(position) {
                case 0:
                    return digitalLibraryView;
                case 1:
                    return protocolsView;
                default:
                    return null;
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Any position other than 0 gets the protocols title, which with two pages means
            // position 1.
            return position==0 ? ForLeadersActivity.this.getString(R.string.digitalLibrary) : ForLeadersActivity.this.getString(R.string.protocols);
        }

    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

    }

}
