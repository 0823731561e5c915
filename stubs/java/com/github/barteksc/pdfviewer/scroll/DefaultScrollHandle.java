/*
 * Stand-in for com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle: the PDF renderer library
 * is not served here, and since nothing is rendered the handle draws nothing.
 */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

/**
 * The stock scroll handle.
 */
public class DefaultScrollHandle implements ScrollHandle {

    public DefaultScrollHandle(Context context) {
    }
}
