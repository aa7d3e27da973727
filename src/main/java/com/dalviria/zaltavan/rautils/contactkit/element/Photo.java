package com.dalviria.zaltavan.rautils.contactkit.element;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

/**
 * Photo of a contact: the thumbnail bytes and the URI of the full-size photo.
 */
public class Photo extends BaseElement{
	/**
	 * Null when no bitmap was given.
	 */
	public byte[] thumbnail;

	public Uri uri;

    public Photo(Integer id) {
        super(id);
    }

    /**
     * PNG bytes of the bitmap, or null for a null bitmap.
     */
    public static byte[] bytesFromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect on the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
