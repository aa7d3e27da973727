package com.dalviria.apex.pdf;

import android.content.Intent;

import androidx.core.content.FileProvider;

import com.dalviria.zaltavan.rautils.preview.RAPDFPreviewActivity;
import com.dalviria.zaltavan.rautils.utils.FileManager;
import com.dalviria.zaltavan.rautils.utils.RAProviderHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preview of a document downloaded from a shipment's detail. Beside the "file" that
 * RAPDFPreviewActivity shows, opens and shares, it reads the "email" extra, a JSON string with
 * optional "email", "subject" and "content": sharing the file fills the mail's recipient, subject
 * and text from it.
 */
public class PDFPreviewActivity extends RAPDFPreviewActivity {

    @Override
    protected void shareFile() {
        File file = new File(getIntent().getStringExtra("file"));
        if (!file.exists())
            return;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                ((RAProviderHelper.ProviderHelperDelegate) getApplication()).getProviderAuthorities(),
                file));
        shareIntent.setType(FileManager.getMimeType(file.getPath()));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            JSONObject email = new JSONObject(getIntent().getStringExtra("email"));
            if (email.has("email"))
                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email.getString("email") });
            if (email.has("subject"))
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, email.getString("subject"));
            if (email.has("content"))
                shareIntent.putExtra(Intent.EXTRA_TEXT, email.getString("content"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }
}
