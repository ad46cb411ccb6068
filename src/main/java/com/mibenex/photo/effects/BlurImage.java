/*
 * Loads the image whose path comes in the launching intent's "image" extra, scales it to the
 * screen width, blurs a copy on a background task and hands both bitmaps to a Paintwork view,
 * where buttons switch between the original and processed image and clear strokes. A brush dialog
 * sets brush width and blur radius, saves both to shared preferences, and applies them only when
 * OK is pressed, re-running the blur if the radius changed. Blur radius and the source bitmap are
 * static so the static boxBlur can read them, which means onCreate must assign sourceBitmap before
 * startBlurTask runs. Most button presses count towards an interstitial ad, and onDestroy recycles
 * the bitmaps and strips the view trees.
 */
package com.mibenex.photo.effects;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class BlurImage extends Activity implements View.OnClickListener {
    /**
     * Read by boxBlur; loaded from the "blurlevel" preference (default 22) and raised to at least
     * 15 whenever the blur seek bar is released.
     */
    private static int blurRadius;
    /**
     * Raised to at least 5 by the pencil seek bar, but only passed to paintWorker in initViews and
     * on the dialog's OK button.
     */
    private static int brushWidth;
    /**
     * Scaled input image, used both as the paint view's background and as boxBlur's input;
     * recycled and nulled in onDestroy.
     */
    private static Bitmap sourceBitmap;
    protected static Bitmap originalBitmap;
    RelativeLayout childLayout;
    /**
     * Set when the blur seek bar is released and cleared on OK, so the costly blur reruns only
     * when the radius may have changed.
     */
    boolean blurChanged = false;
    SharedPreferences preferences;
    AdView adView = null;
    Dialog loadingDialog = null;
    /**
     * Stays true until a loaded ad is actually shown, so an ad that was not ready at the eighth
     * press appears on a later press instead.
     */
    Boolean adPending = false;
    private SeekBar pencilSeekBar = null;
    private SeekBar blurWidthSeekBar = null;
    private Dialog brushSizeDialog = null;
    private Paintwork paintWorker;
    private InterstitialAd interstitialAd = null;
    /**
     * Latest blur result; the background task recycles the previous one before computing a
     * replacement.
     */
    protected Bitmap processedBitmap = null;
    private ProgressDialog progressDialog;
    /**
     * Id of the mode button drawn with the selected background; onClick clears the old highlight
     * before moving it.
     */
    private int selectedButtonId;
    private ImageHelper imageStore;
    /**
     * Starts at 6 in initViews, so the first ad comes on the third counted press rather than the
     * ninth.
     */
    private int adCounter;

    /**
     * Walks the tree depth first, detaching each background drawable's callback before removing a
     * group's children, so the drawables no longer hold references back to these views.
     */
    private void releaseViewTree(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                releaseViewTree(((ViewGroup) view).getChildAt(i));
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Worked trace from the initial counter of 6: press one sees 6 and stores 7, press two stores
     * 8, and press three sees 8, resets to 0, marks an ad pending and ends at 1. From then on
     * every eighth call reaches 8 again.
     */
    private void maybeShowAd() {
        if (adCounter >= 8) {
            adCounter = 0;
            adPending = true;
        }
        if (interstitialAd.isLoaded() && adPending) {
            adPending = false;
            interstitialAd.show();
        }
        adCounter++;
    }

    /**
     * Blurs the static sourceBitmap with the static blurRadius in two passes, first along rows and
     * then along columns. Each pass keeps running weighted sums where pixel weights fall off
     * linearly from the centre (r+1 at the centre, 1 at the window edges), so each pixel costs
     * constant work whatever the radius.
     */
    public static Bitmap boxBlur() {
        int blurRadius = BlurImage.blurRadius;
        Bitmap sourceBitmap = BlurImage.sourceBitmap;
        // The mutable copy is made even when the radius check below returns null; setPixels at the
        // end needs it to be mutable.
        Bitmap targetBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
        if (blurRadius < 1) {
            return (null);
        }
        int width = targetBitmap.getWidth();
        int height = targetBitmap.getHeight();
        int pixels = width * height;
        int[] pixel = new int[pixels];
        targetBitmap.getPixels(pixel, 0, width, 0, 0, width, height);
        int horizontalWidth = width - 1;
        int verticalHeight = height - 1;
        // Window length 2r+1; for the default radius 22 this is 45 slots.
        int divisor = blurRadius + blurRadius + 1;
        int pixRed[] = new int[pixels];
        int pixGreen[] = new int[pixels];
        int pixBlue[] = new int[pixels];
        int verticalPixels[] = new int[Math.max(width, height)];
        // ((2r+2)>>1) squared is (r+1)^2, the sum of all window weights, e.g. 23*23 = 529 for r =
        // 22.
        int divCount = (divisor + 1) >> 1;
        divCount *= divCount;
        // The largest weighted sum of a channel is 255*(r+1)^2, so a table of 256*(r+1)^2 entries
        // covers every sum; divTable[v] = v/529 turns sum 134895 back into 255 without a division
        // per pixel.
        int divLimit = 256 * divCount;
        int divTable[] = new int[divLimit];
        for (int divValue = 0; divValue < divLimit; divValue++) {
            divTable[divValue] = (divValue / divCount);
        }
        // Circular buffer holding the RGB values of the pixels currently in the window, one slot
        // per window position.
        int innerStack[][] = new int[divisor][3];
        int y, x, i;
        int yi;
        int stackPointer;
        int stackStart;
        int sir[];
        int rbs;
        int r1 = blurRadius + 1;
        int xPosition;
        int yPosition = 0;
        int yLocation = 0;
        int redSum, greenSum, blueSum;
        int redInsum, greenInsum, blueInsum;
        int redOutsum, greenOutsum, blueOutsum;
        // Horizontal pass: each row seeds the window with indices clamped to the row's first and
        // last columns, so edge pixels are repeated beyond the border.
        for (y = 0; y < height; y++) {
            redInsum = greenInsum = blueInsum = redOutsum = greenOutsum = blueOutsum = redSum = greenSum = blueSum = 0;
            for (i = -blurRadius; i <= blurRadius; i++) {
                x = pixel[yPosition + Math.min(horizontalWidth, Math.max(i, 0))];
                sir = innerStack[i + blurRadius];
                sir[0] = (x & 0xff0000) >> 16;
                sir[1] = (x & 0x00ff00) >> 8;
                sir[2] = (x & 0x0000ff);
                rbs = r1 - Math.abs(i);
                redSum += sir[0] * rbs;
                greenSum += sir[1] * rbs;
                blueSum += sir[2] * rbs;
                // The in-sums hold the right half of the window (i > 0) and the out-sums hold the
                // left half plus the centre; sliding one step subtracts out-sum from the weighted
                // sum (left weights each drop by one) and adds in-sum (right weights each rise by
                // one).
                if (i > 0) {
                    redInsum += sir[0];
                    greenInsum += sir[1];
                    blueInsum += sir[2];
                } else {
                    redOutsum += sir[0];
                    greenOutsum += sir[1];
                    blueOutsum += sir[2];
                }
            }
            stackPointer = blurRadius;
            for (x = 0; x < width; x++) {
                pixRed[yPosition] = divTable[redSum];
                pixGreen[yPosition] = divTable[greenSum];
                pixBlue[yPosition] = divTable[blueSum];
                redSum -= redOutsum;
                greenSum -= greenOutsum;
                blueSum -= blueOutsum;
                // Adding divisor keeps the index non-negative before the modulo; this slot holds
                // the pixel leaving on the left and is then overwritten with the one entering on
                // the right.
                stackStart = stackPointer - blurRadius + divisor;
                sir = innerStack[stackStart % divisor];
                redOutsum -= sir[0];
                greenOutsum -= sir[1];
                blueOutsum -= sir[2];
                // Entering column indices are the same for every row, so they are computed once on
                // row 0 and reused.
                if (y == 0) {
                    verticalPixels[x] = Math.min(x + blurRadius + 1, horizontalWidth);
                }
                xPosition = pixel[verticalPixels[x] + yLocation];
                sir[0] = (xPosition & 0xff0000) >> 16;
                sir[1] = (xPosition & 0x00ff00) >> 8;
                sir[2] = (xPosition & 0x0000ff);
                redInsum += sir[0];
                greenInsum += sir[1];
                blueInsum += sir[2];
                redSum += redInsum;
                greenSum += greenInsum;
                blueSum += blueInsum;
                // The new centre pixel moves from the right half to the left half, so it is added
                // to the out-sums and removed from the in-sums.
                stackPointer = (stackPointer + 1) % divisor;
                sir = innerStack[(stackPointer) % divisor];
                redOutsum += sir[0];
                greenOutsum += sir[1];
                blueOutsum += sir[2];
                redInsum -= sir[0];
                greenInsum -= sir[1];
                blueInsum -= sir[2];
                yPosition++;
            }
            yLocation += width;
        }
        // Vertical pass: reads the channel arrays written by the horizontal pass and writes final
        // pixels, so the two passes must run in this order.
        for (x = 0; x < width; x++) {
            redInsum = greenInsum = blueInsum = redOutsum = greenOutsum = blueOutsum = redSum = greenSum = blueSum = 0;
            // yi starts r rows above the top; Math.max clamps those rows to row 0, and yi stops
            // advancing once it reaches the last row, so short images repeat their bottom row.
            yPosition = -blurRadius;
            yi = yPosition * width;
            for (i = yPosition; i <= blurRadius; i++) {
                y = (Math.max(0, yi)) + x;
                sir = innerStack[i + blurRadius];
                sir[0] = pixRed[y];
                sir[1] = pixGreen[y];
                sir[2] = pixBlue[y];
                rbs = r1 - Math.abs(i);
                redSum += pixRed[y] * rbs;
                greenSum += pixGreen[y] * rbs;
                blueSum += pixBlue[y] * rbs;
                if (i > 0) {
                    redInsum += sir[0];
                    greenInsum += sir[1];
                    blueInsum += sir[2];
                } else {
                    redOutsum += sir[0];
                    greenOutsum += sir[1];
                    blueOutsum += sir[2];
                }
                if (i < verticalHeight) {
                    yi += width;
                }
            }
            yPosition = x;
            stackPointer = blurRadius;
            for (y = 0; y < height; y++) {
                // Alpha is taken unchanged from the source pixel; only red, green and blue are
                // blurred.
                pixel[yPosition] = (pixel[yPosition] & 0xff000000) | (divTable[redSum] << 16) | (divTable[greenSum] << 8) | divTable[blueSum];
                redSum -= redOutsum;
                greenSum -= greenOutsum;
                blueSum -= blueOutsum;
                stackStart = stackPointer - blurRadius + divisor;
                sir = innerStack[stackStart % divisor];
                redOutsum -= sir[0];
                greenOutsum -= sir[1];
                blueOutsum -= sir[2];
                // The verticalPixels array is reused here for row offsets, filled on column 0 and
                // clamped to the last row, e.g. with r = 22 and height 100, row 90 reads row 99.
                if (x == 0) {
                    verticalPixels[y] = Math.min(y + r1, verticalHeight) * width;
                }
                xPosition = x + verticalPixels[y];
                sir[0] = pixRed[xPosition];
                sir[1] = pixGreen[xPosition];
                sir[2] = pixBlue[xPosition];
                redInsum += sir[0];
                greenInsum += sir[1];
                blueInsum += sir[2];
                redSum += redInsum;
                greenSum += greenInsum;
                blueSum += blueInsum;
                stackPointer = (stackPointer + 1) % divisor;
                sir = innerStack[stackPointer];
                redOutsum += sir[0];
                greenOutsum += sir[1];
                blueOutsum += sir[2];
                redInsum -= sir[0];
                greenInsum -= sir[1];
                blueInsum -= sir[2];
                yPosition += width;
            }
        }
        targetBitmap.setPixels(pixel, 0, width, 0, 0, width, height);
        return (targetBitmap);
    }

    /**
     * Must run after setContentView, since it looks up views in the blur_main layout and the
     * brushsize dialog layout.
     */
    private void initViews() {
        paintWorker = findViewById(R.id.paint_worker_id);
        imageStore = new ImageHelper(this);
        adCounter = 6;
        preferences = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        brushSizeDialog = new Dialog(this);
        brushSizeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        brushSizeDialog.setContentView(R.layout.brushsize);
        brushSizeDialog.findViewById(R.id.brushok).setOnClickListener(this);
        brushSizeDialog.findViewById(R.id.brushcancell).setOnClickListener(this);
        blurWidthSeekBar = brushSizeDialog.findViewById(R.id.blurWidth);
        pencilSeekBar = brushSizeDialog.findViewById(R.id.pencilwidth);
        // Seek bar progress is set from the saved values before any listener is attached, so this
        // initial setProgress does not write the preferences back.
        brushWidth = preferences.getInt("setlevel", 25);
        blurRadius = preferences.getInt("blurlevel", 22);
        pencilSeekBar.setMax(60);
        pencilSeekBar.setProgress(brushWidth);
        blurWidthSeekBar.setMax(90);
        blurWidthSeekBar.setProgress(blurRadius);
        paintWorker.setBrushWidth(brushWidth);
        // Blur mode is the starting selection, matching the original image that paintWorker
        // receives as its background.
        selectedButtonId = R.id.blurImage;
        findViewById(selectedButtonId).setBackgroundResource(R.drawable.selected);
        findViewById(R.id.galleryImage).setOnClickListener(this);
        findViewById(R.id.brushImage).setOnClickListener(this);
        findViewById(R.id.blurImage).setOnClickListener(this);
        findViewById(R.id.unBlurImage).setOnClickListener(this);
        findViewById(R.id.refreshImage).setOnClickListener(this);
        findViewById(R.id.saveImage).setOnClickListener(this);
        findViewById(R.id.shareImage).setOnClickListener(this);
        findViewById(R.id.freeAppsImage).setOnClickListener(this);
    }

    private void loadAd() {
        // Load the interstitial ad
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Reloading in onAdClosed keeps an ad ready for the next time maybeShowAd marks one pending.
     */
    private void setupInterstitialAd() {
        // Prepare an intersitial ad with the specified ad unit id
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadAd();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }
        });
        loadAd();
    }

    /**
     * Captures childLayout as drawn, including the painted layers, through its drawing cache; the
     * capture is recycled as soon as saveBitmap returns.
     */
    public void saveImage() {
        childLayout.setDrawingCacheEnabled(true);
        childLayout.buildDrawingCache(true);
        Bitmap temporaryBitmap = childLayout.getDrawingCache();
        imageStore.saveBitmap(temporaryBitmap);
        childLayout.setDrawingCacheEnabled(false);
        childLayout.buildDrawingCache(false);
        childLayout.destroyDrawingCache();
        if (temporaryBitmap != null && !temporaryBitmap.isRecycled()) {
            temporaryBitmap.recycle();
        }

    }

    /**
     * The pencil listener updates the width on every change with a floor of 5 (progress 3 gives
     * 5), while the blur listener acts only when the thumb is released, with a floor of 15
     * (progress 10 gives 15, progress 40 stays 40). Both persist at once, but the view is only
     * updated when OK is pressed.
     */
    public void setupSeekBars() {
        pencilSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress <= 5) {
                    brushWidth = 5;
                } else {
                    brushWidth = progress;
                }
                SharedPreferences.Editor preferenceEditor = preferences.edit();
                preferenceEditor.putInt("setlevel", brushWidth);
                preferenceEditor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
            }
        });
        blurWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                if (sb.getProgress() > 15) {
                    blurRadius = sb.getProgress();
                } else {
                    blurRadius = 15;
                }
                blurChanged = true;
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putInt("blurlevel", blurRadius);
                preferencesEditor.apply();
            }
        });
    }

    /**
     * Shares the same drawing-cache capture as saveImage and recycles it once shareBitmap returns.
     */
    public void shareImage() {
        childLayout.setDrawingCacheEnabled(true);
        childLayout.buildDrawingCache(true);
        Bitmap temporaryBitmap = childLayout.getDrawingCache();
        imageStore.shareBitmap(temporaryBitmap);
        childLayout.destroyDrawingCache();
        childLayout.clearDisappearingChildren();
        if (temporaryBitmap != null && !temporaryBitmap.isRecycled()) {
            temporaryBitmap.recycle();
        }
    }

    /**
     * An AsyncTask runs only once, so each call creates a new task.
     */
    public void startBlurTask() {
        new BlurTask().execute();
    }

    /**
     * Cases that break fall through to the highlight update at the end, while cases that return
     * leave the current selection unchanged.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.freeAppsImage:
                Intent otherApps = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleDeveloper"));
                startActivity(otherApps);
                return;
            case R.id.galleryImage:
                maybeShowAd();
                finish();
                return;
            case R.id.blurImage:
                maybeShowAd();
                // Switches the displayed image only when the mode actually changes, so pressing
                // the active button again does nothing besides counting towards the ad.
                if (selectedButtonId != viewId) {
                    paintWorker.showOriginalImage();
                }
                break;
            case R.id.unBlurImage:
                maybeShowAd();
                if (selectedButtonId != viewId) {
                    paintWorker.showProcessedImage();
                }
                break;
            case R.id.refreshImage:
                maybeShowAd();
                paintWorker.clearStrokes();
                // After clearing strokes, the blur button is highlighted instead of the refresh
                // button.
                viewId = R.id.blurImage;
                break;
            case R.id.brushImage:
                maybeShowAd();
                brushSizeDialog.show();
                return;
            case R.id.brushok:
                // Re-syncs the bars to the clamped values, e.g. a pencil bar left at 3 jumps to 5.
                pencilSeekBar.setProgress(brushWidth);
                blurWidthSeekBar.setProgress(blurRadius);
                paintWorker.setBrushWidth(brushWidth);

                if (blurChanged) {
                    startBlurTask();
                }
                // This case has no break, so it continues into the cancel case and dismisses the
                // dialog.
                blurChanged = false;
            case R.id.brushcancell:
                brushSizeDialog.dismiss();
                return;
            case R.id.saveImage:
                maybeShowAd();
                saveImage();
                return;
            case R.id.shareImage:
                maybeShowAd();
                shareImage();
                return;
            default:
                return;
        }

        findViewById(selectedButtonId).setBackgroundResource(0);
        selectedButtonId = viewId;
        findViewById(selectedButtonId).setBackgroundResource(R.drawable.selected);
    }

    /**
     * Order matters: initViews creates imageStore and the dialog, setupInterstitialAd creates the
     * ad that maybeShowAd uses, and sourceBitmap must be loaded before the view background is set
     * and the blur task starts. A missing path or undecodable image ends the activity early with a
     * toast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blur_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
        setupInterstitialAd();
        String imagePathString = getIntent().getStringExtra("image");
        if (imagePathString == null) {
            Toast.makeText(this, "Image not supported", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        sourceBitmap = imageStore.loadScaledBitmap(imagePathString, screenWidth);
        if (sourceBitmap == null) {
            Toast.makeText(this, "Image not supported", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        childLayout = findViewById(R.id.childLayout);

        // For a 90 or 270 degree rotation the layout swaps ImageHelper's target width and height,
        // so the container matches the rotated image.
        if (ImageHelper.rotation == 90f || ImageHelper.rotation == 270f) {
            childLayout.getLayoutParams().height = ImageHelper.targetWidth;
            childLayout.getLayoutParams().width = ImageHelper.targetHeight;
        } else {
            childLayout.getLayoutParams().height = ImageHelper.targetHeight;
            childLayout.getLayoutParams().width = ImageHelper.targetWidth;
        }

        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) childLayout.getLayoutParams();
        rp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        childLayout.setLayoutParams(rp);

        adView = findViewById(R.id.adfingersketch);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        setupSeekBars();

        this.loadingDialog = new Dialog(this);
        this.loadingDialog.setTitle("Loading ....");
        this.loadingDialog.setCancelable(false);
        if (this.loadingDialog.getWindow() != null) {
            this.loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        this.loadingDialog.setContentView(R.layout.progress_dialog);

        // The view first shows only the source; the blurred bitmap arrives later, in
        // BlurTask.onPostExecute.
        paintWorker.setBackgroundBitmap(sourceBitmap);
        startBlurTask();
    }

    /**
     * Nulling paintWorker here is what BlurTask.onPostExecute checks, so a blur finishing after
     * destruction does not touch the view. The static bitmaps are recycled too, so a new instance
     * must reload sourceBitmap before blurring.
     */
    @Override
    public void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (processedBitmap != null && !processedBitmap.isRecycled()) {
            processedBitmap.recycle();
            processedBitmap = null;
        }

        if (paintWorker != null) {
            paintWorker = null;
        }
        if (imageStore != null) {
            imageStore = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The dialog is dismissed before its view tree is released.
        brushSizeDialog.dismiss();
        releaseViewTree(brushSizeDialog.findViewById(R.id.brushSizeParent));
        releaseViewTree(findViewById(R.id.blurParentId));
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (this.adView != null) {
            this.adView.resume();
        }
        super.onResume();
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground replaces
     * processedBitmap with a new blur, and onPostExecute hands it to paintWorker and dismisses the
     * dialog.
     */
    private class BlurTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPostExecute(Void result) {
            // paintWorker is null once the activity is destroyed, e.g. by a rotation.
            if (paintWorker != null) {
                paintWorker.setProcessedBitmap(processedBitmap);
            }
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(BlurImage.this, "Loading...", "Loading ...", false, false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                synchronized (this) {
                    // The previous blur is freed before a new one is allocated, which lowers peak
                    // memory while both would otherwise exist.
                    if (processedBitmap != null && !processedBitmap.isRecycled()) {
                        processedBitmap.recycle();
                        processedBitmap = null;
                    }
                    // boxBlur returns null for a radius below 1, in which case paintWorker
                    // receives null in onPostExecute.
                    processedBitmap = boxBlur();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }
    }
}
