/*
 * Stand-in for com.github.barteksc.pdfviewer.scroll.ScrollHandle: the PDF renderer library is not
 * served here. A handle is only something handed to PDFView's configurator.
 */
package com.github.barteksc.pdfviewer.scroll;

/**
 * A drag handle for scrolling a PDFView.
 */
public interface ScrollHandle {
}
