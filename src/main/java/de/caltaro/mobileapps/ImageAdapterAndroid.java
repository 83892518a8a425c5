package de.caltaro.mobileapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import de.caltaro.android.AndroidUtils;

/**
 * Started by SmartProbesAppApplication for a result. "Type" 1 lets the user pick an image and
 * returns its Uri; "Type" 5 takes a photo into "PathToPic" and returns the camera's result code.
 */
public class ImageAdapterAndroid extends Activity {
    private static final int SELECT_IMAGE = 1;
    private static final int CAPTURE_IMAGE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated after a configuration change, the system intent is already running.
        if (savedInstanceState != null)
            return;

        int type = getIntent().getIntExtra("Type", 0);
        if (type == SELECT_IMAGE) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, SELECT_IMAGE);
        } else if (type == CAPTURE_IMAGE) {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT,
                    AndroidUtils.getFileUri(this, getIntent().getStringExtra("PathToPic")));
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(capture, CAPTURE_IMAGE);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, new Intent().setData(data.getData()));
        } else {
            setResult(resultCode);
        }
        finish();
    }
}
