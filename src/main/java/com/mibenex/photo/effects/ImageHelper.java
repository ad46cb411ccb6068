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

/**
 * Path resolution, decoding with EXIF rotation, saving and sharing of images. rotation and the
 * target size are static, so the last load sets them for every instance.
 */
public class ImageHelper{
    protected static float rotation;
    protected static int targetHeight;
    protected static int targetWidth;
    private Context context;
    private String saveDirectory;

    ImageHelper(Context context){
        this.context = context;
        saveDirectory = Environment.getExternalStorageDirectory().toString() + "/BlurImage/";
    }

    @TargetApi(19)
    public static String getPathFromUri(Context context, Uri uri)
    {
        boolean bool = Build.VERSION.SDK_INT >= 19;
        Uri contentUri = null;
        if ((bool) && (DocumentsContract.isDocumentUri(context, uri)))
        {
            if (isExternalStorageDocument(uri))
            {
                // Document ids look like "volume:relative/path"; only the primary volume is
                // resolved, others fall through to return null.
                String[] arrayOfString = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(arrayOfString[0]))
                    return Environment.getExternalStorageDirectory() + "/" + arrayOfString[1];
            }
            else if (isDownloadsDocument(uri))
            {
                String str2 = DocumentsContract.getDocumentId(uri);
                // The document id is parsed as a long; a non-numeric id is not resolved and gives
                // null.
                try {
                    return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(str2).longValue()), null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if (isMediaDocument(uri))
            {
                String[] arrayOfString2 = DocumentsContract.getDocumentId(uri).split(":");
                String str3 = arrayOfString2[0];
                if ("image".equals(str3))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(str3))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(str3))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // An unknown media type leaves contentUri null for the query.
                return getDataColumn(context, contentUri, "_id=?", new String[] { arrayOfString2[1] });
            }
        }
        else
        {
            if ("content".equalsIgnoreCase(uri.getScheme())){
                if (isGooglePhotosUri(uri)){
                    // For these URIs the last path segment is returned as the path.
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

    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs){
        Cursor localCursor = null;
        String str;
        String[] strArray = { "_data" };
        try
        {
            // Only the "_data" column is read; null is returned when the cursor is null or empty,
            // and the cursor is closed on every path.
            localCursor = context.getContentResolver().query(uri, strArray, selection, selectionArgs, null);
            if ((localCursor != null) && (localCursor.moveToFirst())) {
                str = localCursor.getString(localCursor.getColumnIndexOrThrow("_data"));
                return str;
            }
        }
        finally
        {
            if (localCursor != null)
                localCursor.close();
        }
        str = null;
        return str;
    }

    public static boolean isDownloadsDocument(Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean createDirectoryFailed(String path){
        File directory = new File(path);
        // True only when the directory is missing and cannot be created.
        return (!directory.exists()) && (!directory.mkdirs());
    }

    public static boolean isGooglePhotosUri(Uri uri){
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri){
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    protected float getExifRotation(String path){
        ExifInterface exifInterface;

        try{
            exifInterface = new ExifInterface(path);
        }catch (IOException ioException){
            return 0 ;
        }
        float exifRotation = 0.0F;

        // EXIF orientation 3, 6 and 8 map to 180, 90 and 270 degrees; any other value, or an
        // unreadable file, gives 0.
        switch (exifInterface.getAttributeInt("Orientation",1)){
            case 3:
                exifRotation = 180.0F;
                break;
            case 6:
                exifRotation = 90.0F;
                break;
            case 8:
                exifRotation = 270.0F;
                break;
            default:
                break;
        }
        return exifRotation;
    }

    protected Bitmap loadScaledBitmap(String path, int targetLength){

        if (path == null) {
            return null;
        }

        rotation = getExifRotation(path);
        // Fills the static targetWidth and targetHeight that are passed in next.
        computeTargetSize(path, targetLength);

        return decodeBitmap(path, targetWidth, targetHeight, rotation);
    }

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
            // Halves until the next halving would drop below the target width: a 4000 px wide
            // image with target 1000 gives 2000, 1000, sample size 4.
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
            if (sampledSrcBitmap == null) {
                Toast.makeText(context, "Image format not supported...", Toast.LENGTH_SHORT).show();
                return null;
            }
            Matrix matrix = new Matrix();
            // Scales the sampled size exactly to the target, then rotates by the EXIF angle; the
            // outWidth and outHeight read above are before rotation.
            matrix.postScale(((float) width) / w, ((float) height) / h);
            matrix.postRotate(rotation);
            return Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight(), matrix, true);
        }
        catch (IOException e) {
            Toast.makeText(context, "Image format not supported...", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    protected void saveBitmap(Bitmap bitmap){
        File localFile;
        Calendar localCalendar = Calendar.getInstance();
        try
        {
            if (createDirectoryFailed(saveDirectory)){
                Toast.makeText(context, "Unable to Create a Directory", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(context, "saving to::"+saveDirectory, Toast.LENGTH_SHORT).show();

            // Calendar fields 1, 2, 5, 10, 12, 13, 14 are year, zero-based month (hence +1), day,
            // 12-hour hour, minute, second and millisecond, so AM and PM saves at the same clock
            // time differ only in milliseconds.
            localFile = new File("" + saveDirectory, "blur_image_" + localCalendar.get(1) + "." + (1 + localCalendar.get(2)) + "." + localCalendar.get(5) + "_" + localCalendar.get(10) + "." + localCalendar.get(12) + "." + localCalendar.get(13) + "." + localCalendar.get(14) + ".jpg");
            FileOutputStream localFileOutputStream = new FileOutputStream(localFile.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, localFileOutputStream);
            localFileOutputStream.flush();
            localFileOutputStream.close();
            // Instantiating it starts the scan, so the saved image shows up in the gallery.
            MediaScanner localMediaScanner = new MediaScanner(context, localFile, null);
        }catch (Exception e){
            Toast.makeText(context, "unable to save file", Toast.LENGTH_SHORT).show();
        }
    }

    protected void computeTargetSize(String path, float targetLength){
        BitmapFactory.Options localOptions = new BitmapFactory.Options();
        localOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, localOptions);
        float aspectRatio = (float) localOptions.outWidth / localOptions.outHeight;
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

    protected void shareBitmap(Bitmap bitmap){
        if (createDirectoryFailed(saveDirectory)){
            Toast.makeText(context, "Unable to Create a Directory", Toast.LENGTH_SHORT).show();
            return;
        }

        // The share file has a fixed name and is overwritten on every share.
        File localFile = new File("" + saveDirectory, "blur_image_share.jpg");

        try{
            FileOutputStream localFileOutputStream = new FileOutputStream(localFile.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, localFileOutputStream);
            localFileOutputStream.flush();
            localFileOutputStream.close();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            // Shared through FileProvider so the receiving app gets a content URI; the directory
            // must be covered by the provider's configured paths.
            shareIntent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(context,context.getString(R.string.file_provider_authority),localFile));
            context.startActivity(Intent.createChooser(shareIntent,"Share Image"));

        }catch (Exception e){
            Toast.makeText(context, "unable to share file", Toast.LENGTH_SHORT).show();
        }
    }
}
