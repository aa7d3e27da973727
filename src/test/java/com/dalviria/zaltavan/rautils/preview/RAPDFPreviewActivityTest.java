/*
 * Writes a small two-page PDF into the cache directory, opens RAPDFPreviewActivity on it through
 * the "file" extra and waits for PDFView to load it. The test checks the page count and a title
 * taken from the file name, then uses the send menu item and expects an ACTION_SEND of type
 * application/pdf. That send's stream URI must come from the file provider, with the cache
 * directory mapped to the "cache" path segment.
 */
package com.dalviria.zaltavan.rautils.preview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;


import com.dalviria.apex.Phone;
import com.dalviria.zaltavan.rautils.R;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class RAPDFPreviewActivityTest {

    @Before
    public void forgetTheFoldersOfEarlierTests() throws Exception {
        Phone.forgetFileProviderRoots();
    }

    @Test
    public void showsThePdfAndSharesItThroughTheFileProvider() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "BL100.pdf");
        try (FileWriter writer = new FileWriter(pdf)) {
            // The document has a catalog, a page tree with two kids and a count of 2, and two page
            // objects, which is enough for the viewer to report two pages.
            writer.write("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                    + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj\n"
                    + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
                    + "4 0 obj << /Type /Page /Parent 2 0 R >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n");
        }
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RAPDFPreviewActivity.class)
                .putExtra("file", pdf.getPath());
        RAPDFPreviewActivity activity = Robolectric.buildActivity(RAPDFPreviewActivity.class, start).setup().get();

        PDFView pdfView = activity.findViewById(R.id.pdfView);
        // PDFView loads the document asynchronously, so the page count stays at 0 until loading
        // ends.
        Phone.waitUntil(() -> pdfView.getPageCount() > 0);
        assertEquals(2, pdfView.getPageCount());
        assertEquals("BL100.pdf", activity.getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.pdf_preview_action_send);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is the provider authority, then the "cache" root name, then the file name.
        assertEquals("content://com.dalviria.apex.fileprovider/cache/BL100.pdf", uri.toString());
    }
}
