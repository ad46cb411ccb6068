/*
 * Resolves picked image URIs to file paths, loads an image downsampled and rotated to a target
 * size, and writes results as JPEG into a fixed folder on external storage for saving or sharing.
 * loadScaledBitmap runs three steps in order: getExifRotation reads the rotation,
 * computeTargetSize works out width and height from the image bounds, and decodeBitmap decodes and
 * transforms. The first two steps store their results in static fields, which loadScaledBitmap
 * then passes to decodeBitmap. saveBitmap and shareBitmap both create the folder first, write a
 * full-quality JPEG, and report problems only by toast.
 */
package com.mibenex.photo.effects;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class ImageHelper{
    /**
     * These three fields are static, so every ImageHelper instance shares them; each
     * loadScaledBitmap call overwrites them.
     */
    protected static float rotation;
    protected static int targetHeight;
    protected static int targetWidth;
    private Context context;
    /**
     * Folder at the external storage root that saveBitmap and shareBitmap write into; it ends in a
     * slash and is created on demand.
     */
    private String saveDirectory;

    ImageHelper(Context context){
        this.context = context;
        saveDirectory = Environment.getExternalStorageDirectory().toString() + "/BlurImage/";
    }

    /**
     * Returns a file-system path for the URI, or null when it can't be resolved. On API 19+
     * document URIs are handled by provider authority. Every other URI, and every URI below API
     * 19, goes by scheme: content URIs are looked up in the _data column, file URIs give their
     * path directly, and any other scheme gives null.
     */
    @TargetApi(19)
    public static String getPathFromUri(Context context, Uri uri)
    {
        Uri contentUri = null;
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (DocumentsContract.isDocumentUri(context, uri)))
        {
            if (isExternalStorageDocument(uri))
            {
                String[] idParts = DocumentsContract.getDocumentId(uri).split(":");
                // The id has the form volume:relative path, and only the primary volume is mapped,
                // so primary:DCIM/a.jpg becomes the external storage root plus /DCIM/a.jpg. Other
                // volumes fall through to the media check below, which fails for this authority,
                // so the result is null.
                if ("primary".equalsIgnoreCase(idParts[0]))
                    return Environment.getExternalStorageDirectory() + "/" + idParts[1];
            }
            else if (isDownloadsDocument(uri))
            {
                String documentId = DocumentsContract.getDocumentId(uri);
                // The document id is parsed as a long; a non-numeric id is not resolved and gives
                // null.
                try {
                    return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId)), null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            // Media ids look like image:42; the prefix picks the collection and the number after
            // the colon is matched against _id.
            if (isMediaDocument(uri))
            {
                String[] idParts = DocumentsContract.getDocumentId(uri).split(":");
                String type = idParts[0];
                if ("image".equals(type))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(type))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(type))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                return getDataColumn(context, contentUri, "_id=?", new String[] { idParts[1] });
            }
        }
        else
        {
            if ("content".equalsIgnoreCase(uri.getScheme())){
                // For this provider the last path segment is returned as it is, with no query.
                if (isGooglePhotosUri(uri)){
                    return uri.getLastPathSegment();
                }
                return getDataColumn(context, uri, null, null);
            }
            if ("file".equalsIgnoreCase(uri.getScheme())){
                return uri.getPath();
            }
        }
        return null;
    }

    /**
     * Queries only the _data column and returns its value from the first row; a null cursor or an
     * empty result gives null. The finally block closes the cursor even when getColumnIndexOrThrow
     * throws.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs){
        Cursor cursor = null;
        String[] projection = { "_data" };
        try
        {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public static boolean isDownloadsDocument(Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * True only when the folder is missing and mkdirs can't create it; an existing path counts as
     * success.
     */
    private static boolean createDirectoryFailed(String path){
        File directory = new File(path);
        return (!directory.exists()) && (!directory.mkdirs());
    }

    public static boolean isGooglePhotosUri(Uri uri){
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri){
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Maps only the three pure rotation orientations to degrees. A missing tag, a normal
     * orientation, and the mirrored or transposed orientations all give 0, and so does a file that
     * can't be read.
     */
    protected float getExifRotation(String path){
        ExifInterface exifInterface;

        try{
            exifInterface = new ExifInterface(path);
        }catch (IOException ioException){
            return 0 ;
        }
        float exifRotation = 0.0F;

        switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)){
            case ExifInterface.ORIENTATION_ROTATE_180:
                exifRotation = 180.0F;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                exifRotation = 90.0F;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                exifRotation = 270.0F;
                break;
            default:
                break;
        }
        return exifRotation;
    }

    /**
     * A null path gives null and leaves the static fields untouched. Otherwise rotation and target
     * size are stored first, then handed to decodeBitmap.
     */
    protected Bitmap loadScaledBitmap(String path, int targetLength){

        if (path == null) {
            return null;
        }

        rotation = getExifRotation(path);
        computeTargetSize(path, targetLength);

        return decodeBitmap(path, targetWidth, targetHeight, rotation);
    }

    /**
     * Reads the file twice: a bounds-only pass to pick a power-of-two sample size, then the real
     * decode, then one transform that scales to width by height and rotates. Example: with
     * outWidth 4000 and width 1000 it halves once (2000 > 1000, but 1000 is not > 1000), so
     * inSampleSize is 2 and the scale is 1000/2000 = 0.5.
     */
    protected Bitmap decodeBitmap(String path, int width, int height, float rotation){
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (FileInputStream boundsStream = new FileInputStream(path)) {
                BitmapFactory.decodeStream(boundsStream, null, options);
            }
            int w = options.outWidth;
            int h = options.outHeight;
            int sampleSize = 1;
            // Halving stops before the sampled width would reach the target, so the final matrix
            // shrinks rather than enlarges whenever the source is wider than twice the target.
            while (w / 2 > width) {
                w /= 2;
                h /= 2;
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = sampleSize;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap sampledSrcBitmap;
            try (FileInputStream imageStream = new FileInputStream(path)) {
                sampledSrcBitmap = BitmapFactory.decodeStream(imageStream, null, options);
            }
            // A file the decoder can't read gives null plus a toast instead of an exception.
            if (sampledSrcBitmap == null) {
                Toast.makeText(context, "Image format not supported...", Toast.LENGTH_SHORT).show();
                return null;
            }
            Matrix matrix = new Matrix();
            // w and h are the sampled size estimated by the loop. Scaling comes before rotation,
            // so a 90 or 270 degree turn gives an output of height by width.
            matrix.postScale(((float) width) / w, ((float) height) / h);
            matrix.postRotate(rotation);
            return Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight(), matrix, true);
        }
        catch (IOException e) {
            Toast.makeText(context, "Image format not supported...", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Writes a full-quality JPEG under a timestamped name into saveDirectory, then hands it to
     * MediaScanner so it appears in the media store. A folder failure or any exception is reported
     * only by toast, and nothing is returned to the caller.
     */
    protected void saveBitmap(Bitmap bitmap){
        File file;
        Calendar calendar = Calendar.getInstance();
        try
        {
            if (createDirectoryFailed(saveDirectory)){
                Toast.makeText(context, "Unable to Create a Directory", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(context, "saving to::"+saveDirectory, Toast.LENGTH_SHORT).show();

            // The month is zero-based (hence +1) and the hour is on the 12-hour clock, so AM and
            // PM saves at the same clock time differ only in milliseconds.
            file = new File(saveDirectory, "blur_image_" + calendar.get(Calendar.YEAR) + "." + (1 + calendar.get(Calendar.MONTH)) + "." + calendar.get(Calendar.DAY_OF_MONTH) + "_" + calendar.get(Calendar.HOUR) + "." + calendar.get(Calendar.MINUTE) + "." + calendar.get(Calendar.SECOND) + "." + calendar.get(Calendar.MILLISECOND) + ".jpg");
            FileOutputStream outputStream = new FileOutputStream(file.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            // The constructor starts the scan connection itself, so the object needs no further
            // calls.
            new MediaScanner(context, file, null);
        }catch (Exception e){
            Toast.makeText(context, "unable to save file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads only the image bounds and stores the result in the static targetWidth and
     * targetHeight, truncated to int. With targetLength 1000: 4000x3000 gives 1000x750, 3000x4000
     * gives 750x1000, and a square gives 1000x1000.
     */
    protected void computeTargetSize(String path, float targetLength){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float aspectRatio = (float) options.outWidth / options.outHeight;
        float width;
        // the longer side gets targetLength, the other keeps the aspect ratio
        if (aspectRatio > 1.0F){
            width = targetLength;
            targetLength /= aspectRatio;
        } else {
            width = aspectRatio * targetLength;
        }
        targetWidth = (int) width;
        targetHeight = (int) targetLength;
    }

    /**
     * Always writes the same file name, so each share replaces the previous share's file. The URI
     * comes from FileProvider under the authority in the string resource, which lets the receiving
     * app read the file. Any exception from writing, building the URI or starting the chooser ends
     * in a toast.
     */
    protected void shareBitmap(Bitmap bitmap){
        if (createDirectoryFailed(saveDirectory)){
            Toast.makeText(context, "Unable to Create a Directory", Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(saveDirectory, "blur_image_share.jpg");

        try{
            FileOutputStream outputStream = new FileOutputStream(file.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(context,context.getString(R.string.file_provider_authority),file));
            context.startActivity(Intent.createChooser(shareIntent,"Share Image"));

        }catch (Exception e){
            Toast.makeText(context, "unable to share file", Toast.LENGTH_SHORT).show();
        }
    }
}
