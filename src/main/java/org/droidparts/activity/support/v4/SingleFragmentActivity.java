package org.droidparts.activity.support.v4;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.droidparts.inner.delegate.SupportDelegate;

/**
 * Activity with single Fragment.
 * 
 * <p>
 * onCreateFragment() - instantiate your Fragment and return it.<br>
 * {@link #getFragment()} can be invoked later, to fetch the instantiated
 * Fragment.
 * 
 * @param F
 *            Fragment's class.
 */
public abstract class SingleFragmentActivity<F extends Fragment> extends
		FragmentActivity {

	private F fragment;

	@Override
	protected void onPreInject() {
		// The delegate sets the content view. onCreate later adds the fragment into it.
		SupportDelegate.singleFragmentActivitySetContentView(this);
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// onCreateFragment is called on every onCreate, including recreation from saved state, so
		// a new instance is made each time.
		fragment = onCreateFragment();
		SupportDelegate.singleFragmentActivityAddFragmentToContentView(this,
				fragment);
	}

	/**
	 * @return The instantiated Fragment.
	 */
	protected F getFragment() {
		// Null until onCreate has run.
		return fragment;
	}

	/**
	 * This method is invoked in onCreate(). You can call {@link #getFragment()}
	 * later, to fetch the instantiated Fragment.
	 * 
	 * @return Instantiated Fragment instance.
	 */
	protected abstract F onCreateFragment();

}
