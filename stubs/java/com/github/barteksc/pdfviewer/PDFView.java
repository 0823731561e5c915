/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView: the PDF renderer library is not served
 * here. The view draws nothing; loading only makes it keep the file, which getFile() returns.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.File;

/**
 * A view that a layout can hold and that is given a PDF file to show.
 */
public class PDFView extends View {
    private File file;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts configuring a load of the file; nothing happens until {@link Configurator#load()}. */
    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** The file last given to load, or null if none was loaded. */
    public File getFile() {
        return file;
    }

    /**
     * Display options for one load. Nothing is rendered, so the options are accepted and unused.
     */
    public class Configurator {
        private final File file;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enableAnnotationRendering) {
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            return this;
        }

        /** Makes the view keep the file. */
        public void load() {
            PDFView.this.file = file;
        }
    }
}
