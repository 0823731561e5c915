/*
 * Shows a PDF file named by the launching intent. SOURCE_NAME becomes the screen title, and
 * SOURCE_PATH is the file path loaded into a PDFView with vertical swiping, annotation rendering
 * and a scroll handle.
 */
package org.ixsadex.airforceleaders.view.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;

import org.ixsadex.airforceleaders.R;

public class PdfActivity extends AppCompatActivity {
    private final static String TAG = "PdfActivity";
    public final static String SOURCE_NAME = "SOURCE_NAME";
    public final static String SOURCE_PATH = "SOURCE_PATH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        init();
    }

    private void init() {
        PDFView pdfView = (PDFView) findViewById(R.id.pdfView);

        // Set doc specific attributes
        Intent intent = getIntent();
        // Without an intent or a SOURCE_PATH extra, nothing is loaded and the view stays empty.
        if (intent!=null) { // expects intent to load pdf doc
            // Exceptions from reading the extras or setting up the viewer are caught and logged
            // under TAG, so the screen stays open.
            try {
                setTitle(intent.getStringExtra(SOURCE_NAME));

                String path = intent.getStringExtra(SOURCE_PATH);
                if(path!=null) {
                    pdfView.fromFile(new File(path)) // path object
                            .enableSwipe(true) // allows changing pages using swipe
                            .swipeHorizontal(false)
                            .enableAnnotationRendering(true) // render annotations (such as comments, colors or forms)
                            .scrollHandle(new DefaultScrollHandle(this))
                            .load();

                }
            }
            catch(Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }
}
