package com.mibenex.photo.effects;

import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import stubs.media.MediaStoreProvider;

/**
 * Lays out the device the way a phone has it before each test: one external storage directory
 * (fixed for the process, as FileProvider caches its roots, and emptied here) holding the public
 * folders and DCIM/Camera, and the media store registered under its authority.
 */
final class Device {

    private Device() {
    }

    static MediaStoreProvider setUp() throws IOException {
        // The same path in every test, since FileProvider keeps the roots it first saw.
        File storage = new File("target/test-storage").getAbsoluteFile();
        if (storage.exists()) {
            try (Stream<Path> paths = Files.walk(storage.toPath())) {
                // Deepest paths come first, so each folder is empty when it is deleted.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // The public folders live inside the external storage root, so one delete clears both.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").mkdirs();
        // "media" is the MediaStore authority, so media URIs reach this provider.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }
}
