/*
 * Shows a SignatureView with a two-item action menu. The clear item resets the view. The save item
 * writes the bitmap from clearBlank(5) as a PNG into a Signature folder in internal storage. It
 * then finishes with RESULT_OK and, only if writing succeeded, the file path in the
 * "signaturePath" extra. The home button finishes without setting a result. Callers must check for
 * the extra, since a failed save still returns RESULT_OK.
 */
package com.dalviria.zaltavan.rautils.signature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalviria.zaltavan.rautils.R;
import com.dalviria.zaltavan.rautils.utils.FileManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class SignatureActivity extends AppCompatActivity {

    private Context mCtx;
    private SignatureView mSignatureView;

    public SignatureActivity() {
        // The activity serves as its own context; mCtx is used only to find the storage directory
        // when saving.
        this.mCtx = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ra_signature_activity);

        ActionBar lActionBar = getSupportActionBar();

        if (lActionBar != null) {
            lActionBar.setHomeButtonEnabled(true);
            lActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The layout's view with this id must be a SignatureView, or this cast fails.
        mSignatureView = (SignatureView)findViewById(R.id.ra_signature_content_view);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        SignatureActivity.this.getMenuInflater().inflate(R.menu.ra_signature_menu, menu);

        // Both items are tinted white on API 21 and later; the menu must hold at least two items,
        // because getItem(1) is read first.
        Drawable icon = menu.getItem(1).getIcon();

        Resources resources = getResources();
        if (icon != null && resources != null) {
            ColorStateList colorStateList = ColorStateList.valueOf(resources.getColor(R.color.ra_white));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon.setTintList(colorStateList);
            }
        }

        icon = menu.getItem(0).getIcon();
        resources = getResources();
        if (icon != null && resources != null) {
            ColorStateList colorStateList = ColorStateList.valueOf(resources.getColor(R.color.ra_white));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon.setTintList(colorStateList);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.ra_signature_clear_btn) {
               mSignatureView.reset();

        } else if (itemId == R.id.ra_signature_save_btn) {
                Intent datalIntent = new Intent();
                // A null bitmap skips all the file steps and leaves the path null.
                Bitmap lBitmap = mSignatureView.clearBlank(5);

                String lSignaturePath = null;
                if (lBitmap != null) {
                    // The name comes from the time to the second, e.g. JPEG_20240101_130501.png,
                    // so two saves in one second use the same file.
                    String datestr = DateFormat.format("yyyyMMdd_kkmmss", new Date().getTime()).toString();
                    String filename = "JPEG_" + datestr + ".png";

                    String fileDir = FileManager.internalStorageFileDir(mCtx) + File.separator + "Signature";

                    lSignaturePath = fileDir + File.separator + filename;

                    File myCaptureDir = new File(fileDir);
                    // Missing parent folders are created before the file itself.
                    if (!myCaptureDir.exists()) {
                        myCaptureDir.mkdirs();
                    }

                    File fileSave = new File(lSignaturePath);

                    // A file from an earlier save in the same second is replaced here.
                    if (fileSave.exists()) {
                        fileSave.delete();
                    }

                    try {
                        fileSave.createNewFile();
                    } catch (IOException e) {
                        lSignaturePath = null;  //new file failed
                        e.printStackTrace();
                    }

                    if (lSignaturePath != null) {
                        // try-with-resources closes the stream even when compress or flush throws.
                        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(fileSave))) {
                            lBitmap.compress(Bitmap.CompressFormat.PNG, 100, os); //always save png then easy to merge images
                            os.flush();

                        } catch (IOException e) {
                            // A failed write returns no path, as a failed create does.
                            lSignaturePath = null;
                            e.printStackTrace();
                        }
                    }
                }

                // isEmpty also catches the null left by any failed step, so no extra is added in
                // that case.
                if (!TextUtils.isEmpty(lSignaturePath)) {
                    datalIntent.putExtra("signaturePath", lSignaturePath);
                }

                setResult(Activity.RESULT_OK, datalIntent);
                this.finish();

        } else if (itemId == android.R.id.home) {
                // With no setResult call, the caller receives RESULT_CANCELED.
                this.finish();
        }

        // Every item, handled or not, is reported as consumed.
        return true;
    }
}
