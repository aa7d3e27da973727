/*
 * Shows the PDF whose path arrives in the "file" intent extra, in a PDFView, with the file name as
 * the action-bar title. The activity is its own page-change, load and page-error listener. When
 * loading finishes it logs the document metadata and walks the bookmark tree recursively. Two menu
 * items pass the same file to other apps through ACTION_VIEW or ACTION_SEND. On Android N and
 * later the file goes out as a FileProvider content URI, and before that as a file URI.
 */
package com.dalviria.zaltavan.rautils.preview;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;
import com.dalviria.zaltavan.rautils.R;
import com.dalviria.zaltavan.rautils.utils.FileManager;
import com.dalviria.zaltavan.rautils.utils.RAProviderHelper;
import com.dalviria.zaltavan.rautils.utils.dbgUtil;

import java.io.File;
import java.util.List;

public class RAPDFPreviewActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {

    /**
     * First page to show, zero-based, passed to defaultPage; nothing updates it after onCreate.
     */
    private Integer pageNumber = 0;
    /**
     * Set once in onCreate; openFile and shareFile build a new File from it each time.
     */
    private String mFilePath = null;
    private PDFView pdfView;

    private static final String TAG = RAPDFPreviewActivity.class.getSimpleName();


    @Override
    public void onPageChanged(int page, int pageCount) {
    }

    @Override
    public void loadComplete(int pageCount) {
        // The PDFView calls this once the document is loaded, so its metadata and table of
        // contents can be read here; each field is logged at error level under TAG.
        PdfDocument.Meta meta = pdfView.getDocumentMeta();
        Log.e(TAG, "title = " + meta.getTitle());
        Log.e(TAG, "author = " + meta.getAuthor());
        Log.e(TAG, "subject = " + meta.getSubject());
        Log.e(TAG, "keywords = " + meta.getKeywords());
        Log.e(TAG, "creator = " + meta.getCreator());
        Log.e(TAG, "producer = " + meta.getProducer());
        Log.e(TAG, "creationDate = " + meta.getCreationDate());
        Log.e(TAG, "modDate = " + meta.getModDate());

        // Top-level bookmarks get the prefix "-" and each deeper level adds one more dash.
        printBookmarksTree(pdfView.getTableOfContents(), "-");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_preview_activity);

        // The extra is required: if it is missing, new File(null) below throws
        // NullPointerException.
        mFilePath = getIntent().getStringExtra("file");

        // These params let the custom title view fill the action bar, with its content centered.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        // Inflated without a parent because setCustomView attaches it below.
        View v = LayoutInflater.from(this)
                .inflate(R.layout.actionbar_customtitle, null);

        final File file = new File(mFilePath);
        final String filename = file.getName();
        TextView title = v.findViewById(R.id.title);
        title.setText(filename);
        // The file name goes both into the custom title view and into the activity's own title.
        setTitle(filename);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar; the custom title is
        // then not shown.
        if (actionBar != null) {
            actionBar.setCustomView(v, lp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        pdfView = findViewById(R.id.pdfView);
        pdfView.setBackgroundColor(Color.LTGRAY);
        pdfView.setPadding(10,10,10,10);

        // load() starts loading, and either loadComplete or onPageError is then called back on
        // this activity.
        pdfView.fromFile(new File(mFilePath))
                .defaultPage(pageNumber)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .spacing(10) // in dp
                .onPageError(this)
                .pageFitPolicy(FitPolicy.BOTH)
                .load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pdf_preview_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The up arrow enabled in onCreate just finishes the activity and returns to the caller.
        if (id == android.R.id.home) {
            finish();

        } else if (id == R.id.pdf_preview_action_open) {
            openFile();

        } else if (id == R.id.pdf_preview_action_send) {
            shareFile();
        }
        // The super call runs for every item, handled ones too, so its result is what the menu
        // gets.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageError(int page, Throwable t) {

    }

    /**
     * Returns quietly if the file no longer exists. Otherwise it looks for an activity that
     * handles ACTION_VIEW for the file's MIME type. The alert is shown only when none resolves; if
     * startActivity throws after a match, the failure is only logged.
     */
    protected void openFile() {
        Uri uri = null;

        File file = new File(mFilePath);

        if (file.exists() == false) {
            return;
        }

        final String mime_type = FileManager.getMimeType(file.getPath());

        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            final Application application = getApplication();
            // The provider authority comes from the Application, which has to implement
            // ProviderHelperDelegate; instanceof already rules out null.
            if (application != null && application instanceof RAProviderHelper.ProviderHelperDelegate) {
                uri = FileProvider.getUriForFile(this,
                        ((RAProviderHelper.ProviderHelperDelegate) application).getProviderAuthorities(),
                        file);
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {
            uri = Uri.fromFile(file);
        }

        openIntent.setDataAndType(uri, mime_type);

        PackageManager manager = getPackageManager();
        // MATCH_DEFAULT_ONLY resolves only activities in the default category, as startActivity
        // needs for an implicit intent.
        if (manager.resolveActivity(openIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            try {
                startActivity(openIntent);
                return;
            } catch (Exception e) {
                dbgUtil.Loge("anything", "activity not found for " + mime_type + " over " + uri);
                return;
            }
        } else {
            dbgUtil.Loge("anything", "openFileAtPath: No App " + uri);
        }

        // Reached only when resolveActivity found no activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Can not open PDF file, no external App found.");
        builder.setTitle("Open PDF");
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        return;
    }

    /**
     * Depth-first: each bookmark is logged before its children, with one more dash per level. For
     * example, "Intro" on page 0 with child "Scope" on page 2 logs "- Intro, p 0" and then "--
     * Scope, p 2".
     */
    public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {

            Log.e(TAG, String.format("%s %s, p %d", sep, b.getTitle(), b.getPageIdx()));

            if (b.hasChildren()) {
                printBookmarksTree(b.getChildren(), sep + "-");
            }
        }
    }

    /**
     * Same URI choice as openFile, but the file is sent through ACTION_SEND in EXTRA_STREAM. No
     * receiver is checked for first; the chooser titled "Share" is shown in every case.
     */
    protected void shareFile() {
        File file = new File(mFilePath);

        if (file.exists() == false) {
            return;
        }

        Uri uri = null;
        final String mime_type = FileManager.getMimeType(file.getPath());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            final Application application = getApplication();

            if (application != null && application instanceof RAProviderHelper.ProviderHelperDelegate) {
                uri = FileProvider.getUriForFile(this,
                        ((RAProviderHelper.ProviderHelperDelegate) application).getProviderAuthorities(),
                        file);
            }
        } else {
            uri = Uri.fromFile(file);
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType(mime_type);
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }
}
