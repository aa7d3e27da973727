/*
 * Draws a signature by sending touch events to SignatureView, checks how it crops the blank margin
 * and saves it from the menu. Native graphics mode makes drawing and pixel reads produce real
 * pixels, so ink() can count drawn pixels. The save must finish the activity with RESULT_OK and a
 * "signaturePath" extra pointing to a PNG under the files directory's Signature folder.
 */
package com.dalviria.zaltavan.rautils.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dalviria.zaltavan.rautils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureActivityTest {

    @Test
    public void aStrokeIsSavedAsAPngWhosePathComesBack() throws Exception {
        SignatureActivity activity = Robolectric.buildActivity(SignatureActivity.class).setup().get();
        SignatureView view = activity.findViewById(R.id.ra_signature_content_view);
        // The view is drawn into an offscreen bitmap of its own size after every event, so its
        // drawing runs as it would on screen.
        Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(screen);
        // a long stroke that a parent cancels, then a short one that ends with the finger lifted
        int[][][] strokes = {{{40, 300}, {120, 330}, {200, 300}, {220, 330}},
                {{40, 60}, {80, 90}, {130, 70}, {180, 110}, {220, 80}}};
        for (int[][] stroke : strokes) {
            for (int i = 0; i < stroke.length; i++) {
                // Each point's action follows its place in the stroke: the first is DOWN, the
                // middle ones are MOVE, and the last is CANCEL for the first stroke and UP for the
                // second; for example, four points give DOWN, MOVE, MOVE, CANCEL.
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i < stroke.length - 1 ? MotionEvent.ACTION_MOVE
                        : stroke == strokes[0] ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP;
                long now = SystemClock.uptimeMillis();
                // Down time and event time are the same and the meta state is 0; each event goes
                // through dispatchTouchEvent as a parent would deliver it.
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, stroke[i][0], stroke[i][1], 0));
                view.draw(screen);
            }
        }
        // a crop without padding keeps the ink of its last column and row
        assertEquals(ink(view.clearBlank(5)), ink(view.clearBlank(0)));

        shadowOf(activity).clickMenuItem(R.id.ra_signature_save_btn);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("signaturePath");
        assertTrue(path.startsWith(activity.getFilesDir() + "/Signature/"));
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(path));
        assertNotNull(saved);
        // Ink runs from x = 40 to x = 220, a 180-pixel span, so a width above 180 keeps all of it,
        // and a width below the view's shows that the blank margin was cut.
        assertTrue(saved.getWidth() < view.getWidth() && saved.getWidth() > 180);
        assertTrue(activity.isFinishing() && new File(path).length() > 0);
    }

    /**
     * Counts pixels whose ARGB value is not 0, which is every pixel except fully transparent
     * black.
     */
    private static long ink(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return Arrays.stream(pixels).filter(pixel -> pixel != 0).count();
    }
}
