/*
 * Drives the ImageSelector home screen under Robolectric: launch counting and the rate prompt,
 * gallery and camera picks that hand a file path to BlurImage, and the permission request that
 * guards both. Each test starts with storage and the media store reset by Device.setUp and an
 * active Wi-Fi network. Tests change the network, preferences or granted permissions before
 * launch() builds a fresh activity. They then read the outcome from shared preferences, shown
 * dialogs and the intents the activity started.
 */
package com.mibenex.photo.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.android.gms.ads.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import stubs.media.MediaStoreProvider;

/** The home screen, as the app starts it and a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectorTest {

    /**
     * The three permissions the pick buttons need; once all are granted, a button starts its
     * intent without asking.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Action of the intent Robolectric records when an activity asks for permissions.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    private Application application;
    private MediaStoreProvider mediaStore;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        mediaStore = Device.setUp();
        // Launch counting is checked against this network; tests that need another transport, or
        // none, change it before launching.
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** The manifest's launcher opens the home screen, configures the ads and counts the launch. */
    @Test
    public void launcherOpensHomeScreenLoadsBannerAndCountsLaunch() throws Exception {
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // Resolves the activity class from the manifest's launcher intent, so the test also checks
        // that ImageSelector is the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        ImageSelector home = (ImageSelector) Robolectric.buildActivity(launcher, launch).setup().get();

        assertNotNull(home.findViewById(R.id.pencil_sketch_home_screen_parent));
        // The home screen's request configuration must be the one installed globally for ads, and
        // exactly one message is logged under the Ads tag.
        assertSame(home.requestConfiguration, MobileAds.getRequestConfiguration());
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
        // The first online launch stores a count of 1; -1 is the read default and means the count
        // was never written.
        assertEquals(1, preferences().getInt("maxAppOpening", -1));
    }

    /** The third online launch shows the prompt; "like it" marks rating done and opens the store. */
    @Test
    public void thirdLaunchPromptsAndLikeItOpensStore() {
        // Launches one and two count to 1 and 2; the third shows the prompt and resets the count
        // to 0.
        launch();
        launch();
        ImageSelector third = launch();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(0, preferences().getInt("maxAppOpening", -1));

        // Like it must close the prompt, record the rating and start a view intent with the market
        // scheme.
        prompt.findViewById(R.id.dialog_like_it).performClick();

        assertFalse(prompt.isShowing());
        assertTrue(preferences().getBoolean("ratingDone", false));
        Intent store = shadowOf(third).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
    }

    @Test
    public void exitOnlyClosesThePrompt() {
        // A stored count of 2 makes the next launch the third, so it shows the prompt.
        preferences().edit().putInt("maxAppOpening", 2).apply();
        ImageSelector home = launch();
        Dialog prompt = ShadowDialog.getLatestDialog();

        // Exit must close the prompt without recording a rating or starting anything.
        prompt.findViewById(R.id.dialog_exit).performClick();

        assertFalse(prompt.isShowing());
        assertFalse(preferences().getBoolean("ratingDone", false));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void otherTransportRatedOrOfflineLaunchesLeaveTheCountAlone() {
        // Ethernet does not count, so the count stays unwritten.
        setNetwork(NetworkCapabilities.TRANSPORT_ETHERNET);
        launch();
        assertEquals(-1, preferences().getInt("maxAppOpening", -1));

        // Cellular counts like Wi-Fi.
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        launch();
        assertEquals(1, preferences().getInt("maxAppOpening", -1));

        // Once rated, online launches no longer count.
        preferences().edit().putInt("maxAppOpening", 2).putBoolean("ratingDone", true).apply();
        launch();
        assertEquals(2, preferences().getInt("maxAppOpening", -1));

        preferences().edit().putBoolean("ratingDone", false).apply();
        // With no active network the launch neither counts nor shows the prompt, although the
        // count is 2 and no rating is recorded.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        launch();
        assertEquals(2, preferences().getInt("maxAppOpening", -1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The gallery button opens the picker; the picked image's path goes to the editor. */
    @Test
    public void galleryPickOpensEditorOnPickedFile() {
        shadowOf(application).grantPermissions(PERMISSIONS);
        ImageSelector home = launch();

        home.findViewById(R.id.galleryButton).performClick();

        // The gallery starts a chooser for result with request code 1, wrapping an ACTION_PICK
        // intent.
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked file need not exist; only its media-store row is read to map the URI back to
        // a path.
        String path = new File(Environment.getExternalStorageDirectory(), "picked.jpg").getPath();
        ContentValues row = new ContentValues();
        row.put("_data", path);
        Uri picked = mediaStore.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        // Delivers the new row's URI as the pick result, as a gallery app would.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertOpensEditorOn(home, path);
    }

    /** The camera button hands the camera a content URI for a new DCIM/Camera file. */
    @Test
    public void cameraCaptureOpensEditorOnNewFile() {
        shadowOf(application).grantPermissions(PERMISSIONS);
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // Kept as a controller so the home screen can be recreated later in the test.
        ActivityController<ImageSelector> controller = Robolectric.buildActivity(ImageSelector.class).setup();
        ImageSelector home = controller.get();

        home.findViewById(R.id.cameraButton).performClick();

        ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        // The camera intent uses request code 0 and gets an output URI under the app's
        // FileProvider authority.
        assertEquals(0, capture.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(application.getString(R.string.file_provider_authority), output.getAuthority());
        // The target file is created in DCIM/Camera before the camera starts, with a name matching
        // the pattern below.
        File[] files = camera.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("JPEG_campic_blurimage\\d*\\.jpg"));

        // The camera returns no data: the editor is opened on the file it was given, not on
        // anything in the result.
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);

        assertOpensEditorOn(home, files[0].getAbsolutePath());

        // The system may recreate the home screen while the camera is open.
        ImageSelector recreated = controller.recreate().get();
        // Calling onActivityResult on the recreated instance must still find the same file, so the
        // path has to survive the recreate.
        recreated.onActivityResult(0, Activity.RESULT_OK, null);
        assertOpensEditorOn(recreated, files[0].getAbsolutePath());
    }

    @Test
    public void cancelledPickOpensNothing() {
        shadowOf(application).grantPermissions(PERMISSIONS);
        ImageSelector home = launch();
        home.findViewById(R.id.galleryButton).performClick();
        Intent picker = shadowOf(home).getNextStartedActivity();

        // A cancelled result opens nothing, even when it carries a URI.
        shadowOf(home).receiveResult(picker, Activity.RESULT_CANCELED, new Intent().setData(Uri.parse("file:///x.jpg")));

        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Only the missing permissions are asked for; granting them resumes the chosen pick. */
    @Test
    public void grantedAnswerResumesTheChosenPick() {
        // With only the camera granted, the request names just the two storage permissions, write
        // before read.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        ImageSelector home = launch();

        home.findViewById(R.id.cameraButton).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(124, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        // Asking for permissions is recorded as a started activity, which is taken off the queue
        // here.
        assertEquals(REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
        // Granted before the answer arrives, as the system would after the user accepts.
        shadowOf(application).grantPermissions(PERMISSIONS);

        // Grant results use 0 for granted and -1 for denied, matching PackageManager.
        home.onRequestPermissionsResult(124, request.requestedPermissions, new int[] { 0, 0 });

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void deniedAnswerToastsOrOpensSettingsAndGrantedResumesGallery() {
        // Nothing is granted, so all three permissions are asked for.
        ImageSelector home = launch();
        home.findViewById(R.id.galleryButton).performClick();
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        assertEquals(REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
        // With a rationale to show for the camera, a denial gets a toast and no settings screen.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        home.onRequestPermissionsResult(124, asked, new int[] { -1, 0, 0 });

        assertEquals("permissions required", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Without a rationale, a denial opens the app's details page in system settings instead.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        home.onRequestPermissionsResult(124, asked, new int[] { 0, -1, 0 });

        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.fromParts("package", application.getPackageName(), null), settings.getData());

        // When all three are granted, the pending gallery pick resumes with its chooser.
        home.onRequestPermissionsResult(124, asked, new int[] { 0, 0, 0 });
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
    }

    /**
     * Each call builds a fresh activity, so each counts as one app launch.
     */
    private ImageSelector launch() {
        return Robolectric.buildActivity(ImageSelector.class).setup().get();
    }

    private SharedPreferences preferences() {
        // The preferences file that holds the home screen's launch count and rating flag.
        return application.getSharedPreferences("FingerBlurImage_PREFERENCES", Context.MODE_PRIVATE);
    }

    private ConnectivityManager connectivity() {
        return application.getSystemService(ConnectivityManager.class);
    }

    /**
     * Reports the active network as having only the given transport.
     */
    private void setNetwork(int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity()).setNetworkCapabilities(connectivity().getActiveNetwork(), capabilities);
    }

    /**
     * The next started intent must target BlurImage with the path in its "image" extra.
     */
    private static void assertOpensEditorOn(Activity home, String path) {
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(BlurImage.class.getName(), editor.getComponent().getClassName());
        assertEquals(path, editor.getStringExtra("image"));
    }
}
