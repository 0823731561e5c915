/*
 * Stand-in for com.folioreader.util.FolioReader: the EPUB reader library is not served here, so
 * opening a book only logs the path it was asked to open.
 */
package com.folioreader.util;

import android.content.Context;
import android.util.Log;

/**
 * Opens EPUB books.
 */
public class FolioReader {
    private static final String TAG = "FolioReader";

    public FolioReader(Context context) {
    }

    /** Logs the path of the book. */
    public void openBook(String path) {
        Log.i(TAG, "openBook " + path);
    }
}
