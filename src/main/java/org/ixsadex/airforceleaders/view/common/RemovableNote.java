package org.ixsadex.airforceleaders.view.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.ixsadex.airforceleaders.R;

/**
 * Customized Removable Note Component
 */
public class RemovableNote extends RelativeLayout {

    public RemovableNote(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RemovableNote(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Attributes 0 and 1 fill the two text lines. A missing value hides its line with GONE, so it
     * takes no space.
     */
    private void init(Context context, AttributeSet attrs) {
        //inflate base view - custom note
        inflate(context, R.layout.removable_note, this);

        //retrieve the attributes set in the layout xml
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.RemovableNote);

        //set the textbox text value
        TextView tv1 = (TextView) findViewById(R.id.textView1);
        String tv1_value = styledAttrs.getString(0);
        if (tv1_value != null){
            tv1.setVisibility(View.VISIBLE);
            tv1.setText(tv1_value);
        } else {
            tv1.setVisibility(View.GONE);
        }
        //set the textbox text value
        TextView tv2 = (TextView) findViewById(R.id.textView2);
        String tv2_value = styledAttrs.getString(1);
        if (tv2_value != null){
            tv2.setVisibility(View.VISIBLE);
            tv2.setText(tv2_value);
        } else {
            tv2.setVisibility(View.GONE);
        }
        styledAttrs.recycle();

        //add a blank click listener to prevent click going to underlying elements
        findViewById(R.id.linearLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { /* do nothing */ }
        });
    }

    /**
     * Listeners go on the inner layout, not on this view. A null listener clears the handler, but
     * the layout stays clickable, so clicks still stop there.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        findViewById(R.id.linearLayout).setOnClickListener(listener);
    }

    /**
     * Only the remove button gets this listener. This class never removes the note itself; the
     * listener must do it.
     */
    public void setOnRemoveClickListener(OnClickListener listener) {
        findViewById(R.id.removeButton).setOnClickListener(listener);
    }
}
