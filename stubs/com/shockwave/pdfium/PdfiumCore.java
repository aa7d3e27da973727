/*
 * Reads the whole file into memory as ISO-8859-1 text and counts each plain object marked /Type
 * /Page as one page. Each page gets its own /MediaBox, else the file's first /MediaBox, else 612
 * by 792 points. Sizes and text are kept per document until closeDocument, so other calls need an
 * open document.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for pdfium's PdfiumCore, whose native library has no desktop build (tests and the
 * start command only; the app build keeps the real pdfium-android). It reads the page count, page
 * sizes and document info from the file's plain objects and draws every page blank; it reads no
 * outline or links.
 */
public class PdfiumCore {
    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    private final int dpi;
    private final Map<PdfDocument, List<float[]>> pageSizes = new HashMap<>();
    private final Map<PdfDocument, String> texts = new HashMap<>();

    public PdfiumCore(Context context) {
        dpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The password is ignored here, unlike pdfium, which uses it to open an encrypted document.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        InputStream input = new FileInputStream(fd.getFileDescriptor());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF"))
            throw new IOException("not a PDF file");

        List<float[]> sizes = new ArrayList<>();
        Matcher inherited = MEDIA_BOX.matcher(text);
        float[] fallback = inherited.find() ? box(inherited) : new float[]{612, 792};
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            if (!PAGE.matcher(object.group(1)).find())
                continue;
            Matcher own = MEDIA_BOX.matcher(object.group(1));
            sizes.add(own.find() ? box(own) : fallback);
        }
        if (sizes.isEmpty())
            throw new IOException("no pages found");

        PdfDocument document = new PdfDocument();
        document.parcelFileDescriptor = fd;
        pageSizes.put(document, sizes);
        texts.put(document, text);
        return document;
    }

    private static float[] box(Matcher m) {
        return new float[]{Math.abs(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1))),
                Math.abs(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)))};
    }

    public int getPageCount(PdfDocument document) {
        return pageSizes.get(document).size();
    }

    /**
     * Hands back the page index as the page handle, where pdfium gives a native page pointer.
     */
    public long openPage(PdfDocument document, int pageIndex) {
        document.mNativePagesPtr.put(pageIndex, (long) pageIndex);
        return pageIndex;
    }

    /** The page size in pixels at the screen density (a PDF point is 1/72 inch). */
    public Size getPageSize(PdfDocument document, int index) {
        float[] points = pageSizes.get(document).get(index);
        return new Size(Math.round(points[0] * dpi / 72f), Math.round(points[1] * dpi / 72f));
    }

    public void renderPageBitmap(PdfDocument document, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        bitmap.eraseColor(Color.WHITE);
    }

    public void closeDocument(PdfDocument document) {
        pageSizes.remove(document);
        texts.remove(document);
        document.mNativePagesPtr.clear();
        try {
            if (document.parcelFileDescriptor != null)
                document.parcelFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        document.parcelFileDescriptor = null;
    }

    /** The document information entries written as plain (literal) strings. */
    public PdfDocument.Meta getDocumentMeta(PdfDocument document) {
        String text = texts.get(document);
        PdfDocument.Meta meta = new PdfDocument.Meta();
        meta.title = info(text, "Title");
        meta.author = info(text, "Author");
        meta.subject = info(text, "Subject");
        meta.keywords = info(text, "Keywords");
        meta.creator = info(text, "Creator");
        meta.producer = info(text, "Producer");
        meta.creationDate = info(text, "CreationDate");
        meta.modDate = info(text, "ModDate");
        return meta;
    }

    private static String info(String text, String key) {
        Matcher m = Pattern.compile("/" + key + "\\s*\\(([^)]*)\\)").matcher(text);
        return m.find() ? m.group(1) : "";
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument document) {
        return new ArrayList<>();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument document, int pageIndex) {
        return new ArrayList<>();
    }
}
