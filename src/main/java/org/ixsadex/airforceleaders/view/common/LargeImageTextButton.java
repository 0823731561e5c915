/*
 * Composite button that inflates its own layout and fills its image, text and text background from
 * XML attributes of the LargeImageTextButton styleable. Both constructors need an AttributeSet, so
 * it is built from layout XML.
 */
package org.ixsadex.airforceleaders.view.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ixsadex.airforceleaders.R;

/**
 * Customized image button component with text part of button
 */
public class LargeImageTextButton extends LinearLayout {

    public LargeImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LargeImageTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        //inflate base view - custom button
        inflate(context, R.layout.large_image_text_button_view, this);

        //retrieve the attributes set in the layout xml
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.LargeImageTextButton);

        //reset the image icon
        Drawable icon = styledAttrs.getDrawable(1);
        // Index 1 of the styleable holds the icon; when it is absent, the image from the inflated
        // layout stays.
        if (icon != null) {
            ImageView imageView = (ImageView) findViewById(R.id.imageView);
            imageView.setImageDrawable(icon);
        }

        //update the text value - for button
        String btnText = styledAttrs.getString(2);
        // Index 2 holds the text; a missing value leaves the layout's default text.
        if (btnText != null) {
            TextView textView = (TextView) findViewById(R.id.textView);
            textView.setText(btnText);
        }

        // Index 0 is the text background color, falling back to transparentLightGrey when the
        // attribute is unset.
        int textLayoutBackgroundColor = styledAttrs.getColor(0, getResources().getColor(R.color.transparentLightGrey));
        findViewById(R.id.textView).setBackgroundColor(textLayoutBackgroundColor);
        // Recycled only after the last read, since the TypedArray must not be used afterwards.
        styledAttrs.recycle();
    }
}
