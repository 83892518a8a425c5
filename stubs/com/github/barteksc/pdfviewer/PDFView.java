/*
 * Stand-in for the PDF viewer library's view (not served). A PDF renderer is not rebuilt: this is a
 * plain View that layouts can inflate and that keeps the Uri and page it was asked to show.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

public class PDFView extends View {
    private Uri uri;
    private int currentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    /** The document shown, or null before one is loaded. */
    public Uri getUri() {
        return uri;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public class Configurator {
        private final Uri documentUri;
        private int defaultPage;

        private Configurator(Uri documentUri) {
            this.documentUri = documentUri;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public void load() {
            uri = documentUri;
            currentPage = defaultPage;
            invalidate();
        }
    }
}
