/*
 * Asks the system media scanner to index one saved file: the constructor connects,
 * onMediaScannerConnected starts the scan once the service is bound, and onScanCompleted
 * disconnects.
 */
package com.mibenex.photo.effects;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient{

    private MediaScannerConnection connection;
    private String mimeType;
    private String filePath;

    public MediaScanner(Context context, File file, String unusedMimeType){
        filePath = file.getAbsolutePath();
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    public void onMediaScannerConnected(){
        connection.scanFile(filePath, mimeType);
    }

    public void onScanCompleted(String path, Uri uri){
        connection.disconnect();
    }
}
