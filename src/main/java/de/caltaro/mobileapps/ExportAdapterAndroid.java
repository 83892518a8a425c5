/*
 * Turns the caller's intent into a system viewer or share chooser for files exposed through
 * AndroidUtils.getFileUri, with read access granted, and finishes with that activity's result
 * code; an unknown type finishes at once with RESULT_CANCELED.
 */
package de.caltaro.mobileapps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import de.caltaro.android.AndroidUtils;

import java.util.ArrayList;

/**
 * Started by SmartProbesAppApplication for a result. "Type" 4 opens "filePath" in a viewer and
 * shows "savedToMessage"; "Type" 6 shares the ';'-separated paths in "files".
 */
public class ExportAdapterAndroid extends Activity {
    private static final int OPEN_FILE = 4;
    private static final int SHARE_FILES = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the viewer or chooser is already running, and starting it
        // again would open it twice.
        if (savedInstanceState != null)
            return;

        int type = getIntent().getIntExtra("Type", 0);
        if (type == OPEN_FILE) {
            String filePath = getIntent().getStringExtra("filePath");
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(AndroidUtils.getFileUri(this, filePath), mimeType(filePath));
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Toast.makeText(this, getIntent().getStringExtra("savedToMessage"), Toast.LENGTH_LONG).show();
            startActivityForResult(view, OPEN_FILE);
        } else if (type == SHARE_FILES) {
            ArrayList<Uri> uris = new ArrayList<>();
            // Empty parts are skipped, so "a.pdf;;b.csv;" gives two Uris.
            for (String path : getIntent().getStringExtra("files").split(";")) {
                if (!path.isEmpty())
                    uris.add(AndroidUtils.getFileUri(this, path));
            }
            Intent share;
            // A single Uri goes out as one ACTION_SEND stream; none or several go out as a list
            // with ACTION_SEND_MULTIPLE.
            if (uris.size() == 1) {
                share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            share.setType("*/*");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(share, null), SHARE_FILES);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private static String mimeType(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "*/*";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the viewer's or chooser's result code for either request; the returned data is
        // not passed on.
        setResult(resultCode);
        finish();
    }
}
