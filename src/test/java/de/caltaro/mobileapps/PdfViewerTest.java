/*
 * Robolectric tests for the PdfViewer activity. They check which file it opens, from a VIEW
 * intent's data or from the FILE_PATH_EXTRA extra, and how its Share item hands the file out as a
 * file-provider content URI. They also check that a recreated viewer keeps its file. open() runs
 * each activity through setup, view() finds its PDFView, and share() drives the options menu and
 * returns the started intent.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.github.barteksc.pdfviewer.PDFView;

import de.caltaro.FileProviderCache;
import de.caltaro.smartprobesappgen2.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {
    /**
     * Only a path: report.pdf is never written by these tests, so opening and sharing it must not
     * need the file's content.
     */
    private final File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.pdf");

    @Before
    public void clearFileProviderCache() {
        FileProviderCache.clear();
    }

    private static ActivityController<PdfViewer> open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the PDFView is loaded
        // before it is read.
        return Robolectric.buildActivity(PdfViewer.class, intent).setup();
    }

    private static PDFView view(PdfViewer viewer) {
        return viewer.findViewById(R.id.pdfView);
    }

    /** Taps the share item, expecting it handled or not; answers the started intent, or null when nothing was started. */
    private static Intent share(PdfViewer viewer, boolean handled) {
        RoboMenu menu = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(menu);
        assertEquals("Share", menu.findItem(R.id.share).getTitle().toString());
        assertEquals(handled, viewer.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        // getNextStartedActivity answers null when onOptionsItemSelected started nothing.
        return shadowOf(viewer).getNextStartedActivity();
    }

    @Test
    public void opensThePathFromAViewIntentOrTheExtra() {
        Uri file = Uri.fromFile(pdf);
        PDFView viewed = view(open(new Intent(Intent.ACTION_VIEW, file)).get());
        // A VIEW intent's data URI is loaded as is, at page 0.
        assertEquals(file, viewed.getUri());
        assertEquals(0, viewed.getCurrentPage());

        PDFView extra = view(open(new Intent("de.caltaro.OPEN_PDF").putExtra("FILE_PATH_EXTRA", pdf.getPath())).get());
        // The extra holds a plain path, which the viewer turns into a URI with Uri.parse, so the
        // URI has no file scheme.
        assertEquals(Uri.parse(pdf.getPath()), extra.getUri());

        assertNull(view(open(new Intent("de.caltaro.OPEN_PDF")).get()).getUri());
    }

    @Test
    public void shareSendsTheFileThroughTheFileProvider() throws Exception {
        File measurement = new File(pdf.getParentFile(), "Prüfung 12.pdf");
        Files.write(measurement.toPath(), new byte[]{'%', 'P', 'D', 'F', 12});
        Intent send = share(open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(measurement))).get(), true);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The name is percent-encoded under the provider's files path: ü becomes its UTF-8 bytes
        // %C3%BC and the space becomes %20.
        assertEquals("content://de.caltaro.smartprobesappgen2.fileprovider/files/Pr%C3%BCfung%2012.pdf", shared.toString());
        // Reading the shared URI must give back the bytes written, which shows it resolves to the
        // file.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(shared)) {
            assertArrayEquals(new byte[]{'%', 'P', 'D', 'F', 12}, in.readAllBytes());
        }
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // With no file opened, Share is not handled and nothing is started.
        assertNull(share(open(new Intent("de.caltaro.OPEN_PDF")).get(), false));
    }

    @Test
    public void aRecreatedViewerKeepsItsFile() {
        ActivityController<PdfViewer> controller = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf)));
        // recreate() destroys and rebuilds the activity, so the URI must survive into the new
        // instance.
        controller.recreate();
        PdfViewer recreated = controller.get();
        assertEquals(Uri.fromFile(pdf), view(recreated).getUri());
        assertTrue(share(recreated, true).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString().endsWith("/files/report.pdf"));
    }
}
