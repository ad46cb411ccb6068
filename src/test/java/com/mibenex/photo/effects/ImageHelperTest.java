/*
 * Checks how ImageHelper.getPathFromUri turns file URIs, media-store content URIs and document
 * URIs into file paths, against a media store reset by Device.setUp. setUp registers three
 * documents-provider authorities with Robolectric's package manager, so document URIs under them
 * are recognised. addRow inserts media-store rows, and the document ids in the tests point at
 * those rows.
 */
package com.mibenex.photo.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

import stubs.media.MediaStoreProvider;

/** The rules of ImageHelper.getPathFromUri that the gallery pick rests on. */
@RunWith(RobolectricTestRunner.class)
public class ImageHelperTest {

    private Application application;
    private MediaStoreProvider mediaStore;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        mediaStore = Device.setUp();
        // The media, external storage and downloads authorities used by the document URIs in
        // documentUrisResolveThroughTheirProvider.
        addDocumentsProvider("com.android.providers.media.documents");
        addDocumentsProvider("com.android.externalstorage.documents");
        addDocumentsProvider("com.android.providers.downloads.documents");
    }

    @Test
    public void fileAndContentUrisGiveTheirPath() {
        // A file URI yields its path directly, with no lookup.
        assertEquals("/sdcard/a.jpg", ImageHelper.getPathFromUri(application, Uri.parse("file:///sdcard/a.jpg")));

        // Two rows are added so the second has id 2; a lookup that took the first row would return
        // the wrong path.
        addRow("/sdcard/first.jpg");
        Uri second = addRow("/sdcard/second.jpg");
        assertEquals("/sdcard/second.jpg", ImageHelper.getPathFromUri(application, second));
    }

    @Test
    public void documentUrisResolveThroughTheirProvider() {
        addRow("/sdcard/first.jpg");
        addRow("/sdcard/second.jpg");
        // Document id "image:2" names row 2 of the images table, so it resolves to the second
        // path.
        Uri mediaDocument = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:2");
        assertEquals("/sdcard/second.jpg", ImageHelper.getPathFromUri(application, mediaDocument));

        // "primary:Pictures/b.jpg" is a path relative to the primary external storage directory;
        // the file need not exist.
        Uri storageDocument = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Pictures/b.jpg");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Pictures/b.jpg").getPath(),
                ImageHelper.getPathFromUri(application, storageDocument));

        Uri namedDownload = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:31");
        // A downloads document whose id is not numeric is not resolved, so the result is null.
        assertNull(ImageHelper.getPathFromUri(application, namedDownload));
    }

    private Uri addRow(String path) {
        ContentValues row = new ContentValues();
        row.put("_data", path);
        // Returns the inserted row's content URI, as a gallery pick would give.
        return mediaStore.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** A phone has these documents providers installed; Robolectric's package manager is told of them. */
    private void addDocumentsProvider(String authority) {
        // The provider is listed under the app's own package, with a class name built from the
        // authority.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = authority;
        provider.packageName = application.getPackageName();
        provider.name = authority + ".Provider";
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.addOrUpdateProvider(provider);
        // The filter marks the provider as a documents provider.
        packageManager.addIntentFilterForProvider(new ComponentName(provider.packageName, provider.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }
}
