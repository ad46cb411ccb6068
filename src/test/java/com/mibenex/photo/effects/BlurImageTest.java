/*
 * Drives the BlurImage editor under Robolectric on JPEGs written to test storage, and checks its
 * layout, background blur, touch strokes, brush dialog, save, share, ad pacing and exits. Before
 * each test, Device.setUp resets storage and the media store, and AsyncTask work is sent to a
 * paused executor. A blur therefore runs only when blurs.runAll() is called; open() runs it and
 * idles the main looper before a test reads the result. The static boxBlur is tested on its own by
 * setting its static inputs through reflection.
 */
package com.mibenex.photo.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;

import com.android.internal.os.BackgroundThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.media.MediaStoreProvider;

/** The editor, started on a JPEG the test writes and driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class BlurImageTest {

    private Application application;
    private MediaStoreProvider mediaStore;
    /**
     * Holds every AsyncTask the editor starts until runAll() runs them; runAll() returns how many
     * ran, which the brush-dialog test uses to tell whether a re-blur was queued.
     */
    private PausedExecutorService blurs;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        mediaStore = Device.setUp();
        blurs = new PausedExecutorService();
        // Must be set before any activity is built, or the editor's blur would go to the default
        // executor and not be held here.
        ShadowPausedAsyncTask.overrideExecutor(blurs);
    }

    @After
    public void tearDown() {
        // Drops any blur still queued so it cannot run into the next test.
        blurs.shutdownNow();
    }

    /** The picture fills the screen width, sizes childLayout and is blurred in the background. */
    @Test
    public void opensScaledToScreenWidthAndBlurs() throws Exception {
        // At the 320-pixel screen width, a 200-by-100 picture scales by 1.6 to 320 by 160.
        BlurImage editor = open(writeJpeg("landscape.jpg", 200, 100, 0));
        Paintwork paint = editor.findViewById(R.id.paint_worker_id);

        assertEquals(320, editor.childLayout.getWidth());
        assertEquals(160, editor.childLayout.getHeight());
        assertEquals(320, paint.backgroundBitmap.getWidth());
        assertNotNull(paint.processedBitmap);
        // The centre pixel lies on the red-blue seam, where a blur must mix the two colours, so it
        // differs from the unblurred bitmap.
        assertNotEquals(paint.backgroundBitmap.getPixel(160, 80), paint.processedBitmap.getPixel(160, 80));
    }

    @Test
    public void exifRotationSwapsTheLayoutSides() throws Exception {
        // Orientation 90 makes the 200-by-100 file a portrait picture, so the 320-by-160 layout of
        // the landscape case becomes 160 by 320 and the background bitmap turns with it.
        BlurImage editor = open(writeJpeg("portrait.jpg", 200, 100, ExifInterface.ORIENTATION_ROTATE_90));
        Paintwork paint = editor.findViewById(R.id.paint_worker_id);

        assertEquals(160, editor.childLayout.getLayoutParams().width);
        assertEquals(320, editor.childLayout.getLayoutParams().height);
        assertEquals(160, paint.backgroundBitmap.getWidth());
        assertEquals(320, paint.backgroundBitmap.getHeight());
    }

    @Test
    public void missingImageOrFileIsNotSupported() throws IOException {
        // No "image" extra at all: the editor must toast and finish on its own.
        BlurImage noExtra = Robolectric.buildActivity(BlurImage.class).setup().get();
        assertTrue(noExtra.isFinishing());
        assertEquals("Image not supported", ShadowToast.getTextOfLatestToast());

        // Robolectric's native BitmapFactory.decodeFile creates a missing file in an existing
        // folder (a device's does not), so the missing file here is in a missing folder.
        BlurImage noFile = open(new File(Environment.getExternalStorageDirectory(), "gone/gone.jpg"));
        assertTrue(noFile.isFinishing());
        assertEquals("Image not supported", ShadowToast.getTextOfLatestToast());

        // The file exists and has a .jpg name but holds text, so only decoding can reject it.
        File notAnImage = new File(Environment.getExternalStorageDirectory(), "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(notAnImage)) {
            out.write("not a picture".getBytes());
        }
        BlurImage undecodable = open(notAnImage);
        assertTrue(undecodable.isFinishing());
        assertEquals("Image not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotatingWhileBlurringShowsTheBlurOnTheNewScreen() throws Exception {
        Intent intent = new Intent(application, BlurImage.class).putExtra("image", writeJpeg("landscape.jpg", 200, 100, 0).getPath());
        // setup() starts the blur, but the paused executor keeps it from running before the
        // recreate.
        ActivityController<BlurImage> controller = Robolectric.buildActivity(BlurImage.class, intent).setup();

        // The activity is recreated, as on rotation, while the first instance's blur is still
        // queued; runAll then finishes it and idling the main looper delivers the result.
        BlurImage rotated = controller.recreate().get();
        blurs.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(((Paintwork) rotated.findViewById(R.id.paint_worker_id)).processedBitmap);
        // The progress dialog shown for the blur must be dismissed once the result arrives, even
        // across the recreate.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void boxBlurKeepsAlphaAndFlatColourAndSpreadsAnEdge() {
        Bitmap flat = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        flat.eraseColor(Color.argb(255, 10, 200, 90));
        // Radius 5 over a 30-by-20 flat bitmap: averaging equal pixels gives the same colour, at
        // the corner (29, 19) as well as the centre.
        Bitmap blurredFlat = blur(flat, 5);
        assertEquals(flat.getPixel(0, 0), blurredFlat.getPixel(29, 19));
        assertEquals(flat.getPixel(0, 0), blurredFlat.getPixel(15, 10));

        // Left half opaque black; right half, from x = 15, alternates by column between
        // half-transparent black (even x) and opaque white (odd x).
        Bitmap edge = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        edge.eraseColor(Color.BLACK);
        for (int y = 0; y < 20; y++) {
            for (int x = 15; x < 30; x++) {
                edge.setPixel(x, y, x % 2 == 0 ? Color.argb(128, 0, 0, 0) : Color.WHITE);
            }
        }
        Bitmap blurredEdge = blur(edge, 3);
        // (0, 5) is 15 columns from the edge, beyond radius 3, so it stays opaque black.
        assertEquals(0xFF000000, blurredEdge.getPixel(0, 5));
        // (14, 5) is within 3 columns of the white columns 15 and 17, so its red lands strictly
        // between 0 and 255.
        int spread = Color.red(blurredEdge.getPixel(14, 5));
        assertTrue(spread > 0 && spread < 255);
        // Alpha is kept per pixel, not blurred: each column's alpha, 255 or 128, comes through
        // unchanged.
        for (int x = 0; x < 30; x++) {
            assertEquals(Color.alpha(edge.getPixel(x, 7)), Color.alpha(blurredEdge.getPixel(x, 7)));
        }

        // Radius 0 yields no bitmap.
        assertNull(blur(edge, 0));
    }

    /** A stroke shows the blur along its path only; Unblur strokes bring back the original. */
    @Test
    public void strokesRevealBlurThenUnblurAndRefresh() throws Exception {
        BlurImage editor = open(writeJpeg("landscape.jpg", 200, 100, 0));
        Paintwork paint = editor.findViewById(R.id.paint_worker_id);
        // (160, 40) lies under the first stroke; (160, 130) lies below every stroke drawn at y 40.
        int original = paint.backgroundBitmap.getPixel(160, 40);
        int blurred = paint.processedBitmap.getPixel(160, 40);

        // Down at x 100, moves every 10 pixels to 220, up at 220, all at y 40.
        stroke(paint, 100, 220, 40);

        assertEquals(blurred, render(paint).getPixel(160, 40));
        assertEquals(paint.backgroundBitmap.getPixel(160, 130), render(paint).getPixel(160, 130));

        // Choosing Unblur leaves what is already drawn and only moves the selected background to
        // the Unblur button.
        editor.findViewById(R.id.unBlurImage).performClick();
        assertEquals(blurred, render(paint).getPixel(160, 40));
        assertSelected(editor, R.id.unBlurImage, R.id.blurImage);
        // An Unblur stroke over (160, 40) brings back the original pixel there.
        stroke(paint, 150, 170, 40);
        assertEquals(original, render(paint).getPixel(160, 40));

        // After refresh, a new stroke at y 120 shows the blur again, so refresh reselects Blur,
        // while (160, 40) still shows the original.
        editor.findViewById(R.id.refreshImage).performClick();
        stroke(paint, 20, 60, 120);
        assertEquals(paint.processedBitmap.getPixel(40, 120), render(paint).getPixel(40, 120));
        assertEquals(original, render(paint).getPixel(160, 40));
        assertSelected(editor, R.id.blurImage, R.id.unBlurImage);
    }

    /** The bars keep their minimums, are saved, and OK re-blurs only when the blur moved. */
    @Test
    public void brushDialogSavesSizesAndReblursOnlyWhenBlurMoved() throws Exception {
        BlurImage editor = open(writeJpeg("landscape.jpg", 200, 100, 0));
        // The brush button opens the dialog whose two bars set the stroke width and the blur
        // radius.
        editor.findViewById(R.id.brushImage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        SeekBar brush = dialog.findViewById(R.id.pencilwidth);
        SeekBar blur = dialog.findViewById(R.id.blurWidth);
        assertEquals(60, brush.getMax());
        assertEquals(90, blur.getMax());

        // Progress 2 is below the brush minimum of 5, so OK stores 5, moves the bar to 5 and sets
        // the stroke width to 5.
        brush.setProgress(2);
        dialog.findViewById(R.id.brushok).performClick();
        assertEquals(5, editor.preferences.getInt("setlevel", 0));
        assertEquals(5, brush.getProgress());
        assertEquals(5f, ((Paintwork) editor.findViewById(R.id.paint_worker_id)).strokePaint.getStrokeWidth(), 0f);
        // A brush-only change must queue no blur.
        assertEquals(0, blurs.runAll());
        assertFalse(dialog.isShowing());

        editor.findViewById(R.id.brushImage).performClick();
        // Progress 3 is raised to the blur minimum of 15 and saved when tracking stops;
        // setProgress alone does not call onStopTrackingTouch, so the test calls it.
        blur.setProgress(3);
        shadowOf(blur).getOnSeekBarChangeListener().onStopTrackingTouch(blur);
        assertEquals(15, editor.preferences.getInt("blurlevel", 0));
        dialog.findViewById(R.id.brushok).performClick();
        assertEquals(15, blur.getProgress());
        // The blur level moved, so OK queues exactly one re-blur.
        assertEquals(1, blurs.runAll());

        // The same dialog is shown again; Cancel must close it.
        editor.findViewById(R.id.brushImage).performClick();
        dialog.findViewById(R.id.brushcancell).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Save writes the shown picture into BlurImage/ and the media store scans it. */
    @Test
    public void saveWritesJpegAndScansIt() throws Exception {
        BlurImage editor = open(writeJpeg("landscape.jpg", 200, 100, 0));
        File folder = new File(Environment.getExternalStorageDirectory(), "BlurImage");

        editor.findViewById(R.id.saveImage).performClick();
        // Work posted to the framework's background thread looper is run here before the file and
        // the media store are checked.
        shadowOf(BackgroundThread.get().getLooper()).idle();

        assertEquals("saving to::" + folder + "/", ShadowToast.getTextOfLatestToast());
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The name is blur_image_ followed by two groups of numbers, separated by an underscore,
        // with .jpg at the end.
        assertTrue(saved[0].getName().matches("blur_image_\\d+\\.\\d+\\.\\d+_\\d+\\.\\d+\\.\\d+\\.\\d+\\.jpg"));
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved picture has the on-screen size, 320 by 160, not the file's 200 by 100.
        assertEquals(320, picture.getWidth());
        assertEquals(160, picture.getHeight());
        // The saved file is the first row of the media store, and ImageHelper resolves that row
        // back to its path.
        assertEquals(saved[0].getPath(), ImageHelper.getDataColumn(application, Uri.parse("content://media/external/file/1"), null, null));
    }

    /** Share writes blur_image_share.jpg and sends its content URI through a chooser. */
    @Test
    public void shareSendsFileProviderUri() throws Exception {
        BlurImage editor = open(writeJpeg("landscape.jpg", 200, 100, 0));

        editor.findViewById(R.id.shareImage).performClick();

        // The share file always has this name, in the BlurImage folder under external storage.
        File shared = new File(Environment.getExternalStorageDirectory(), "BlurImage/blur_image_share.jpg");
        assertTrue(shared.length() > 0);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The stream is a FileProvider content URI for that file under the app's authority, not a
        // file URI.
        assertEquals(FileProvider.getUriForFile(application, application.getString(R.string.file_provider_authority), shared),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The first interstitial shows on the third tool tap, then on every eighth. */
    @Test
    public void interstitialShowsOnThirdTapThenEveryEighth() throws Exception {
        BlurImage editor = open(writeJpeg("landscape.jpg", 200, 100, 0));
        View refresh = editor.findViewById(R.id.refreshImage);
        // Index tap holds the interstitial count after that tap; index 0 is unused.
        int[] shownAfterTap = new int[20];
        for (int tap = 1; tap < 20; tap++) {
            refresh.performClick();
            shownAfterTap[tap] = interstitialsShown();
        }
        // Shows fall on taps 3, 11 and 19: the first at the third tap, then one every eight taps.
        assertEquals(0, shownAfterTap[2]);
        assertEquals(1, shownAfterTap[3]);
        assertEquals(1, shownAfterTap[10]);
        assertEquals(2, shownAfterTap[11]);
        assertEquals(3, shownAfterTap[19]);
    }

    /** Gallery closes the editor; the apps button opens the store search page. */
    @Test
    public void galleryClosesAndAppsOpensStore() throws Exception {
        BlurImage editor = open(writeJpeg("landscape.jpg", 200, 100, 0));

        // The apps button must start a view intent on the store search page.
        editor.findViewById(R.id.freeAppsImage).performClick();
        Intent store = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=pub:ExampleDeveloper", store.getDataString());

        // Gallery returns to the home screen by finishing the editor.
        editor.findViewById(R.id.galleryImage).performClick();
        assertTrue(editor.isFinishing());
    }

    /**
     * Starts the editor on the file, runs its queued blur and idles the main looper so the result
     * reaches the views before the caller reads them.
     */
    private BlurImage open(File jpeg) {
        Intent intent = new Intent(application, BlurImage.class).putExtra("image", jpeg.getPath());
        BlurImage editor = Robolectric.buildActivity(BlurImage.class, intent).setup().get();
        blurs.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** A JPEG whose left half is red and right half blue, with the given EXIF orientation (0 for none). */
    private static File writeJpeg(String name, int width, int height, int orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int y = 0; y < height; y++) {
            // Columns from width / 2 on are blue; for 200 wide, that is x 100 to 199.
            for (int x = width / 2; x < width; x++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Orientation 0 writes no EXIF tag, leaving the file as compressed.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /**
     * boxBlur reads its input from two private static fields of BlurImage, so both are set before
     * the call; the values set last stay in place for any later call.
     */
    private static Bitmap blur(Bitmap source, int radius) {
        ReflectionHelpers.setStaticField(BlurImage.class, "sourceBitmap", source);
        ReflectionHelpers.setStaticField(BlurImage.class, "blurRadius", radius);
        return BlurImage.boxBlur();
    }

    private static void stroke(View view, float fromX, float toX, float y) {
        // All events share one timestamp; moves come every 10 pixels from fromX + 10 up to and
        // including toX, so 100 to 220 gives 12 moves.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (float x = fromX + 10; x <= toX; x += 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static Bitmap render(View view) {
        // Draws the view as the screen would show it, strokes included, into a bitmap of the
        // view's size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertSelected(BlurImage editor, int selectedId, int otherId) {
        // The selected tool's background is inflated from R.drawable.selected, and the other tool
        // has none.
        assertEquals(R.drawable.selected, shadowOf(editor.findViewById(selectedId).getBackground()).getCreatedFromResId());
        assertNull(editor.findViewById(otherId).getBackground());
    }

    private static int interstitialsShown() {
        int shown = 0;
        // Counts every "interstitial shown" message logged under the Ads tag so far in the test,
        // so the result is a running total.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            if (item.msg.equals("interstitial shown")) {
                shown++;
            }
        }
        return shown;
    }
}
