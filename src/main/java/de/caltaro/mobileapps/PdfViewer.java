/*
 * Displays a PDF from a URI string and offers to share it. On first creation the string comes from
 * the ACTION_VIEW data or from the FILE_PATH_EXTRA extra; after recreation it comes from the saved
 * state. It is held in m_strPdfPath, which onSaveInstanceState writes back and the share menu item
 * reads.
 */
package de.caltaro.mobileapps;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowInsetsController;

import com.github.barteksc.pdfviewer.PDFView;

import de.caltaro.android.AndroidUtils;
import de.caltaro.smartprobesappgen2.R;

public class PdfViewer extends Activity {

    static final String TAG = "PdfViewer";
    PDFView m_pdfView;

    String m_strPdfPath;
    boolean m_bExportEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer_layout);

        // Reads the theme's light-navigation-bar flag and, on API level R and above, applies it
        // through the insets controller; below R nothing is changed here.
        final int[] attrs = new int[]{android.R.attr.windowLightNavigationBar};
        final TypedArray ta = obtainStyledAttributes(attrs);
        final boolean is_navbar_style_light = ta.getBoolean(0, false);
        ta.recycle();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (is_navbar_style_light) {
                getWindow().getInsetsController().setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        }
        String strPath = null;

        // A null bundle means a fresh launch; otherwise the activity is being recreated and the
        // intent is not consulted.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String action = intent.getAction();

            // With no action, strPath stays null and no document is loaded.
            if (action != null) {
                switch (action) {
                    case Intent.ACTION_VIEW:
                        strPath = intent.getDataString();
                        break;
                    default:
                        Bundle bundle = getIntent().getExtras();
                        // could be null
                        if (bundle != null) {
                            strPath = bundle.getString("FILE_PATH_EXTRA");
                        }
                        break;
                }
                Log.d(TAG, "Opening PDF: " + strPath);
            }
        } else {
            // The value was stored with putString, and a String is Serializable, so
            // getSerializable returns it.
            strPath = (String) savedInstanceState.getSerializable("FILE_PATH_EXTRA");
        }

        // When no path was found, the view stays empty and m_strPdfPath stays null, which makes
        // the share item return false.
        if (strPath != null) {
            m_strPdfPath = strPath;
            this.m_pdfView = findViewById(R.id.pdfView);
            m_pdfView.fromUri(Uri.parse(strPath))
                    .defaultPage(0)
                    .load();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("FILE_PATH_EXTRA", m_strPdfPath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share menu is shown only while m_bExportEnabled is set.
        if (m_bExportEnabled) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.pdf_viewer_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.share) {
            if (m_strPdfPath == null || m_strPdfPath.isEmpty()) {
                return false;
            }
            Log.d(TAG, m_strPdfPath);
            // The file that was opened: the path of the kept Uri, decoded.
            Uri shareUri = AndroidUtils.getFileUri(this, Uri.parse(m_strPdfPath).getPath());
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            intent.putExtra(Intent.EXTRA_EMAIL, "");
            // Grants the receiving app read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
