/*
 * Provides a tab bar of five buttons above a content area that subclasses or layouts fill with
 * their own views. The constructors inflate the shared layout, collect the buttons into a list in
 * a fixed order and give every button one listener. That listener turns a tapped button's list
 * index into a root menu item and hands it to MenuNavigationHelper for navigation. setSelectedItem
 * uses the same index to mark the current tab. Once the content area has been found, every addView
 * overload redirects children into it instead of into this layout.
 */
package org.ixsadex.airforceleaders.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.util.MenuNavigationHelper;

/**
 * Root View to Subclass to help simplify creating determining correct activity views
 */
public class BaseRootTabsView extends RelativeLayout {

    /**
     * Container that receives child views after init; it is null until init finds it, and stays
     * null in the layout editor, which makes the addView overrides fall back to this layout.
     */
    private RelativeLayout content;
    private Button news;
    private Button mtf;
    private Button healthcare;
    private Button education;
    private Button more;

    //simpler to manage them if added to a list
    private ArrayList<Button> buttons = new ArrayList<>();


    public BaseRootTabsView(Context context) {
        super(context);
        init();
    }

    public BaseRootTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseRootTabsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        //inflate the tab group - base view (with content area))
        inflate(getContext(), R.layout.base_root_tabs_view, this);

        // In the layout editor the lookups are skipped, so content stays null and the button list
        // stays empty, leaving setSelectedItem and the click loop with nothing to do.
        if (!isInEditMode() ) {

            content = (RelativeLayout)findViewById(R.id._content);
            news = (Button)findViewById(R.id._news);
            mtf = (Button)findViewById(R.id._mtf);
            healthcare = (Button)findViewById(R.id._healthcare);
            education = (Button)findViewById(R.id._education);
            more = (Button)findViewById(R.id._more);

            //add buttons to list to simplify management
            buttons.add(news);
            // Together with the news add above, this order fixes each button's index: news 0, mtf
            // 1, healthcare 2, education 3, more 4. Both onClick and setSelectedItem depend on it.
            buttons.add(mtf);
            buttons.add(healthcare);
            buttons.add(education);
            buttons.add(more);

            //set the click listeners - for each button
            for (int i=0; i<buttons.size(); i++) {
                buttons.get(i).setOnClickListener(buttonListener);
            }
        }

    }

    ///
    /// Public Access: Interface Methods
    ///

    //button listener method - the button's list position selects the menu item
    private OnClickListener buttonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i=0; i<buttons.size(); i++) {
                if (v == buttons.get(i)) {
                    // The matching list index is passed to RootMenuItem.getItem, so tapping the
                    // third button (index 2) requests the item for 2.
                    MenuNavigationHelper.gotoMenuActivity(getContext(), MenuNavigationHelper.RootMenuItem.getItem(i));
                }
            }
        }
    };

    //method to update look of view based on item passed in
    public void setSelectedItem(MenuNavigationHelper.RootMenuItem item) {
        for (int i=0; i<buttons.size(); i++) {
            Button b = buttons.get(i);
            // The selected tab is also disabled so it cannot be tapped again; an item whose
            // getValue is 2 marks healthcare selected and disabled and leaves the other four
            // enabled.
            boolean isSel = i==item.getValue();
            b.setSelected(isSel);
            b.setEnabled(!isSel);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The inflate call in init adds views while content is still null, so the base layout
        // itself lands in this view; after init, children added by subclasses or XML go into the
        // content area. The other overloads follow the same rule.
        if(content==null) {
            super.addView(child, index, params);
        } else {
            content.addView(child, index, params);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if(content==null) {
            super.addView(child, params);
        } else {
            content.addView(child, params);
        }
    }

    @Override
    public void addView(View child, int width, int height) {
        if(content==null) {
            super.addView(child, width, height);
        } else {
            content.addView(child, width, height);
        }
    }

    @Override
    public void addView(View child, int index) {
        if(content==null) {
            super.addView(child, index);
        } else {
            content.addView(child, index);
        }
    }

    @Override
    public void addView(View child) {
        if(content==null) {
            super.addView(child);
        } else {
            content.addView(child);
        }
    }
}
