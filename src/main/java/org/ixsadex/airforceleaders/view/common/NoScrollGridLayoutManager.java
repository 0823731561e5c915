/*
 * GridLayoutManager that reports it cannot scroll vertically, leaving horizontal behaviour to the
 * base class.
 */
package org.ixsadex.airforceleaders.view.common;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

public class NoScrollGridLayoutManager extends GridLayoutManager {
    private boolean isScrollEnabled = false;

    public NoScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public NoScrollGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public NoScrollGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean canScrollVertically() {
        // isScrollEnabled starts false and nothing in the class sets it, so this returns false
        // whatever the base class reports.
        return isScrollEnabled && super.canScrollVertically();
    }
}
