package org.droidparts.activity.support.v7;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Fragment based tabbed activity.
 * 
 * @deprecated Use ViewPager instead.
 */
@Deprecated
public class TabbedAppCompatActivity extends AppCompatActivity {

	/**
	 * Bundle key under which the selected tab position is saved.
	 */
	private static final String CURR_TAB = "__curr_tab__";

	/**
	 * Index i holds the fragments of the action bar tab at position i. Only addTab keeps the two
	 * aligned, which is why tabs should not be added straight to the action bar.
	 */
	private final ArrayList<Fragment[]> fragmentsOnTab = new ArrayList<>();
	/**
	 * Fragments hidden through setFragmentVisible(false) stay hidden even while their tab is
	 * selected, until they are made visible again.
	 */
	private final HashSet<Fragment> manuallyHiddenFragments = new HashSet<>();

	private int enterAnimation;
	private int exitAnimation;

	private final ActionBar.TabListener tabListener = new ActionBar.TabListener() {

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction trx) {
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction trx) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction trx) {
			// Uses the transaction supplied by the action bar, so nothing is committed here.
			showFragmentsForCurrentTab(trx);
			onTabChanged(getCurrentTab());
		}
	};

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_TABS);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CURR_TAB, getCurrentTab());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// Falls back to the first tab when no position was saved.
		setCurrentTab(savedState.getInt(CURR_TAB, 0));
	}

	/**
	 * Add a tab, the simple version. Recommended to ALWAYS use it, rather than
	 * Action Bar .addTab().
	 * 
	 * @param tab
	 *            The tab to add.
	 * @param fragments
	 *            The Fragments to attach to the tab.
	 */
	public void addTab(ActionBar.Tab tab, Fragment... fragments) {
		addTab(fragmentsOnTab.size(), tab, fragments);
	}

	/**
	 * Add a tab, specifying position. Recommended to ALWAYS use it, rather than
	 * Action Bar .addTab().
	 * 
	 * @param position
	 *            The position at which to add the tab.
	 * @param tab
	 *            The tab to add.
	 * @param fragments
	 *            The Fragments to attach to the tab.
	 */
	public void addTab(int position, ActionBar.Tab tab, Fragment... fragments) {
		tab.setTabListener(tabListener);
		getSupportActionBar().addTab(tab, position);
		// Inserted at the same position as the action bar tab, so later tabs shift along with it.
		fragmentsOnTab.add(position, fragments);
		FragmentTransaction trx = getSupportFragmentManager()
				.beginTransaction();
		// Outside a tab callback there is no supplied transaction, so this one is opened and
		// committed here.
		showFragmentsForCurrentTab(trx);
		trx.commit();
	}

	public void setCustomAnimations(int enterAnimation, int exitAnimation) {
		this.enterAnimation = enterAnimation;
		this.exitAnimation = exitAnimation;
	}

	/**
	 * Set the current tab at the specified position.
	 * 
	 * @param position
	 *            The position at which to show tab.
	 */
	public void setCurrentTab(int position) {
		getSupportActionBar().setSelectedNavigationItem(position);
	}

	/**
	 * Get the currently selected tab position.
	 */
	public int getCurrentTab() {
		return getSupportActionBar().getSelectedTab().getPosition();
	}

	/**
	 * Override this method to react on tab changes.
	 * 
	 * @param position
	 *            The position at which to show tab.
	 */
	protected void onTabChanged(int position) {
	}

	@Override
	public void setFragmentVisible(boolean visible, Fragment... fragments) {
		for (Fragment f : fragments) {
			if (visible) {
				manuallyHiddenFragments.remove(f);
				// Making a fragment visible only shows it at once if it belongs to the current
				// tab. Otherwise it just leaves the hidden set and appears when its tab is
				// selected.
				Fragment[] shownForTab = fragmentsOnTab.get(getCurrentTab());
				for (Fragment ff : shownForTab) {
					if (f == ff) {
						super.setFragmentVisible(true, f);
						break;
					}
				}
			} else {
				manuallyHiddenFragments.add(f);
				super.setFragmentVisible(false, f);
			}
		}
	}

	private void showFragmentsForCurrentTab(FragmentTransaction fragmentTx) {
		int currentTab = getCurrentTab();
		// Custom animations apply only when both resources are nonzero.
		if (enterAnimation != 0 && exitAnimation != 0) {
			fragmentTx.setCustomAnimations(enterAnimation, exitAnimation);
		}
		// Every tab's fragments are hidden except the current tab's, which are shown unless
		// manually hidden.
		for (int tab = 0; tab < fragmentsOnTab.size(); tab++) {
			Fragment[] fragments = fragmentsOnTab.get(tab);
			boolean show = tab == currentTab;
			for (Fragment f : fragments) {
				if (show) {
					if (!manuallyHiddenFragments.contains(f)) {
						fragmentTx.show(f);
					}
				} else {
					fragmentTx.hide(f);
				}
			}
		}
	}

}
