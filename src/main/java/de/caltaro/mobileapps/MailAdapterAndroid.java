/*
 * Builds a mail intent from the caller's extras, opens it through a chooser and finishes with the
 * chooser's result code.
 */
package de.caltaro.mobileapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.caltaro.android.AndroidUtils;

/**
 * Started by SmartProbesAppApplication for a result: composes a mail to "recipient" with
 * "subject" and, when "filePath" is not empty, that file attached.
 */
public class MailAdapterAndroid extends Activity {
    private static final int SEND_MAIL = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the chooser is already showing and must not be opened
        // again.
        if (savedInstanceState != null)
            return;

        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("message/rfc822");
        // EXTRA_EMAIL takes an array of addresses, here holding one.
        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{getIntent().getStringExtra("recipient")});
        mail.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra("subject"));
        String filePath = getIntent().getStringExtra("filePath");
        if (filePath != null && !filePath.isEmpty()) {
            mail.putExtra(Intent.EXTRA_STREAM, AndroidUtils.getFileUri(this, filePath));
            // The read grant lets the chosen mail app open the attachment's content Uri.
            mail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivityForResult(Intent.createChooser(mail, null), SEND_MAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code goes back to the caller.
        setResult(resultCode);
        finish();
    }
}
